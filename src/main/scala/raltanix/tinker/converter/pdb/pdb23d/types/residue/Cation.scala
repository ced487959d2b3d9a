package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
 * Define Cation class where store atoms information.
 *
 * @param _atoms Array of atoms instances
 */
class Cation(_atoms: Array[Atom] = Array()) extends Residue(_atoms) {
  /**
   * The clone never carries terminal traits.
   */
  override def clone(): Cation = new Cation(this.atoms)
}

object Cation {
  val atomNameList: Array[String] = Array()

  /**
   * There are no required atoms, so every Cation passes.
   */
  def validate(res: Cation): Boolean = true
}
