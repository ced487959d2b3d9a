/*
 * Models aspartic acid as an AminoAcid built from atoms, with no clone override. Its companion's
 * validate checks that the backbone names N, CA, C and O and the side-chain names CB, CG, OD1 and
 * OD2 are present, and prints each missing name.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
 * Define Asp class where store atoms information.
 * @param _atoms Array of atoms instances
 */
class AsparaticAcid(_atoms: Array[Atom] = Array()) extends AminoAcid(_atoms)

object AsparaticAcid {

  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "OD1", "OD2")
  def validate(res: AsparaticAcid): Boolean = {
    var result = true
    atomNameList.foreach {
      atomName =>
        val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
        val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID + "." + res.atoms(0).chainName.getOrElse("Unknown")
        // The loop keeps checking after a failure, so every missing atom is reported; for example,
        // a residue lacking OD1 and OD2 prints two lines.
        if (atomFinder.isEmpty) {
          result = false
          println(s"Missing atom :$atomName in $residueInfo")
        }
    }
    return result
  }

}
