package raltanix.tinker.converter.pdb.pdb23d.modifier

import raltanix.tinker.converter.pdb.pdb23d.types.residue._

object AtomNameModifierForAmber99SB extends AtomNameModifier {

  /**
    * modify atom name according to the residue to which atom belongs
    *
    * @param name    the atom name
    * @param residue the residue that atom belongs to
    * @return modified atom name
    */
  def modifyName(name: String, residue: Residue): String = {
    residue match {
      // Dispatch is by the runtime type of the residue. Any residue type not listed here falls
      // through to the last case and keeps its name unchanged.
      case ri: AminoAcid   ⇒ this.modifyNameForAminoAcid(name, ri)
      case ri: NucleicAcid ⇒ this.modifyNameForNucleicAcid(name, ri)
      case ri: Water       ⇒ this.modifyNameForWater(name, ri)
      case ri: Cation      ⇒ this.modifyNameForCation(name, ri)
      case ri: Anion       ⇒ this.modifyNameForAnion(name, ri)
      case _               ⇒ name
    }
  }

  /**
    * modify atom name according to name of ion
    *
    * @param name the atom name that is read from database
    * @param ri   the ion that atom belongs to
    * @return the atom name that is used in the program
    */
  def modifyNameForCation(name: String, ri: Cation): String = {
    ri match {
      // The atom name is ignored here. Every atom of a magnesium ion becomes "Mg+2", and every
      // atom of a sodium ion becomes "Na+".
      case _: MagnesiumIon ⇒ "Mg+2"
      case _: SodiumIon    ⇒ "Na+"
      case _               ⇒ name
    }
  }

  /**
    * modify atom name according to name of ion
    *
    * @param name the atom name that is read from database
    * @param ri   the ion that atom belongs to
    * @return the atom name that is used in the program
    */
  def modifyNameForAnion(name: String, ri: Anion): String = {
    ri match {
      // Every atom of a chloride ion becomes "Cl-", whatever name it was read with.
      case _: ChlorideIon ⇒ "Cl-"
      case _              ⇒ name
    }
  }

  /**
    * modify atom name of water
    *
    * @param name the atom name
    * @return modified atom name
    */
  def modifyNameForWater(name: String, ri: Water):String = {
    name match {
      // The numbered hydrogens and extra points of a water collapse to one shared name each. For
      // example, "H2" becomes "H" and "EP1" becomes "EP". "OW" becomes "O".
      case "H1" | "H2" ⇒ "H"
      case "EP1" | "EP2" ⇒ "EP"
      case "OW" ⇒ "O"
      case _ ⇒ name
    }
  }

  /**
    * modify atom name according to name of amino acid
    *
    * @param name    the atom name
    * @param residue the amino acid that atom belongs to
    * @return modified atom name
    */
  def modifyNameForAminoAcid(name: String, residue: AminoAcid): String = {
    residue match {
      case _: Alanine       ⇒ this.modifyNameForAlanine(name)
      case _: Arginine      ⇒ this.modifyNameForArginine(name)
      case _: Asparagine    ⇒ this.modifyNameForAsparagine(name)
      case _: AsparticAcid  ⇒ this.modifyNameForAsparticAcid(name)
      case _: Cysteine      ⇒ this.modifyNameForCysteine(name)
      case _: GlutamicAcid  ⇒ this.modifyNameForGlutamicAcid(name)
      case _: Glutamine     ⇒ this.modifyNameForGlutamine(name)
      case _: Glycine       ⇒ this.modifyNameForGlycine(name)
      case _: Histidine     ⇒ this.modifyNameForHistidine(name)
      case _: Isoleucine    ⇒ this.modifyNameForIsoleucine(name)
      case _: Leucine       ⇒ this.modifyNameForLeucine(name)
      case _: Lysine        ⇒ this.modifyNameForLysine(name)
      case _: Methionine    ⇒ this.modifyNameForMethionine(name)
      case _: Phenylalanine ⇒ this.modifyNameForPhenylalanine(name)
      case _: Proline       ⇒ this.modifyNameForProline(name)
      case _: Serine        ⇒ this.modifyNameForSerine(name)
      case _: Threonine     ⇒ this.modifyNameForThreonine(name)
      case _: Tryptophan    ⇒ this.modifyNameForTryptophan(name)
      case _: Tyrosine      ⇒ this.modifyNameForTyrosine(name)
      case _: Valine        ⇒ this.modifyNameForValine(name)
      // Only this dispatcher does not pass the name through for an unmatched subtype. It prints a
      // message and returns an empty string, so callers receive "" for an amino acid missing from
      // this list.
      case _                ⇒ println("[Error] (AtomNameModifierForamber99SB) Unknown residue!!, " + residue); ""
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForAlanine(name: String): String = {

    // Scala's Regex extractor must match the whole string, so the anchors add nothing. An
    // unnumbered "HB" does not match the beta pattern and passes through unchanged.
    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r

    name match {
      // The amide pattern accepts "H", "H1", "H2" and "H3", and all four become "HN". For example,
      // "H3" becomes "HN".
      case hydrogenPattern(x) ⇒ "HN"
      case betaHydrogenPattern(x) ⇒ "HB"
      case _ ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForArginine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val deltaHydrogenPattern = "^(HD[1-3])$".r
    val epsilonHydrogenPattern = "^(HE[1-3])$".r
    // The eta pattern needs exactly two digits, so "HH12" becomes "HH". It cannot collide with the
    // three-character "HB1"-style patterns above it, so the case order does not change any result
    // here.
    val etaHydrogenPattern = "^(HH[1-3])([1-3])$".r
    val etaNitrogenPattern = "^(NH[1-3])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaHydrogenPattern(x)   ⇒ "HG"
      case deltaHydrogenPattern(x)   ⇒ "HD"
      case epsilonHydrogenPattern(x) ⇒ "HE"
      case etaHydrogenPattern(x, y)  ⇒ "HH"
      case etaNitrogenPattern(x)     ⇒ "NH"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForAsparagine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    // Only "HD21" and "HD22" match and become "HD2". "ND2" and any other name pass through as
    // read.
    val deltaHydrogenPattern = "^(HD2[1-2])$".r

    name match {
      case hydrogenPattern(x)      ⇒ "HN"
      case betaHydrogenPattern(x)  ⇒ "HB"
      case deltaHydrogenPattern(x) ⇒ "HD2"
      case _                       ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForAsparticAcid(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val deltaHydrogenPattern = "^(HD2[1-2])$".r
    val deltaOxygenPattern = "^(OD[1-2])$".r

    name match {
      case hydrogenPattern(x)      ⇒ "HN"
      case betaHydrogenPattern(x)  ⇒ "HB"
      case deltaHydrogenPattern(x) ⇒ "HD"
      case deltaOxygenPattern(x)   ⇒ "OD"
      case _                       ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForCysteine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r

    name match {
      case hydrogenPattern(x)     ⇒ "HN"
      case betaHydrogenPattern(x) ⇒ "HB"
      case _                      ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForGlutamicAcid(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val epsilonOxygenPattern = "^(OE[1-2])$".r

    name match {
      case hydrogenPattern(x)      ⇒ "HN"
      case betaHydrogenPattern(x)  ⇒ "HB"
      case gammaHydrogenPattern(x) ⇒ "HG"
      case epsilonOxygenPattern(x) ⇒ "OE"
      case _                       ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForGlutamine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    // Only "HE21" and "HE22" match and become "HE2". "NE2" keeps its name.
    val epsilonHydrogenPattern = "^(HE2[1-2])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaHydrogenPattern(x)   ⇒ "HG"
      case epsilonHydrogenPattern(x) ⇒ "HE2"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForGlycine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r

    name match {
      case hydrogenPattern(x) ⇒ "HN"
      // Both alpha hydrogens of glycine share one name: "HA2" and "HA3" become "HA".
      case "HA2" | "HA3"      ⇒ "HA"
      case _                  ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForHistidine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r

    name match {
      case hydrogenPattern(x)     ⇒ "HN"
      case betaHydrogenPattern(x) ⇒ "HB"
      case _                      ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForLeucine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaCarobonPattern = "^(CG[1-2])$".r
    val gammaHydrogenPattern = "^(HG[1-2]{2})$".r
    // The two methyl groups stay apart. "HD11" to "HD13" become "HD1", and "HD21" to "HD23" become
    // "HD2".
    val deltaHydrogenPattern1 = "^(HD1[1-3])$".r
    val deltaHydrogenPattern2 = "^(HD2[1-3])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaCarobonPattern(x)    ⇒ "CG"
      case gammaHydrogenPattern(x)   ⇒ "HG"
      case deltaHydrogenPattern1(x)  ⇒ "HD1"
      case deltaHydrogenPattern2(x)  ⇒ "HD2"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForLysine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val deltaHydrogenPattern = "^(HD[1-3])$".r
    val epsilonHydrogenPattern = "^(HE[1-3])$".r
    // "HZ1" to "HZ3" on the terminal amine all become "HZ", just as the numbered hydrogens at the
    // other positions collapse to their letter.
    val zetaHydrogenPattern = "^(HZ[1-3])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaHydrogenPattern(x)   ⇒ "HG"
      case deltaHydrogenPattern(x)   ⇒ "HD"
      case epsilonHydrogenPattern(x) ⇒ "HE"
      case zetaHydrogenPattern(x)    ⇒ "HZ"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForIsoleucine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    // The first group keeps the gamma branch number, so "HG12" becomes "HG1" and "HG21" becomes
    // "HG2". The second digit is discarded.
    val gammaHydrogenPattern = "^(HG[1-2])([1-3])$".r
    // Two digits are required here, so "HD11" to "HD13" become "HD". The carbon "CD1" is handled
    // separately and becomes "CD".
    val deltaHydrogenPattern = "^(HD[1-3]{2})$".r
    val deltaCarbonPattern = "^(CD[1-2])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaHydrogenPattern(x, y) ⇒ x
      case deltaHydrogenPattern(x)    ⇒ "HD"
      case deltaCarbonPattern(x)      ⇒ "CD"
      case _                          ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForMethionine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val epsilonHydrogenPattern = "^(HE[1-3])$".r

    name match {
      case hydrogenPattern(x)         ⇒ "HN"
      case betaHydrogenPattern(x)     ⇒ "HB"
      case gammaHydrogenPattern(x)    ⇒ "HG"
      case epsilonHydrogenPattern(x)  ⇒ "HE"
      case _                          ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForPhenylalanine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    // Both ring carbons at a position share one name. "CD1" and "CD2" become "CD", and "CE1" and
    // "CE2" become "CE".
    val deltaCarbonPattern = "^(CD[1-2])$".r
    val deltaHydrogenPattern = "^(HD[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val epsilonCarbonPattern = "^(CE[1-2])$".r
    val epsilonHydrogenPattern = "^(HE[1-3])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case deltaCarbonPattern(x)     ⇒ "CD"
      case deltaHydrogenPattern(x)   ⇒ "HD"
      case epsilonCarbonPattern(x)   ⇒ "CE"
      case epsilonHydrogenPattern(x) ⇒ "HE"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForProline(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val deltaHydrogenPattern = "^(HD[1-3])$".r
    val epsilonCarbonPattern = "^(CE[1-2])$".r
    val epsilonHydrogenPattern = "^(HE[1-3])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaHydrogenPattern(x)   ⇒ "HG"
      case deltaHydrogenPattern(x)   ⇒ "HD"
      case epsilonCarbonPattern(x)   ⇒ "CE"
      case epsilonHydrogenPattern(x) ⇒ "HE"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForSerine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r

    name match {
      case hydrogenPattern(x)      ⇒ "HN"
      case betaHydrogenPattern(x)  ⇒ "HB"
      case gammaHydrogenPattern(x) ⇒ "HG"
      case _                       ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForThreonine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    // Only the three methyl hydrogens on the second gamma position match. "HG21" to "HG23" become
    // "HG2", while "HG1" does not match and is left as read.
    val gammaHydrogenPattern = "^(HG2[1-3])$".r

    name match {
      case hydrogenPattern(x)      ⇒ "HN"
      case gammaHydrogenPattern(x) ⇒ "HG2"
      case _                       ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForTryptophan(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r

    name match {
      case hydrogenPattern(x)     ⇒ "HN"
      case betaHydrogenPattern(x) ⇒ "HB"
      case _                      ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForTyrosine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    val betaHydrogenPattern = "^(HB[1-3])$".r
    val gammaHydrogenPattern = "^(HG[1-3])$".r
    val deltaCarbonPattern = "^(CD[1-3])$".r
    val deltaHydrogenPattern = "^(HD[1-3])$".r
    val epsilonCarbonPattern = "^(CE[1-2])$".r
    val epsilonHydrogenPattern = "^(HE[1-3])$".r

    name match {
      case hydrogenPattern(x)        ⇒ "HN"
      case betaHydrogenPattern(x)    ⇒ "HB"
      case gammaHydrogenPattern(x)   ⇒ "HG"
      case deltaCarbonPattern(x)     ⇒ "CD"
      case deltaHydrogenPattern(x)   ⇒ "HD"
      case epsilonCarbonPattern(x)   ⇒ "CE"
      case epsilonHydrogenPattern(x) ⇒ "HE"
      case _                         ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForValine(name: String): String = {

    val hydrogenPattern = "^(H[1-3]{0,1})$".r
    // The result is the first group, which keeps the branch. "HG13" becomes "HG1" and "HG22"
    // becomes "HG2".
    val gammaHydrogenPattern = "^(HG[1-3])([1-3])$".r

    name match {
      case hydrogenPattern(x)         ⇒ "HN"
      case gammaHydrogenPattern(x, y) ⇒ x
      case _                          ⇒ name
    }
  }

  /**
    * modify atom name
    *
    * @param name name of atom
    * @return modified atom name
    */
  def modifyNameForNucleicAcid_old(name: String, residue: NucleicAcid): String = {

    val pattern = "^(OP)[1-3]$".r
    val pattern2 = "^(H[25])('{1,2})$".r
    val pattern3 = "^(H7)[1-3]$".r
    val pattern4 = "^HB[1-3]$".r

    name match {
      case pattern(prefix)     ⇒ prefix
      case pattern2(prefix, x) ⇒ prefix + "'" + x.length().toString()
      case pattern3(prefix)    ⇒ prefix
      case _                   ⇒ name
    }
  }

  /**
    * modify atom name according to name of nucleic acid
    *
    * @param name    the atom name
    * @param residue the nucleic acid that atom belongs to
    * @return modified atom name
    */
  def modifyNameForNucleicAcid(name: String, residue: NucleicAcid): String = {
    residue match {
      // Only the four deoxy nucleotide types are renamed. Any other nucleic acid keeps its atom
      // names unchanged.
      case _: DA  => this.modifyNameForDeoxyAdenosine(name)
      case _: DT  => this.modifyNameForThymidine(name)
      case _: DG  => this.modifyNameForDeoxyGuanosine(name)
      case _: DC  => this.modifyNameForDeoxyCytosine(name)
      case _      => name
    }
  }

  /**
    * modify atom name according to name of deoxy adenosine
    *
    * @param name the name of atom
    * @return modified name of atom for deoxy adenosine
    */
  def modifyNameForDeoxyAdenosine(name:String):String = {

    // The first pattern matches a name with exactly one prime, and the second matches a name with
    // exactly two. The primes are then turned into a numeric suffix: "H5'" becomes "H5'1" and
    // "H5''" becomes "H5'2". The same applies to "H2'" and "H2''".
    val hydrogenPattern1 = "^(H[25]')$".r
    val hydrogenPattern2 = "^(H[25]')'$".r
    // "OP1", "OP2" and "OP3" all become "OP". "P" and other backbone atoms are unchanged.
    val phosphateOxygenPattern = "^(OP[1-3])$".r

    name match {
      case hydrogenPattern1(x) ⇒ x + "1"
      case hydrogenPattern2(x) ⇒ x + "2"
      case phosphateOxygenPattern(x) ⇒ "OP"
      case _ ⇒ name
    }
  }

  /**
    * modify atom name according to name of deoxy thymidine
    *
    * @param name the name of atom
    * @return modified name of atom for deoxy thymidine
    */
  def modifyNameForThymidine(name:String):String = {

    val hydrogenPattern1 = "^(H[25]')$".r
    val hydrogenPattern2 = "^(H[25]')'$".r
    // The thymine methyl hydrogens "H71" to "H73" become "H7". The sugar and phosphate renames
    // work as in the other deoxy nucleotides.
    val seventhHydrogenPattern = "^(H7[1-3])$".r
    val phosphateOxygenPattern = "^(OP[1-3])$".r

    name match {
      case hydrogenPattern1(x) ⇒ x + "1"
      case hydrogenPattern2(x) ⇒ x + "2"
      case seventhHydrogenPattern(x) ⇒ "H7"
      case phosphateOxygenPattern(x) ⇒ "OP"
      case _ ⇒ name
    }
  }

  /**
    * modify atom name according to name of deoxy guanosine
    *
    * @param name the name of atom
    * @return modified name of atom for deoxy guanosine
    */
  def modifyNameForDeoxyGuanosine(name:String):String = {

    val hydrogenPattern1 = "^(H[25]')$".r
    val hydrogenPattern2 = "^(H[25]')'$".r
    val phosphateOxygenPattern = "^(OP[1-3])$".r

    name match {
      case hydrogenPattern1(x) ⇒ x + "1"
      case hydrogenPattern2(x) ⇒ x + "2"
      case phosphateOxygenPattern(x) ⇒ "OP"
      case _ ⇒ name
    }
  }

  /**
    * modify atom name according to name of deoxy cytidine
    *
    * @param name the name of atom
    * @return modified name of atom for deoxy cytidine
    */
  def modifyNameForDeoxyCytosine(name:String):String = {

    val hydrogenPattern1 = "^(H[25]')$".r
    val hydrogenPattern2 = "^(H[25]')'$".r
    val phosphateOxygenPattern = "^(OP[1-3])$".r

    name match {
      case hydrogenPattern1(x) ⇒ x + "1"
      case hydrogenPattern2(x) ⇒ x + "2"
      case phosphateOxygenPattern(x) ⇒ "OP"
      case _ ⇒ name
    }
  }

}
