package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
 * Define C class where store atoms information.
 *
 * | DNA/RNA backbone components sugar: C5',C4',O4',C3',O3',C2',C1' |
 * | phosphate: P, OP1, OP2 |
 * @param _atoms Array of atoms instances
 */
class C(_atoms: Array[Atom] = Array()) extends RNA(_atoms)
object C {

  val atomNameList: Array[String] = Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'") ++
    Array("N1", "C2", "O2", "N3", "C4", "N4", "C5", "C6")

  /**
   * Not part of atomNameList, so validate passes a residue that has no phosphate atoms.
   */
  val phosphorusPart: Array[String] = Array("P", "OP1", "OP2")
  /**
   * Requires all sixteen sugar and base names and prints each absent one. It needs a non-empty
   * atoms array for the label.
   */
  def validate(res: C): Boolean = {
    var result = true
    atomNameList.foreach {
      atomName =>
        val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
        val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID + "." +
          res.atoms(0).chainName.getOrElse("Unknown")
        if (atomFinder.isEmpty) {
          result = false
          println(s"Missing atom :$atomName in $residueInfo")
        }
    }
    return result
  }
}
