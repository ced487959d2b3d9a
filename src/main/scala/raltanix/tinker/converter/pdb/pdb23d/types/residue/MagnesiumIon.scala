package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
  * Defines MG/MagnesiumIon
  * @constructor Creates a new MagnesiumIon with given atoms
  * @param _atoms Array of atoms to build the MagnesiumIon
  */
class MagnesiumIon(_atoms: Array[Atom] = Array[Atom]()) extends Cation(_atoms) {

  override def clone(): MagnesiumIon = {
    // No terminal trait is carried over; the copy is always a plain MagnesiumIon.
    val clonedResidue = new MagnesiumIon(atoms)
    clonedResidue
  }
}

object MagnesiumIon {
  val atomNameList: Array[String] = Array("Mg")

  /**
    * validate checks all the atoms for MagnesiumIon residue
    */
  def validate(res: MagnesiumIon): Boolean = {
    var result = true
    for (atomName <- atomNameList) {
      // Names compare case-insensitively, so an atom named "MG" or "mg" satisfies the "Mg" entry.
      val atomFinder = res.atoms.find(_.atomName.getOrElse("").toLowerCase == atomName.toLowerCase)
      // Atoms must be non-empty, since atoms(0) supplies the label.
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
