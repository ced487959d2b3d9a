/*
 * Marks a histidine variant that adds no members of its own; its companion repeats the Histidine
 * ten-name atom check, reporting each missing name with the residue name, sequence number and
 * chain of the first atom.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

class HistidineD(_atoms: Array[Atom] = Array.empty[Atom]) extends Histidine(_atoms)

object HistidineD {
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "ND1", "CD2", "CE1", "NE2")

  /**
   * Check atom availability
   * @param res input residue
   * @return true / false
   */

  def validate(res: HistidineD): Boolean = {
    // Starts true, and only a missing name clears it.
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
