package raltanix.amber.converter.storage

/**
 * Represents Atom data structure
 * @param recordName A character string that specifies the type or classification of the molecule
 * @param atomID A sequential identifier for each atom within and among a set of ATOM records
 * @param atomName The name given to the atom
 * @param altLoc An optional single-character code that is used to identify distinct atomic positions for a disordered atom
 * @param residueName The name given to the residue
 * @param chainID The identifier for chains within molecules
 * @param sequenceID The residue sequence number
 * @param x The x-coordinate of the atom in angstroms
 * @param y The y-coordinate of the atom in angstroms
 * @param z The z-coordinate of the atom in angstroms
 * @param occupancy The number that reflects the fraction of molecules in which each atom occupies the position given by the atom's set of coordinate
 * @param tempFactor The temperature factor
 * @param atomSymbol The chemical symbol in upper case, right justified
 */
case class Atom
(
  /* A character string that specifies the type or classification of the molecule. */
  recordName: String,
  /* A sequential identifier for each atom within and among a set of ATOM records. */
  atomID: Int,
  /* The name given to the atom. */
  atomName: String = "",
  /* An optional single-character code that is used to identify distinct atomic positions for a disordered atom. */
  altLoc: String = " ",
  /* The name given to the residue. */
  residueName: String = "",
  /* The identifier for chains within molecules. */
  chainID: String = " ",
  /* The residue sequence number. */
  sequenceID: Int,
  /* The x-coordinate of the atom in angstroms */
  x: Double = 0.0,
  /* The y-coordinate of the atom in angstroms */
  y: Double = 0.0,
  /* The z-coordinate of the atom in angstroms */
  z: Double = 0.0,
  /* The number that reflects the fraction of molecules in which each atom occupies the position given by the atom's set of coordinates. */
  occupancy: Double = 0.0,
  /* The temperature factor. */
  tempFactor: Double = 0.0,
  /* The chemical symbol in upper case, right justified. */
  atomSymbol: String = ""
) {
  /**
   * Returns a string representation of an object
   *
   * @return a string representation of the object
   */
  override def toString(): String = {
    // Unlike toPDBFormat, sequenceID has no width, and coordinates use the Double's default text,
    // so lines need not align.
    recordName +
      "%5s".format(atomID) +
      "%5s".format(atomName) +
      altLoc +
      "%3s".format(residueName) +
      chainID +
      sequenceID + " " +
      "%8s".format(x) +
      "%8s".format(y) +
      "%8s".format(z) +
      " "
  }

  /**
   * Generate PDB Format
   *
   * @return An atom in PDB format
   */
  def toPDBFormat(): String = {
    // Field widths sum to 72 after recordName, so columns stay fixed only when recordName is 6
    // characters and no value overflows its width; %Ns pads but never truncates. Names under 4
    // characters start in column 14, e.g. "CA" becomes " CA ". Each coordinate is rounded
    // to 3 decimals, then right-aligned in 8, e.g. 12.3456 gives "  12.346"; occupancy 1.0 gives "
    // 1.00".
    recordName +
      "%5s".format(atomID) +
      " " +
      "%4s".format((if (atomName.length < 4) " " + atomName else atomName).padTo(4, ' ')) +
      altLoc +
      "%3s".format(residueName) +
      " " +
      "%1s".format(chainID) +
      "%4s".format(sequenceID) +
      " " +
      "   " +
      "%8s".format("%4.3f".format(x)) +
      "%8s".format("%4.3f".format(y)) +
      "%8s".format("%4.3f".format(z)) +
      "%6s".format("%3.2f".format(occupancy)) +
      "%6s".format("%3.2f".format(tempFactor)) +
      "%10s".format(" ") +
      "%2s".format(atomSymbol)
  }

}
