/*
 * Models a chloride ion residue whose clone wraps the same atoms, and whose companion validate
 * reports whether the "Cl" atom is present, printing one line per missing name.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

class ChlorideIon(_atoms: Array[Atom] = Array.empty[Atom]) extends Anion(_atoms) {
  override def clone(): ChlorideIon = new ChlorideIon(atoms)
}

object ChlorideIon {
  val atomNameList = Array("Cl")

  def validate(res: ChlorideIon): Boolean = {
    var result = true
    atomNameList.foreach(atomName => {
      // Matching ignores case, so an atom named "CL" or "cl" satisfies "Cl".
      val atomFinder = res.atoms.find(x => x.atomName.getOrElse("").toLowerCase == atomName.toLowerCase())
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID + "." + res.atoms(0).chainName.getOrElse("Unknown")
      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    })

    result
  }
}
