/*
 * Holds one atom's name, residue, chain, sequence number and coordinates, and renders them as a
 * fixed-width text row.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.atom

case class Atom(
  atomName:    Option[String] = None,
  residueName: Option[String] = None,
  chainName:   Option[String] = None,
  seqID:       Int            = 0,
  x:           Double         = -110000.0,
  y:           Double         = -110000.0,
  z:           Double         = -110000.0) {

  /**
   * The name is padded to three characters before being right-aligned in five, so "CA" becomes "
   * CA "; coordinates take ten columns with three decimals.
   */
  override def toString(): String =
    "%5s".format(atomName.getOrElse("").padTo(3, " ").mkString) +
      "%5s".format(residueName.getOrElse("")) +
      "%5s".format(chainName.getOrElse("")) +
      "%5d".format(seqID) +
      "%10.3f".format(x) + "%10.3f".format(y) + "%10.3f".format(z)

  override def clone(): Atom = {
    val newAtom = Atom(atomName, residueName, chainName, seqID, x, y, z)
    newAtom
  }
}
