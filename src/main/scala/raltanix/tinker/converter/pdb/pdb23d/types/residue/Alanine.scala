/*
 * Defines alanine as an amino acid needing the backbone N, CA, C and O plus CB, with a presence
 * check and a copy that keeps the terminal marker.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

object Alanine {

  val atomNameList = (Array("N", "CA", "C", "O")
    ++ Array("CB"))

  /**
   * With only N, CA, C and O present, one line is printed for CB and false is returned.
   */
  def validate(res: Alanine): Boolean = {

    var result = true

    atomNameList.foreach((atomName) => {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      val residueInfo = (res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID
        + "." + res.atoms(0).chainName.getOrElse("Unknown"))

      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    })
    result
  }
}

class Alanine(_atoms: Array[Atom] = Array.empty[Atom]) extends AminoAcid(_atoms) {

  override def clone() = {
    this match {
      // CTerminal is tested first, so a residue with both markers copies as C-terminal.
      case c: CTerminal => new Alanine(this.atoms) with CTerminal
      case n: NTerminal => new Alanine(this.atoms) with NTerminal
      case _ => new Alanine(this.atoms)
    }
  }

}
