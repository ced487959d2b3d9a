/*
 * Base residue: a replaceable atom array, printed one atom per line.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

class Residue(_atoms: Array[Atom] = Array[Atom]()) {
  var atoms: Array[Atom] = _atoms

  /**
   * This swaps in a new array, leaving clones that share the old one untouched.
   */
  def ++(atom: Atom): Unit = {
    atoms = atoms :+ atom
  }

  override def toString: String = {
    atoms.mkString("\n")
  }

  override def clone(): Residue = {
    new Residue(this.atoms)
  }
}
