/*
 * Glutamine residue with a terminal-preserving clone; its companion checks a residue against nine
 * required atom names and prints every one that is missing.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom._
import raltanix.tinker.converter.pdb.pdb23d.types.terminal._

class Glutamine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {
  override def clone(): Glutamine = {
    val newAminoAcid = this match {
      // Because CTerminal is matched before NTerminal, a residue mixing in both is rebuilt as
      // CTerminal only.
      case acid: CTerminal => new Glutamine(atoms) with CTerminal
      case acid: NTerminal => new Glutamine(atoms) with NTerminal
      case _ => new Glutamine(atoms)
    }
    newAminoAcid
  }
}

object Glutamine {
  /**
   * It differs from glutamic acid only in the last name, NE2 instead of OE2.
   */
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "CD", "OE1", "NE2")

  def validate(res: Glutamine) = {
    var result = true

    atomNameList.foreach(atomName => {
      // Atoms with no name compare as "" and never match a required name.
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      val residueInfo = s"${res.atoms(0).residueName.getOrElse("Unknown")} ${res.atoms(0).seqID}.${res.atoms(0).chainName.getOrElse("Unknown")}"
      // The loop goes on after a miss, so every absent atom is printed, and any miss makes the
      // result false.
      if (atomFinder == None) {
        result = false
        println(s"Missing atom :${atomName} in ${residueInfo}")
      }
    })

    result
  }
}
