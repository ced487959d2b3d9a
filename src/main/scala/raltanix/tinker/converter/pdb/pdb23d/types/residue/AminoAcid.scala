/*
 * Base class for amino-acid residues with the shared backbone names; clone rebuilds it from the
 * same atoms, restoring a CTerminal or NTerminal mix-in, with CTerminal taking precedence.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

object AminoAcid {

  val atomNameList = Array("N", "CA", "C", "O")

}

class AminoAcid(_atoms: Array[Atom] = Array.empty[Atom]) extends Residue(_atoms) {

  override def clone() = {
    this match {
      case c: CTerminal => new AminoAcid(this.atoms) with CTerminal
      case n: NTerminal => new AminoAcid(this.atoms) with NTerminal
      case _ => new AminoAcid(this.atoms)
    }
  }

}
