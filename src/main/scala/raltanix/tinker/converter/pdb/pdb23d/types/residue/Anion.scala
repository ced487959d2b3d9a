/*
 * An anion residue requires no atom names: validate returns true for any input, and clone rebuilds
 * it from the same atoms.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

object Anion {

  val atomNameList = Array.empty[String]

  def validate(res: Anion): Boolean = {
    var result = true

    result
  }
}

class Anion(_atoms: Array[Atom] = Array.empty[Atom]) extends Residue(_atoms) {

  override def clone() = new Anion(this.atoms)

}
