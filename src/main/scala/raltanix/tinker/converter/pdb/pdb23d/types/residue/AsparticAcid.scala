/*
 * Models aspartic acid as an AminoAcid holding its atoms, and requires the same eight names as
 * AsparaticAcid. clone rebuilds the residue from the current atoms and re-applies the terminal
 * trait the original carries, so a copy keeps its terminal role. validate scans the names in order
 * and returns true only when each name matches some atom's name.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
 * Define Asp class where store atoms information.
 * @param _atoms Array of atoms instances
 */
class AsparticAcid(_atoms: Array[Atom] = Array()) extends AminoAcid(_atoms) {
  override def clone(): AsparticAcid = {
    // perform a shallow copy of aminoAcid retaing terminal
    val newAminoAcid = this match {
      // The type pattern tests the runtime mixin, so a residue with no terminal trait falls to the
      // last case and its copy gets no trait.
      case aCter: CTerminal => new AsparticAcid(this.atoms) with CTerminal
      case aNter: NTerminal => new AsparticAcid(this.atoms) with NTerminal
      case _                => new AsparticAcid(this.atoms)
    }

    return newAminoAcid
  }
}
object AsparticAcid {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "OD1", "OD2")
  def validate(res: AsparticAcid): Boolean = {
    var result = true
    atomNameList.foreach {
      atomName =>
        val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
        // Precondition: atoms must be non-empty, since the label is built from atoms(0) and an
        // empty array throws instead of failing validation.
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
