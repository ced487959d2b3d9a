/*
 * Holds one atom site's names, sequence number, coordinates and force-field parameters, and prints
 * them as one fixed-width line with numbers first and labels after a "!!" marker.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.site

case class Site(atomTypeName: Option[String] = None, //String lengh is 3
                atomName: Option[String] = None, //String lengh is 4
                residueName: Option[String] = None,
                chainName: Option[String] = None, //Char is 1
                seqID: Int = -10,
                x: Double = -11000,
                y: Double = -11000,
                z: Double = -11000,
                epsilon: Double = 0d,
                sigma: Double = 0d,
                charge: Double = 0d) {
  override def toString(): String = {
    val strBuffer = new StringBuffer()

    // Each number takes ten columns, so the six fill sixty; a charge of -0.5 prints as "
    // -0.5000".
    strBuffer.append("%10.4f".format(charge))
    strBuffer.append("%10.6f".format(sigma))
    strBuffer.append("%10.3f".format(epsilon))
    strBuffer.append("%10.5f".format(x))
    strBuffer.append("%10.5f".format(y))
    strBuffer.append("%10.5f".format(z))
    strBuffer.append("  !!  ")
    // A missing name becomes three spaces; longer names are not cut, so they shift later columns.
    strBuffer.append("%5s".format(atomTypeName.getOrElse("").padTo(3, " ").mkString))
    strBuffer.append("%5s".format(atomName.getOrElse("").padTo(4, " ").mkString))
    strBuffer.append("%5s".format(residueName.getOrElse("")))
    // A dot follows the number, so seqID 12 gives "   12." before the chain.
    strBuffer.append("%5d.".format(seqID))
    strBuffer.append("%1s".format(chainName.getOrElse("")))

    strBuffer.toString
  }
}
