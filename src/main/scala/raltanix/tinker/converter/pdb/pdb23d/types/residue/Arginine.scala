/*
 * Defines arginine as an amino acid needing the backbone N, CA, C and O plus a seven-atom side
 * chain out to NH1 and NH2; validate prints each absent name and returns false if any is absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

object Arginine {

  val atomNameList = (Array("N", "CA", "C", "O")
    ++ Array("CB", "CG", "CD", "NE", "CZ", "NH1", "NH2"))

  def validate(res: Arginine): Boolean = {

    var result = true

    atomNameList.foreach((atomName) => {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // The label is rebuilt for each name from the first atom's residue name, seqID and chain,
      // with Unknown for missing ones.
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

class Arginine(_atoms: Array[Atom] = Array.empty[Atom]) extends AminoAcid(_atoms) {

  override def clone() = {
    this match {
      case c: CTerminal => new Arginine(this.atoms) with CTerminal
      case n: NTerminal => new Arginine(this.atoms) with NTerminal
      case _ => new Arginine(this.atoms)
    }
  }

}
