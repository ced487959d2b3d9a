/*
 * Models a histidine residue over its atoms, with a companion check that all ten expected atom
 * names are present, printing each one that is missing.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

class Histidine(_atoms: Array[Atom] = Array.empty[Atom]) extends AminoAcid(_atoms) {

  /**
   * Keeps a CTerminal or NTerminal mixin in the copy; CTerminal is tested first, so it wins when
   * both apply.
   */
  override def clone(): Histidine =
    {
      val newAminoAcid: Histidine = this match {
        case x:CTerminal => new Histidine(this.atoms) with CTerminal
        case x:NTerminal => new Histidine(this.atoms) with NTerminal
        case _ => new Histidine(this.atoms)
      }
      newAminoAcid
    }
}

object Histidine {
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "ND1", "CD2", "CE1", "NE2")

  /**
   * Check atom availability
   * @param res input residue
   * @return true / false
   */

  def validate(res: Histidine): Boolean = {
    // Any miss makes this false without stopping the loop, so every missing name is printed;
    // atoms(0) supplies the label, so at least one atom is needed.
    var result = true
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " +
        res.atoms(0).seqID.toString + "." +
        res.atoms(0).chainName.getOrElse("Unknown")
      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    }
    result
  }
}
