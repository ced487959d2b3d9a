/*
 * Holds one atom parameter row, with optional type, atom, residue and terminal keys plus epsilon,
 * sigma and charge, and decides whether a given atom in a residue is covered by it. Matching first
 * rewrites the atom's name through the companion's modifyName, which folds numbered variants such
 * as OE1 or HD21 into shared names and gives ions fixed names. It then tests the atom name, the
 * residue name and, unless loose matching is asked for, the residue's terminal kind. A row can be
 * written out as an XML Atom element or as a fixed-width text line.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.param

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.residue.Anion
import raltanix.tinker.converter.pdb.pdb23d.types.residue.AminoAcid
import raltanix.tinker.converter.pdb.pdb23d.types.residue.Cation
import raltanix.tinker.converter.pdb.pdb23d.types.residue.ChlorideIon
import raltanix.tinker.converter.pdb.pdb23d.types.residue.MagnesiumIon
import raltanix.tinker.converter.pdb.pdb23d.types.residue.NucleicAcid
import raltanix.tinker.converter.pdb.pdb23d.types.residue.Residue
import raltanix.tinker.converter.pdb.pdb23d.types.residue.SodiumIon
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.FivePrimeTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.ThreePrimeTerminal

/**
 * Fields default to None or 0.0, so a row can be built from only the keys it constrains; every
 * None key is read as the empty string below.
 */
case class AtomParameter(
  val atomTypeName: Option[String] = None,
  val atomName:     Option[String] = None,
  val residueName: Option[String] = None,
  val terminal:     Option[String] = None,
  val epsilon:      Double         = 0.0,
  val sigma:        Double         = 0.0,
  val charge:       Double         = 0.0) {

  /**
   * Check if atom is valid for the parameter set.
   */
  def isValidFor(atom: Atom, residue: Residue, isLoosely: Boolean = false): Boolean = {
    // atom
    val aName = AtomParameter.modifyName(atom.atomName.getOrElse(""), residue)
    // Names outside this set, such as CA or CB, must equal the parameter name exactly. An empty
    // parameter name never fits a name in this set: indexOf("") is 0, but the atom's first
    // character, a letter, then follows.
    val pattern = "^(C[C-Z][1-9]{1,2}|N.*|O[EDP].*|H.*)".r
    val cond1 = aName match {
      // Names matching this pattern are compared by prefix where no letter follows it, so parameter
      // "HD2" fits atom "HD21", but "N" does not fit "NZ".
      case pattern(_) ⇒ (aName).indexOf(atomName.getOrElse("")) == 0 &&
        !aName.drop(atomName.getOrElse("").length).headOption.exists(_.isLetter)
      case _          ⇒ aName == atomName.getOrElse("")
    }
    // residue
    val rnaPattern = "^([AUGC])$".r
    val dnaPattern = "^(D[ATGC])$".r
    // An exact residue match always counts, whatever kind of residue it is.
    val cond2_1 = atom.residueName.getOrElse("") == residueName.getOrElse("")
    val cond2_2 = atom.residueName.getOrElse("") match {
      // A missing residueName counts as "", as in cond2_1.
      // DNA residues like "DA" fit the parameter residue "D", and RNA residues like
      // "A" fit "R".
      case dnaPattern(_) ⇒ residueName.getOrElse("") == "D"
      case rnaPattern(_) ⇒ residueName.getOrElse("") == "R"
      // Any other residue fits a parameter with no residue name, so such a row acts as a default;
      // DNA and RNA residue names take the D or R branch instead.
      case _             ⇒ residueName.getOrElse("") == ""
    }
    val cond2 = cond2_1 || cond2_2
    // terminal
    val cond3 = if (isLoosely) true else this.isSameTerminal(residue)

    if (cond1 && cond2 && cond3) true else false
  }

  /**
   * Check if the residue has the same terminal as the parameter.
   */
  def isSameTerminal(residue: Residue): Boolean = {

    // The first matching case wins if a residue has more than one terminal type. Plain residues
    // need an empty terminal, so terminal rows never fit them.
    residue match {
      case r: NTerminal         ⇒ terminal.getOrElse("") == "N"
      case r: CTerminal         ⇒ terminal.getOrElse("") == "C"
      case r: FivePrimeTerminal ⇒ terminal.getOrElse("") == "5'"
      case r: ThreePrimeTerminal ⇒ terminal.getOrElse("") == "3'"
      case _                    ⇒ terminal.getOrElse("") == ""
    }

  }

  /**
   * Convert the atom parameter into XML format defined in Tinker.
   */
  def toXML() = {
    // Epsilon and charge get five decimals and sigma six, so 0.1 prints as 0.10000 and as 0.100000
    // respectively.
    val formattedEpsilon = f"$epsilon%.5f"
    val formattedSigma = f"$sigma%.6f"
    val formattedCharge = f"$charge%.5f"
    "  <Atom name=\"" + atomName.getOrElse("") + "\">\n" +
      "    <Epsilon>" + formattedEpsilon + "</Epsilon>\n" +
      "    <Sigma>" + formattedSigma + "</Sigma>\n" +
      "    <Charge>" + formattedCharge + "</Charge>\n" +
      "  </Atom>\n"
  }

  /**
   * Builds a new instance with the same field values.
   */
  override def clone(): AtomParameter = new AtomParameter(
    atomTypeName,
    atomName,
    residueName,
    terminal,
    epsilon,
    sigma,
    charge)

  /**
   * Each name column is right-aligned to at least 5 characters, so a longer name widens it and
   * shifts the numeric columns after it.
   */
  override def toString =
    f"${
      atomTypeName.getOrElse("")
    }%5s${
      atomName.getOrElse("")
    }%5s${
      residueName.getOrElse("")
    }%5s${
      terminal.getOrElse("")
    }%5s$epsilon%12.5f${
      sigma
    }%12.6f${
      charge
    }%12.5f"

}

object AtomParameter {
  /**
   * Residues of any other kind keep the atom name unchanged.
   */
  def modifyName(name: String, residue: Residue): String = {
    residue match {
      case r: AminoAcid   ⇒ modifyNameForAminoAcid(name)
      case r: NucleicAcid ⇒ modifyNameForNucleicAcid(name)
      case r: Cation      ⇒ modifyNameForCation(name, r)
      case r: Anion       ⇒ modifyNameForAnion(name, r)
      case _              ⇒ name
    }
  }

  /**
   * Ion names ignore the atom name, so every atom of a magnesium residue becomes Mg+2; other
   * cations keep their own name.
   */
  def modifyNameForCation(name: String, residue: Cation) = residue match {
    case _: MagnesiumIon ⇒ "Mg+2"
    case _: SodiumIon    ⇒ "Na+"
    case _               ⇒ name
  }

  def modifyNameForAnion(name: String, residue: Anion) = residue match {
    case _: ChlorideIon ⇒ "Cl-"
    case _              ⇒ name
  }

  def modifyNameForAminoAcid(name: String) = {
    val pattern = "^(O[ED])([1-2])$".r
    val pattern2 = "^(H[C-Z])([1-9])([1-9])$".r
    val pattern3 = "^(H[1-3])$".r
    val pattern4 = "^(H[B-G])([1-3])$".r
    val pattern5 = "^(NH[1-3])$".r
    // OE1 becomes OE, HD21 becomes HD2 (only the last digit is dropped), H1 to H3 and bare H
    // become HN, HB2 becomes HB and NH1 becomes NH.
    name match {
      case pattern(prefix, x)            ⇒ prefix
      case pattern2(prefix, number, y)   ⇒ prefix + number
      case pattern3(prefix)              ⇒ "HN"
      case pattern4(prefix, x)           ⇒ prefix
      case pattern5(prefix)              ⇒ "NH"
      case "H"                           ⇒ "HN"
      case _                             ⇒ name
    }
  }

  def modifyNameForNucleicAcid(name: String) = {
    val pattern = "^(OP)[1-3]$".r
    val pattern2 = "^(H[25])('{1,2})$".r
    val pattern3 = "^(H7)[1-3]$".r
    val pattern4 = "^HB[1-3]$".r
    name match {
      case pattern(prefix)            ⇒ prefix
      // The primes become a count, so H2' becomes H2'1 and H5'' becomes H5'2; OP1 to OP3 fold into
      // OP, and H71 to H73 fold into H7.
      case pattern2(prefix, x)        ⇒ prefix + "'" + x.length
      case pattern3(prefix)           ⇒ prefix
      case _                          ⇒ name
    }
  }
}
