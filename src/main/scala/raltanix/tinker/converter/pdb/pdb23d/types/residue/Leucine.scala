package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
  * Defines LEU/Leucine
  * @constructor Creates a new Leucine with given atoms
  * @param _atoms Array of atoms to build the Leucine
  */
class Leucine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {

  override def clone(): Leucine = {
    // CTerminal is checked before NTerminal, so only one terminal trait reaches the copy.
    val clonedResidue = this match {
      case r if r.isInstanceOf[CTerminal] => new Leucine(atoms) with CTerminal
      case r if r.isInstanceOf[NTerminal] => new Leucine(atoms) with NTerminal
      case _                              => new Leucine(atoms)
    }
    clonedResidue
  }
}

object Leucine {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ // Backbone atoms
    Array("CB", "CG", "CD1", "CD2") // Side chain atoms

  /**
    * validate checks all the atoms for Leucine residue
    */
  def validate(res: Leucine): Boolean = {
    var result = true
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // The label reads like "LEU 12.A" for seqID 12 on chain A, with "Unknown" for a missing name
      // or chain.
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
