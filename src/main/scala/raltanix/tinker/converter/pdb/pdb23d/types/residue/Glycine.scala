/*
 * Glycine residue with a terminal-preserving clone; its companion checks that the backbone atom
 * names are present and prints each one that is absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom._
import raltanix.tinker.converter.pdb.pdb23d.types.terminal._

class Glycine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {
  override def clone(): Glycine = {
    val newAminoAcid = this match {
      // The new residue gets the same atoms and keeps its C- or N-terminal mix-in.
      case acid: CTerminal => new Glycine(atoms) with CTerminal
      case acid: NTerminal => new Glycine(atoms) with NTerminal
      case _ => new Glycine(atoms)
    }
    newAminoAcid
  }
}

object Glycine {
  /**
   * It has no side-chain names, so only the four backbone atoms are checked.
   */
  val atomNameList = Array("N", "CA", "C", "O") ++ Array.empty[String]

  def validate(res: Glycine) = {
    var result = true

    atomNameList.foreach(atomName => {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // It needs at least one atom, because the label is read from the first one.
      val residueInfo = s"${res.atoms(0).residueName.getOrElse("Unknown")} ${res.atoms(0).seqID}.${res.atoms(0).chainName.getOrElse("Unknown")}"
      if (atomFinder == None) {
        result = false
        println(s"Missing atom :${atomName} in ${residueInfo}")
      }
    })

    result
  }
}
