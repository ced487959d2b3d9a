package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
  * Defines ILE/Isoleucine
  * @constructor Creates a new Isoleucine with given atoms
  * @param _atoms Array of atoms to build the Isoleucine
  */
class Isoleucine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {

  override def clone(): Isoleucine = {
    // The terminal trait is mixed back in so the copy keeps its C- or N-terminal role; CTerminal
    // is tested first, so it wins if both are present.
    val clonedResidue = this match {
      case r if r.isInstanceOf[CTerminal] => new Isoleucine(atoms) with CTerminal
      case r if r.isInstanceOf[NTerminal] => new Isoleucine(atoms) with NTerminal
      case _                              => new Isoleucine(atoms)
    }
    clonedResidue
  }
}

object Isoleucine {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ // Backbone atoms
    Array("CB", "CG1", "CG2", "CD1") // Side chain atoms

  /**
    * validate checks all the atoms for Isoleucine residue
    */
  def validate(res: Isoleucine): Boolean = {
    var result = true
    // Every name is checked without stopping early, so all missing atoms are printed before false
    // is returned.
    for (atomName <- atomNameList) {
      // An atom with no name compares as the empty string and never matches; extra or duplicate
      // atoms are ignored.
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // Atoms must be non-empty, since atoms(0) supplies this label.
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
