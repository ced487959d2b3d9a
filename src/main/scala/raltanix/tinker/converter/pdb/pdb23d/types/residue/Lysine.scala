package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
  * Defines LYS/Lysine
  * @constructor Creates a new Lysine with given atoms
  * @param _atoms Array of atoms to build the Lysine
  */
class Lysine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {

  override def clone(): Lysine = {
    val clonedResidue = this match {
      case r if r.isInstanceOf[CTerminal] => new Lysine(atoms) with CTerminal
      case r if r.isInstanceOf[NTerminal] => new Lysine(atoms) with NTerminal
      case _                              => new Lysine(atoms)
    }
    clonedResidue
  }
}

object Lysine {
  /**
   * Nine names are required here: four backbone atoms and five side-chain atoms.
   */
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ // Backbone atoms
    Array("CB", "CG", "CD", "CE", "NZ") // Side chain atoms

  /**
    * validate checks all the atoms for Lysine residue
    */
  def validate(res: Lysine): Boolean = {
    var result = true
    // The loop keeps going after a miss, so one call can print several missing atoms.
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // Atoms must hold at least one entry, since atoms(0) is read on every pass.
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " +
        res.atoms(0).seqID + "." + res.atoms(0).chainName.getOrElse("Unknown")
      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    }
    result
  }
}
