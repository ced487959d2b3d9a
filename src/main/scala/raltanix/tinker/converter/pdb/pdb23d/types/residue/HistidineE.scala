/*
 * Declares a histidine subtype with no added members; its companion checks for the same ten atom
 * names as Histidine, printing a line for each absent name, labelled from the first atom's residue
 * name, sequence number and chain.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

class HistidineE(_atoms: Array[Atom] = Array.empty[Atom]) extends Histidine(_atoms)

object HistidineE {
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "ND1", "CD2", "CE1", "NE2")

  /**
   * Check atom availability
   * @param res input residue
   * @return true / false
   */

  def validate(res: HistidineE): Boolean = {
    var result = true
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // First-atom fields with no value print as Unknown in this label.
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
