/*
 * Builds the hydrogen atoms an amino-acid residue lacks, plus a C-terminal OXT oxygen when it is
 * missing, and returns them as new Atom arrays. addHydrogenToAminoAcid is the entry point. It
 * joins the main-chain atoms with the side-chain atoms. The main-chain atoms are the amide
 * hydrogens, chosen by N-terminal, C-terminal or interior status, followed by the alpha hydrogen.
 * The side-chain atoms are chosen by a match on the concrete residue class. Each builder finds its
 * anchor atoms by atom name and makes every new atom with createNewAtom from three existing atoms,
 * fixed numbers and a trailing flag. Interior amide hydrogens also read the previous residue's C,
 * so callers must pass the residue that precedes this one in the chain.
 */
package raltanix.tinker.converter.pdb.pdb23d.modeler

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.residue._
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

/**
 * Mixin holding one builder per residue kind. Most builders check their anchors first: a missing
 * atom prints an "[Error]" line to standard output and gives an empty array instead of an
 * exception. Every find predicate calls atomName.get, so each atom in a residue must carry a name.
 */
trait HydrogenAppenderForAminoAcid extends GenericHydrogenAppender {
  /**
   * Output order is main chain first, then side chain. For example, an interior alanine yields H,
   * HA, HB1, HB2, HB3, which is five atoms.
   */
  def addHydrogenToAminoAcid(residue: AminoAcid, lastResidue: Residue): Array[Atom] = {
    val mainChainHydrogens = addHydrogenForAminoAcidMainChain(residue, lastResidue)
    val sideChainHydrogens = addSideChainHydrogenToAminoAcid(residue)
    val hydrogens = mainChainHydrogens ++ sideChainHydrogens
    hydrogens
  }

  /**
   * NTerminal is tested before CTerminal, so a residue typed as both takes only the N-terminal
   * branch and ignores lastResidue. A C-terminal residue gets its amide H from lastResidue's C,
   * plus OXT if absent. For example, a C-terminal glycine without OXT yields H, OXT, HA2 here.
   */
  def addHydrogenForAminoAcidMainChain(residue: AminoAcid, lastResidue: Residue): Array[Atom] = {
    val amideHydrogens = residue match {
      // N-terminal residues have no preceding residue to anchor on, so their hydrogens are built
      // from their own N, CA and C only.
      case _: NTerminal => addHydrogenForNTerminalNitrogen(residue)
      case _: CTerminal => addHydrogenForNormalNitrogen(residue, lastResidue) ++
        addHydrogenForCTerminalCarboxylGroup(residue)
      case _ => addHydrogenForNormalNitrogen(residue, lastResidue)
    }
    // The alpha hydrogen is appended last in every branch, after any amide hydrogen or OXT.
    amideHydrogens ++ addAlphaHydrogen(residue)
  }

  /**
   * Dispatches on the concrete residue class and returns only side-chain atoms. Glycine is an
   * exception: its builder supplies the second alpha hydrogen, HA3, which is the partner of the
   * HA2 from addAlphaHydrogen.
   */
  def addSideChainHydrogenToAminoAcid(residue: AminoAcid): Array[Atom] = {
    residue match {
      case ala: Alanine => addHydrogenForAlanine(ala)
      case arg: Arginine => addHydrogenForArginine(arg)
      case asn: Asparagine => addHydrogenForAsparagine(asn)
      case asp: AsparticAcid => addHydrogenForAsparticAcid(asp)
      case cys: Cysteine => addHydrogenForCysteine(cys)
      case gln: Glutamine => addHydrogenForGlutamine(gln)
      case glu: GlutamicAcid => addHydrogenForGlutamicAcid(glu)
      case gly: Glycine => addHydrogenForGlycine(gly)
      case his: Histidine => addHydrogenForHistidine(his)
      case ile: Isoleucine => addHydrogenForIsoleucine(ile)
      case leu: Leucine => addHydrogenForLeucine(leu)
      case lys: Lysine => addHydrogenForLysine(lys)
      case met: Methionine => addHydrogenForMethionine(met)
      case phe: Phenylalanine => addHydrogenForPhenylalanine(phe)
      case pro: Proline => addHydrogenForProline(pro)
      case ser: Serine => addHydrogenForSerine(ser)
      case thr: Threonine => addHydrogenForThreonine(thr)
      case trp: Tryptophan => addHydrogenForTryptophan(trp)
      case tyr: Tyrosine => addHydrogenForTyrosine(tyr)
      case val_ : Valine => addHydrogenForValine(val_)
      // Any other subclass prints the residue name of its first atom, or "Empty" when that name is
      // absent, and contributes nothing. head throws if the residue has no atoms at all.
      case _ => println("[Error]" + residue.atoms.head.residueName.getOrElse("Empty"))
        Array[Atom]()
    }

  }

  /**
   * Places the amine hydrogens of a chain-start residue from N, CA and C. This builder has no
   * presence check: N, C and CA must all exist, or get throws NoSuchElementException.
   */
  def addHydrogenForNTerminalNitrogen(residue: AminoAcid): Array[Atom] = {
    //residue has at least one atom, so get here directly, or else there will be problem.
    val n = residue.atoms.find(_.atomName.get == "N")
    // C is the third anchor for every hydrogen below, so it must be found alongside N and CA.
    val c = residue.atoms.find(_.atomName.get == "C")
    val cAlpha = residue.atoms.find(_.atomName.get == "CA")
    residue match {
      // Proline's N already carries the ring bond to CD, so only two hydrogens are built. They
      // share every argument except the 0 and -120 values, which places them 120 apart.
      case _: Proline =>
        //N-H2
        val h2 = createNewAtom("H2", 0, n.get, 1.01, cAlpha.get,
          109.5, c.get, 0.0, 0)
        //N-H3
        val h3 = createNewAtom("H3", 0, n.get, 1.01, cAlpha.get,
          109.5, c.get, -120.0, 0)
        Array(h2, h3)
      // Three hydrogens differ only in the 180/60/-60 value, spacing them evenly 120 apart. Unlike
      // proline, they are named H1 to H3.
      case _ =>
        //N-H1
        val h1 = createNewAtom("H1", 0, n.get, 1.01, cAlpha.get,
          109.5, c.get, 180.0, 0)
        //N-H2
        val h2 = createNewAtom("H2", 0, n.get, 1.01, cAlpha.get,
          109.5, c.get, 60.0, 0)
        //N-H3
        val h3 = createNewAtom("H3", 0, n.get, 1.01, cAlpha.get,
          109.5, c.get, -60.0, 0)
        Array(h1, h2, h3)
    }
  }

  /**
   * Builds the single amide H of a non-first residue. It is anchored on this residue's N, the
   * previous residue's C and this residue's CA, with 1.01 and both angles at 119.0 and flag 1.
   */
  def addHydrogenForNormalNitrogen(residue: AminoAcid, lastResidue: Residue): Array[Atom] = {
    val n = residue.atoms.find(_.atomName.get == "N")
    val lastC = lastResidue.atoms.find(_.atomName.get == "C")
    val cAlpha = residue.atoms.find(_.atomName.get == "CA")
    // Any missing anchor, including a lastResidue that has no C atom, prints a bare error and
    // yields no amide hydrogen. The alpha hydrogen is still added by the caller.
    if (n == None || lastC == None || cAlpha == None) {
      println("[Error] ")
      return Array[Atom]()
    }

    residue match {
      case _: Proline => Array[Atom]() //Proline doesn't have H on its N.
      case _ =>
        //N-H
        val h = createNewAtom("H", 0, n.get, 1.01, lastC.get,
          119.0, cAlpha.get, 119.0, 1)
        Array(h)
    }
  }

  /**
   * Adds the second terminal carboxyl oxygen, OXT, from C, CA and O. Although it lives among the
   * hydrogen builders, it returns an oxygen, and callers receive it in the same array as the
   * hydrogens.
   */
  def addHydrogenForCTerminalCarboxylGroup(residue: AminoAcid): Array[Atom] = {
    val c = residue.atoms.find(_.atomName.get == "C")
    val o = residue.atoms.find(_.atomName.get == "O")
    val cAlpha = residue.atoms.find(_.atomName.get == "CA")
    val oxtOption = residue.atoms.find(_.atomName.get == "OXT")
    // C, CA and O are all required; without them OXT cannot be placed, so nothing is returned.
    if (c == None || cAlpha == None || o == None) {
      println("[Error]")
      return Array[Atom]()
    }
    // An OXT already in the input is kept as is and nothing new is built, so the output never
    // holds two OXT atoms.
    if (None == oxtOption) {
      //C-OXT
      val oxt = createNewAtom("OXT", 0, c.get, 1.25, cAlpha.get,
        117.0, o.get, 126.0, 1)
      Array(oxt)
    } else {
      Array[Atom]()
    }
  }

  /**
   * Builds the single alpha hydrogen on CA from N and C. This builder has no presence check: CA, N
   * and C must exist, or get throws.
   */
  def addAlphaHydrogen(residue: AminoAcid): Array[Atom] = {
    val n = residue.atoms.find(_.atomName.get == "N")
    val c = residue.atoms.find(_.atomName.get == "C")
    val cAlpha = residue.atoms.find(_.atomName.get == "CA")
    residue match {
      // Glycine's atom is named HA2 because addHydrogenForGlycine adds HA3. That atom uses the
      // same anchors, 1.1 and 109.5, and differs only in the flag: 1 there, -1 here.
      case _: Glycine =>
        val ha2 = createNewAtom("HA2", 0, cAlpha.get, 1.1, n.get,
          109.5, c.get, 109.5, -1)
        Array(ha2)
      case _ =>
        val ha = createNewAtom("HA", 0, cAlpha.get, 1.1, n.get,
          109.5, c.get, 109.5, -1)
        Array(ha)
    }
  }

  /**
   * The methyl group on CB is three hydrogens sharing every argument except the 180/60/-60 value,
   * which spaces them 120 apart. N serves as the third anchor.
   */
  def addHydrogenForAlanine(ala: Alanine): Array[Atom] = {
    val n = ala.atoms.find(_.atomName.get == "N")
    val cAlpha = ala.atoms.find(_.atomName.get == "CA")
    val cBeta = ala.atoms.find(_.atomName.get == "CB")
    if (n == None || cAlpha == None || cBeta == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb1 = createNewAtom("HB1", 14, cBeta.get, 1.1, cAlpha.get,
      110.2, n.get, 180.0, 0)
    //C'(CB)-H2
    val hb2 = createNewAtom("HB2", 14, cBeta.get, 1.1, cAlpha.get,
      110.2, n.get, 60.0, 0)
    //C'(CB)-H3
    val hb3 = createNewAtom("HB3", 14, cBeta.get, 1.1, cAlpha.get,
      110.2, n.get, -60.0, 0)

    Array(hb1, hb2, hb3)
  }

  /**
   * Takes any Residue and relies on atom names alone; all nine listed atoms must be present. It
   * builds 11 atoms. The CB, CG and CD methylene pairs each share all arguments and differ only in
   * the 1/-1 flag. HE sits on NE. Each of NH1 and NH2 gets a pair with flag 0, set at 0 and 180
   * relative to NE, with slightly different angles (122.5 and 118.8).
   */
  def addHydrogenForArginine(arg: Residue): Array[Atom] = {

    val n = arg.atoms.find(_.atomName.get == "N")
    val cAlpha = arg.atoms.find(_.atomName.get == "CA")
    val cBeta = arg.atoms.find(_.atomName.get == "CB")
    val cGamma = arg.atoms.find(_.atomName.get == "CG")
    val cDelta = arg.atoms.find(_.atomName.get == "CD")
    val nEta = arg.atoms.find(_.atomName.get == "NE")
    val cZeta = arg.atoms.find(_.atomName.get == "CZ")
    val nH1 = arg.atoms.find(_.atomName.get == "NH1")
    val nH2 = arg.atoms.find(_.atomName.get == "NH2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta == None || nEta == None || cZeta == None || nH1 == None || nH2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 294, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 294, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CG)-H1
    val hg2 = createNewAtom("HG2", 296, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, 1)
    //C'(CG)-H2
    val hg3 = createNewAtom("HG3", 296, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, -1)
    //C'(CD)-H1
    val hd2 = createNewAtom("HD2", 298, cDelta.get, 1.1, cGamma.get,
      109.5, nEta.get, 109.5, 1)
    //C'(CD)-H2
    val hd3 = createNewAtom("HD3", 298, cDelta.get, 1.1, cGamma.get,
      109.5, nEta.get, 109.5, -1)
    //N'(NE)-H
    val he = createNewAtom("HE", 300, nEta.get, 1.01, cDelta.get,
      118.5, cZeta.get, 120.0, 1)
    //N'(NH1)-H1
    val hh11 = createNewAtom("HH11", 303, nH1.get, 1.01, cZeta.get,
      122.5, nEta.get, 0.0, 0)
    //N'(NH1)-H2
    val hh12 = createNewAtom("HH12", 303, nH1.get, 1.01, cZeta.get,
      118.8, nEta.get, 180.0, 0)
    //N'(NH2)-H1
    val hh21 = createNewAtom("HH21", 303, nH2.get, 1.01, cZeta.get,
      122.5, nEta.get, 0.0, 0)
    //N'(NH2)-H2
    val hh22 = createNewAtom("HH22", 303, nH2.get, 1.01, cZeta.get,
      118.8, nEta.get, 180.0, 0)

    Array(hb2, hb3, hg2, hg3, hd2, hd3, he, hh11, hh12, hh21, hh22)
  }


  /**
   * Adds the two CB hydrogens and the NH2 pair on ND2, which is set at 0 and 180 relative to CB.
   * OD1 is checked for presence but never used as an anchor.
   */
  def addHydrogenForAsparagine(asn: Asparagine): Array[Atom] = {
    val n = asn.atoms.find(_.atomName.get == "N")
    val cAlpha = asn.atoms.find(_.atomName.get == "CA")
    val cBeta = asn.atoms.find(_.atomName.get == "CB")
    val cGamma = asn.atoms.find(_.atomName.get == "CG")
    val oD1 = asn.atoms.find(_.atomName.get == "OD1")
    val nD2 = asn.atoms.find(_.atomName.get == "ND2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || oD1 == None || nD2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 227, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 227, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //N'(ND2)-H1
    val hd21 = createNewAtom("HD21", 231, nD2.get, 1.01, cGamma.get,
      120.9, cBeta.get, 0.0, 0)
    //N'(ND2)-H2
    val hd22 = createNewAtom("HD22", 231, nD2.get, 1.01, cGamma.get,
      120.3, cBeta.get, 180.0, 0)

    Array(hb2, hb3, hd21, hd22)
  }

  /**
   * Only the two CB hydrogens are built. OD1 and OD2 get none, but both must be present or nothing
   * is returned, with an "[Error] ASP" message.
   */
  def addHydrogenForAsparticAcid(asp: AsparticAcid): Array[Atom] = {
    val n = asp.atoms.find(_.atomName.get == "N")
    val cAlpha = asp.atoms.find(_.atomName.get == "CA")
    val cBeta = asp.atoms.find(_.atomName.get == "CB")
    val cGamma = asp.atoms.find(_.atomName.get == "CG")
    val oD1 = asp.atoms.find(_.atomName.get == "OD1")
    val oD2 = asp.atoms.find(_.atomName.get == "OD2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || oD1 == None || oD2 == None) {
      println("[Error] ASP")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 217, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 217, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)

    Array(hb2, hb3)
  }

  /**
   * CysteineX gets only the two CB hydrogens. Every other Cysteine also gets a hydrogen on SG.
   */
  def addHydrogenForCysteine(cys: Cysteine): Array[Atom] = {
    cys match {
      case x: CysteineX => addHydrogenForCysteineX(x)
      case _ => addHydrogenForNormalCysteine(cys)
    }
  }

  /**
   * HB2 and HB3 use SG as the third anchor with 109.5 and 107.5. HG sits on SG at 1.34 and 96.0
   * with value 180 relative to CA. N is checked for presence but not used as an anchor.
   */
  def addHydrogenForNormalCysteine(cys: Cysteine): Array[Atom] = {
    val n = cys.atoms.find(_.atomName.get == "N")
    val cAlpha = cys.atoms.find(_.atomName.get == "CA")
    val cBeta = cys.atoms.find(_.atomName.get == "CB")
    val sGamma = cys.atoms.find(_.atomName.get == "SG")
    if (n == None || cAlpha == None || cBeta == None || sGamma == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 84, cBeta.get, 1.1, cAlpha.get,
      109.5, sGamma.get, 107.5, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 84, cBeta.get, 1.1, cAlpha.get,
      109.5, sGamma.get, 107.5, -1)
    //S'(SG)-H
    val hg = createNewAtom("HG", 86, sGamma.get, 1.34, cBeta.get,
      96.0, cAlpha.get, 180.0, 0)

    Array(hb2, hb3, hg)
  }

  /**
   * Same CB placement as addHydrogenForNormalCysteine, but the second argument is 94 instead of
   * 84, and SG gets no hydrogen. The result is two atoms.
   */
  def addHydrogenForCysteineX(cyx: CysteineX): Array[Atom] = {
    val n = cyx.atoms.find(_.atomName.get == "N")
    val cAlpha = cyx.atoms.find(_.atomName.get == "CA")
    val cBeta = cyx.atoms.find(_.atomName.get == "CB")
    val sGamma = cyx.atoms.find(_.atomName.get == "SG")
    if (n == None || cAlpha == None || cBeta == None || sGamma == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 94, cBeta.get, 1.1, cAlpha.get,
      109.5, sGamma.get, 107.5, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 94, cBeta.get, 1.1, cAlpha.get,
      109.5, sGamma.get, 107.5, -1)

    Array(hb2, hb3)
  }

  /**
   * CB and CG methylene pairs, split by the 1/-1 flag, plus the NE2 amide pair set at 0 and 180
   * relative to CG, giving six atoms. OE1 must exist but is never used as an anchor.
   */
  def addHydrogenForGlutamine(gln: Glutamine): Array[Atom] = {
    val n = gln.atoms.find(_.atomName.get == "N")
    val cAlpha = gln.atoms.find(_.atomName.get == "CA")
    val cBeta = gln.atoms.find(_.atomName.get == "CB")
    val cGamma = gln.atoms.find(_.atomName.get == "CG")
    val cDelta = gln.atoms.find(_.atomName.get == "CD")
    val oEta1 = gln.atoms.find(_.atomName.get == "OE1")
    val nEta2 = gln.atoms.find(_.atomName.get == "NE2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta == None || oEta1 == None || nEta2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 251, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 251, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CG)-H1
    val hg2 = createNewAtom("HG2", 253, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, 1)
    //C'(CG)-H2
    val hg3 = createNewAtom("HG3", 253, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, -1)
    //N'(NE2)-H1
    val he21 = createNewAtom("HE21", 257, nEta2.get, 1.01, cDelta.get,
      120.9, cGamma.get, 0.0, 0)
    //N'(NE2)-H2
    val he22 = createNewAtom("HE22", 257, nEta2.get, 1.01, cDelta.get,
      120.3, cGamma.get, 180.0, 0)

    Array(hb2, hb3, hg2, hg3, he21, he22)
  }

  /**
   * The CB and CG pairs give four atoms. OE1 and OE2 receive no hydrogens but are still required.
   */
  def addHydrogenForGlutamicAcid(glu: GlutamicAcid): Array[Atom] = {
    val n = glu.atoms.find(_.atomName.get == "N")
    val cAlpha = glu.atoms.find(_.atomName.get == "CA")
    val cBeta = glu.atoms.find(_.atomName.get == "CB")
    val cGamma = glu.atoms.find(_.atomName.get == "CG")
    val cDelta = glu.atoms.find(_.atomName.get == "CD")
    val oEta1 = glu.atoms.find(_.atomName.get == "OE1")
    val oEta2 = glu.atoms.find(_.atomName.get == "OE2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta == None || oEta1 == None || oEta2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 239, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 239, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CG)-H1
    val hg2 = createNewAtom("HG2", 241, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, 1)
    //C'(CG)-H2
    val hg3 = createNewAtom("HG3", 241, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, -1)

    Array(hb2, hb3, hg2, hg3)
  }

  /**
   * Supplies HA3, the second alpha hydrogen. Its partner, HA2, comes from addAlphaHydrogen during
   * main-chain processing.
   */
  def addHydrogenForGlycine(gly: Glycine): Array[Atom] = {
    val n = gly.atoms.find(_.atomName.get == "N")
    val c = gly.atoms.find(_.atomName.get == "C")
    val cAlpha = gly.atoms.find(_.atomName.get == "CA")
    if (n == None || c == None || cAlpha == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C(alpha)-H3
    val ha = gly match {
      case _: NTerminal => createNewAtom("HA3", 355, cAlpha.get, 1.1, n.get,
        109.5, c.get, 109.5, 1)
      case _: CTerminal => createNewAtom("HA3", 506, cAlpha.get, 1.1, n.get,
        109.5, c.get, 109.5, 1)
      case _ => createNewAtom("HA3", 6, cAlpha.get, 1.1, n.get,
        109.5, c.get, 109.5, 1)
    }

    Array(ha)
  }

  /**
   * A Histidine must be one of HistidineD, HistidineE or HistidineP. Any other Histidine prints
   * "[Error] HIS: no match" and gets no side-chain atoms.
   */
  def addHydrogenForHistidine(his: Histidine): Array[Atom] = {
    his match {
      case h: HistidineD => addHydrogenForHistidineD(h)
      case h: HistidineE => addHydrogenForHistidineE(h)
      case h: HistidineP => addHydrogenForHistidineP(h)
      case _ => println("[Error] HIS: no match")
        Array[Atom]()
    }
  }

  /**
   * ND1 gets a hydrogen and NE2 does not. With the CB pair and the CD2 and CE1 ring hydrogens,
   * this gives five atoms. The ring hydrogens use 126.0 and 180 against ring neighbours.
   */
  def addHydrogenForHistidineD(hid: HistidineD): Array[Atom] = {
    val n = hid.atoms.find(_.atomName.get == "N")
    val cAlpha = hid.atoms.find(_.atomName.get == "CA")
    val cBeta = hid.atoms.find(_.atomName.get == "CB")
    val cGamma = hid.atoms.find(_.atomName.get == "CG")
    val nDelta1 = hid.atoms.find(_.atomName.get == "ND1")
    val cDelta2 = hid.atoms.find(_.atomName.get == "CD2")
    val cEta1 = hid.atoms.find(_.atomName.get == "CE1")
    val nEta2 = hid.atoms.find(_.atomName.get == "NE2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || nDelta1 == None || cDelta2 == None || cEta1 == None || nEta2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 185, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 185, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //N'(ND1)-H
    val hd1 = createNewAtom("HD1", 188, nDelta1.get, 1.02, cEta1.get,
      126.0, nEta2.get, 180.0, 0)
    //C'(CD2)-H
    val hd2 = createNewAtom("HD2", 190, cDelta2.get, 1.09, nEta2.get,
      126.0, cEta1.get, 180.0, 0)
    //C'(CE1)-H
    val he1 = createNewAtom("HE1", 192, cEta1.get, 1.09, nEta2.get,
      126.0, cDelta2.get, 180.0, 0)

    Array(hb2, hb3, hd1, hd2, he1)
  }

  /**
   * Counterpart of the D builder: NE2 carries the hydrogen, anchored on CE1 and ND1, and ND1 gets
   * none. This again gives five atoms.
   */
  def addHydrogenForHistidineE(hie: HistidineE): Array[Atom] = {
    val n = hie.atoms.find(_.atomName.get == "N")
    val cAlpha = hie.atoms.find(_.atomName.get == "CA")
    val cBeta = hie.atoms.find(_.atomName.get == "CB")
    val cGamma = hie.atoms.find(_.atomName.get == "CG")
    val nDelta1 = hie.atoms.find(_.atomName.get == "ND1")
    val cDelta2 = hie.atoms.find(_.atomName.get == "CD2")
    val cEta1 = hie.atoms.find(_.atomName.get == "CE1")
    val nEta2 = hie.atoms.find(_.atomName.get == "NE2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || nDelta1 == None || cDelta2 == None || cEta1 == None || nEta2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 201, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 201, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CD2)-H
    val hd2 = createNewAtom("HD2", 205, cDelta2.get, 1.09, nEta2.get,
      126.0, cEta1.get, 180.0, 0)
    //C'(CE1)-H
    val he1 = createNewAtom("HE1", 207, cEta1.get, 1.09, nEta2.get,
      126.0, cDelta2.get, 180.0, 0)
    //N'(NE2)-H
    val he2 = createNewAtom("HE2", 209, nEta2.get, 1.02, cEta1.get,
      126.0, nDelta1.get, 180.0, 0)

    Array(hb2, hb3, hd2, he1, he2)
  }

  /**
   * Both ring nitrogens get a hydrogen, which with the CB pair and the two ring carbon hydrogens
   * gives six atoms.
   */
  def addHydrogenForHistidineP(hip: HistidineP): Array[Atom] = {
    val n = hip.atoms.find(_.atomName.get == "N")
    val cAlpha = hip.atoms.find(_.atomName.get == "CA")
    val cBeta = hip.atoms.find(_.atomName.get == "CB")
    val cGamma = hip.atoms.find(_.atomName.get == "CG")
    val nDelta1 = hip.atoms.find(_.atomName.get == "ND1")
    val cDelta2 = hip.atoms.find(_.atomName.get == "CD2")
    val cEta1 = hip.atoms.find(_.atomName.get == "CE1")
    val nEta2 = hip.atoms.find(_.atomName.get == "NE2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || nDelta1 == None || cDelta2 == None || cEta1 == None || nEta2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 168, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 168, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //N'(ND1)-H
    val hd1 = createNewAtom("HD1", 171, nDelta1.get, 1.02, cEta1.get,
      126.0, nEta2.get, 180.0, 0)
    //C'(CD2)-H
    val hd2 = createNewAtom("HD2", 173, cDelta2.get, 1.09, nEta2.get,
      126.0, cEta1.get, 180.0, 0)
    //C'(CE1)-H
    val he1 = createNewAtom("HE1", 175, cEta1.get, 1.09, nEta2.get,
      126.0, cDelta2.get, 180.0, 0)
    //N'(NE2)-H
    val he2 = createNewAtom("HE2", 177, nEta2.get, 1.02, cEta1.get,
      126.0, nDelta1.get, 180.0, 0)

    Array(hb2, hb3, hd1, hd2, he1, he2)
  }

  /**
   * A single HB with flag -1, the CG1 pair split by 1/-1, and 180/60/-60 triples on CG2 (relative
   * to CA) and on CD1 (relative to CB). This gives nine atoms.
   */
  def addHydrogenForIsoleucine(ile: Isoleucine): Array[Atom] = {
    val n = ile.atoms.find(_.atomName.get == "N")
    val cAlpha = ile.atoms.find(_.atomName.get == "CA")
    val cBeta = ile.atoms.find(_.atomName.get == "CB")
    val cGamma1 = ile.atoms.find(_.atomName.get == "CG1")
    val cGamma2 = ile.atoms.find(_.atomName.get == "CG2")
    val cDelta1 = ile.atoms.find(_.atomName.get == "CD1")
    if (n == None || cAlpha == None || cBeta == None || cGamma1 == None || cGamma2 == None || cDelta1 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H
    val hb = createNewAtom("HB", 48, cBeta.get, 1.1, cAlpha.get,
      107.0, cGamma1.get, 108.2, -1)
    //C'(CG1)-H1
    val hg12 = createNewAtom("HG12", 50, cGamma1.get, 1.1, cBeta.get,
      109.5, cDelta1.get, 109.5, 1)
    //C'(CG1)-H2
    val hg13 = createNewAtom("HG13", 50, cGamma1.get, 1.1, cBeta.get,
      109.5, cDelta1.get, 109.5, -1)
    //C'(CG2)-H1
    val hg21 = createNewAtom("HG21", 52, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 180.0, 0)
    //C'(CG2)-H2
    val hg22 = createNewAtom("HG22", 52, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 60.0, 0)
    //C'(CG2)-H3
    val hg23 = createNewAtom("HG23", 52, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, -60.0, 0)
    //C'(CD1)-H1
    val hd11 = createNewAtom("HD11", 54, cDelta1.get, 1.1, cGamma1.get,
      111.6, cBeta.get, 180.0, 0)
    //C'(CD1)-H2
    val hd12 = createNewAtom("HD12", 54, cDelta1.get, 1.1, cGamma1.get,
      111.6, cBeta.get, 60.0, 0)
    //C'(CD1)-H3
    val hd13 = createNewAtom("HD13", 54, cDelta1.get, 1.1, cGamma1.get,
      111.6, cBeta.get, -60.0, 0)

    Array(hb, hg12, hg13, hg21, hg22, hg23, hd11, hd12, hd13)
  }

  /**
   * The CB pair, then a single HG on CG with flag 1 against CD1. CD1 and CD2 each get a 180/60/-60
   * methyl triple relative to CB, giving nine atoms.
   */
  def addHydrogenForLeucine(leu: Leucine): Array[Atom] = {
    val n = leu.atoms.find(_.atomName.get == "N")
    val cAlpha = leu.atoms.find(_.atomName.get == "CA")
    val cBeta = leu.atoms.find(_.atomName.get == "CB")
    val cGamma = leu.atoms.find(_.atomName.get == "CG")
    val cDelta1 = leu.atoms.find(_.atomName.get == "CD1")
    val cDelta2 = leu.atoms.find(_.atomName.get == "CD2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta1 == None || cDelta2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 34, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 34, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CG)-H
    val hg = createNewAtom("HG", 36, cGamma.get, 1.1, cBeta.get,
      107.0, cDelta1.get, 108.2, 1)
    //C'(CD1)-H1
    val hd11 = createNewAtom("HD11", 38, cDelta1.get, 1.1, cGamma.get,
      111.6, cBeta.get, 180.0, 0)
    //C'(CD1)-H2
    val hd12 = createNewAtom("HD12", 38, cDelta1.get, 1.1, cGamma.get,
      111.6, cBeta.get, 60.0, 0)
    //C'(CD1)-H3
    val hd13 = createNewAtom("HD13", 38, cDelta1.get, 1.1, cGamma.get,
      111.6, cBeta.get, -60.0, 0)
    //C'(CD2)-H1
    val hd21 = createNewAtom("HD21", 40, cDelta2.get, 1.1, cGamma.get,
      111.6, cBeta.get, 180.0, 0)
    //C'(CD2)-H2
    val hd22 = createNewAtom("HD22", 40, cDelta2.get, 1.1, cGamma.get,
      111.6, cBeta.get, 60.0, 0)
    //C'(CD2)-H3
    val hd23 = createNewAtom("HD23", 40, cDelta2.get, 1.1, cGamma.get,
      111.6, cBeta.get, -60.0, 0)

    Array(hb2, hb3, hg, hd11, hd12, hd13, hd21, hd22, hd23)
  }

  /**
   * Four methylene pairs (CB, CG, CD, CE), each split by the 1/-1 flag, then three hydrogens on NZ
   * at 1.04 with 180/60/-60 relative to CD. This gives 11 atoms.
   */
  def addHydrogenForLysine(lys: Lysine): Array[Atom] = {
    val n = lys.atoms.find(_.atomName.get == "N")
    val cAlpha = lys.atoms.find(_.atomName.get == "CA")
    val cBeta = lys.atoms.find(_.atomName.get == "CB")
    val cGamma = lys.atoms.find(_.atomName.get == "CG")
    val cDelta = lys.atoms.find(_.atomName.get == "CD")
    val cEta = lys.atoms.find(_.atomName.get == "CE")
    val nZeta = lys.atoms.find(_.atomName.get == "NZ")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta == None || cEta == None || nZeta == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 278, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 278, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CG)-H1
    val hg2 = createNewAtom("HG2", 280, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, 1)
    //C'(CG)-H2
    val hg3 = createNewAtom("HG3", 280, cGamma.get, 1.1, cBeta.get,
      109.5, cDelta.get, 109.5, -1)
    //C'(CD)-H1
    val hd2 = createNewAtom("HD2", 282, cDelta.get, 1.1, cGamma.get,
      109.5, cEta.get, 109.5, 1)
    //C'(CD)-H2
    val hd3 = createNewAtom("HD3", 282, cDelta.get, 1.1, cGamma.get,
      109.5, cEta.get, 109.5, -1)
    //C'(CE)-H1
    val he2 = createNewAtom("HE2", 284, cEta.get, 1.1, cDelta.get,
      110.9, nZeta.get, 107.3, 1)
    //C'(CE)-H2
    val he3 = createNewAtom("HE3", 284, cEta.get, 1.1, cDelta.get,
      110.9, nZeta.get, 107.3, -1)
    //N'(NZ)-H1
    val hz1 = createNewAtom("HZ1", 286, nZeta.get, 1.04, cEta.get,
      110.5, cDelta.get, 180.0, 0)
    //N'(NZ)-H2
    val hz2 = createNewAtom("HZ2", 286, nZeta.get, 1.04, cEta.get,
      110.5, cDelta.get, 60.0, 0)
    //N'(NZ)-H3
    val hz3 = createNewAtom("HZ3", 286, nZeta.get, 1.04, cEta.get,
      110.5, cDelta.get, -60.0, 0)

    Array(hb2, hb3, hg2, hg3, hd2, hd3, he2, he3, hz1, hz2, hz3)
  }

  /**
   * SD gets no hydrogen and only anchors the CG pair and the CE triple. The CE triple is set at
   * 180/60/-60 relative to CG. This gives seven atoms.
   */
  def addHydrogenForMethionine(met: Methionine): Array[Atom] = {
    val n = met.atoms.find(_.atomName.get == "N")
    val cAlpha = met.atoms.find(_.atomName.get == "CA")
    val cBeta = met.atoms.find(_.atomName.get == "CB")
    val cGamma = met.atoms.find(_.atomName.get == "CG")
    val sDelta = met.atoms.find(_.atomName.get == "SD")
    val cEta = met.atoms.find(_.atomName.get == "CE")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || sDelta == None || cEta == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 265, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 265, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CG)-H1
    val hg2 = createNewAtom("HG2", 267, cGamma.get, 1.1, cBeta.get,
      109.5, sDelta.get, 109.5, 1)
    //C'(CG)-H2
    val hg3 = createNewAtom("HG3", 267, cGamma.get, 1.1, cBeta.get,
      109.5, sDelta.get, 109.5, -1)
    //C'(CE)-H1
    val he1 = createNewAtom("HE1", 270, cEta.get, 1.1, sDelta.get,
      110.2, cGamma.get, 180.0, 0)
    //C'(CE)-H2
    val he2 = createNewAtom("HE2", 270, cEta.get, 1.1, sDelta.get,
      110.2, cGamma.get, 60.0, 0)
    //C'(CE)-H3
    val he3 = createNewAtom("HE3", 270, cEta.get, 1.1, sDelta.get,
      110.2, cGamma.get, -60.0, 0)

    Array(hb2, hb3, hg2, hg3, he1, he2, he3)
  }

  /**
   * The CB pair plus one hydrogen on each ring carbon except CG. HD1 and HD2 use value 0 relative
   * to CB, HE1 and HE2 use 180 relative to CG, and HZ is anchored on CE2 and CD2. This gives seven
   * atoms.
   */
  def addHydrogenForPhenylalanine(phe: Phenylalanine): Array[Atom] = {
    val n = phe.atoms.find(_.atomName.get == "N")
    val cAlpha = phe.atoms.find(_.atomName.get == "CA")
    val cBeta = phe.atoms.find(_.atomName.get == "CB")
    val cGamma = phe.atoms.find(_.atomName.get == "CG")
    val cDelta1 = phe.atoms.find(_.atomName.get == "CD1")
    val cDelta2 = phe.atoms.find(_.atomName.get == "CD2")
    val cEta1 = phe.atoms.find(_.atomName.get == "CE1")
    val cEta2 = phe.atoms.find(_.atomName.get == "CE2")
    val cZeta = phe.atoms.find(_.atomName.get == "CZ")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta1 == None || cDelta2 == None || cEta1 == None || cEta2 == None || cZeta == None) {
      println("[Error] Phenylalanine:")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 114, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 114, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CD1)-H
    val hd1 = createNewAtom("HD1", 117, cDelta1.get, 1.09, cGamma.get,
      120.0, cBeta.get, 0.0, 0)
    //C'(CD2)-H
    val hd2 = createNewAtom("HD2", 117, cDelta2.get, 1.09, cGamma.get,
      120.0, cBeta.get, 0.0, 0)
    //C'(CE1)-H
    val he1 = createNewAtom("HE1", 119, cEta1.get, 1.09, cDelta1.get,
      120.0, cGamma.get, 180.0, 0)
    //C'(CE2)-H
    val he2 = createNewAtom("HE2", 119, cEta2.get, 1.09, cDelta2.get,
      120.0, cGamma.get, 180.0, 0)
    //C'(CZ)-H
    val hz = createNewAtom("HZ", 121, cZeta.get, 1.09, cEta2.get,
      120.0, cDelta2.get, 180.0, 0)

    Array(hb2, hb3, hd1, hd2, he1, he2, hz)
  }

  /**
   * Ring CH2 pairs on CB, CG and CD all use 111.2 for both angles and are split by the 1/-1 flag.
   * The CD hydrogens use N as the third anchor, closing the ring.
   */
  def addHydrogenForProline(pro: Proline): Array[Atom] = {
    val n = pro.atoms.find(_.atomName.get == "N")
    val cAlpha = pro.atoms.find(_.atomName.get == "CA")
    val cBeta = pro.atoms.find(_.atomName.get == "CB")
    val cGamma = pro.atoms.find(_.atomName.get == "CG")
    val cDelta = pro.atoms.find(_.atomName.get == "CD")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta == None) {
      println("[Error] Proline:")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 102, cBeta.get, 1.1, cAlpha.get,
      111.2, cGamma.get, 111.2, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 102, cBeta.get, 1.1, cAlpha.get,
      111.2, cGamma.get, 111.2, -1)
    //C'(CG)-H1
    val hg2 = createNewAtom("HG2", 104, cGamma.get, 1.1, cBeta.get,
      111.2, cDelta.get, 111.2, 1)
    //C'(CG)-H2
    val hg3 = createNewAtom("HG3", 104, cGamma.get, 1.1, cBeta.get,
      111.2, cDelta.get, 111.2, -1)

    //C'(CD)-H1
    val hd2 = pro match {
      case _: NTerminal => createNewAtom("HD2", 411, cDelta.get, 1.1, cGamma.get,
        111.2, n.get, 111.2, 1)
      case _ => createNewAtom("HD2", 106, cDelta.get, 1.1, cGamma.get,
        111.2, n.get, 111.2, 1)

    }
    //C'(CD)-H2
    val hd3 = pro match {
      case _: NTerminal => createNewAtom("HD3", 411, cDelta.get, 1.1, cGamma.get,
        111.2, n.get, 111.2, -1)
      case _ => createNewAtom("HD3", 106, cDelta.get, 1.1, cGamma.get,
        111.2, n.get, 111.2, -1)

    }

    Array(hb2, hb3, hg2, hg3, hd2, hd3)
  }

  /**
   * The CB pair uses OG as the third anchor. The hydroxyl HG sits on OG at 0.94 and 106.9 with
   * value 180 relative to CA. This gives three atoms.
   */
  def addHydrogenForSerine(ser: Serine): Array[Atom] = {
    val n = ser.atoms.find(_.atomName.get == "N")
    val cAlpha = ser.atoms.find(_.atomName.get == "CA")
    val cBeta = ser.atoms.find(_.atomName.get == "CB")
    val oGamma = ser.atoms.find(_.atomName.get == "OG")
    if (n == None || cAlpha == None || cBeta == None || oGamma == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 62, cBeta.get, 1.1, cAlpha.get,
      109.2, oGamma.get, 109.5, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 62, cBeta.get, 1.1, cAlpha.get,
      109.2, oGamma.get, 109.5, -1)
    //O'(OG)-H
    val hg = createNewAtom("HG", 64, oGamma.get, 0.94, cBeta.get,
      106.9, cAlpha.get, 180.0, 0)

    Array(hb2, hb3, hg)
  }

  /**
   * A single HB with flag -1 against OG1, the hydroxyl HG1 on OG1 at 0.94, and a 180/60/-60 methyl
   * triple on CG2 relative to CA. This gives five atoms.
   */
  def addHydrogenForThreonine(thr: Threonine): Array[Atom] = {
    val n = thr.atoms.find(_.atomName.get == "N")
    val cAlpha = thr.atoms.find(_.atomName.get == "CA")
    val cBeta = thr.atoms.find(_.atomName.get == "CB")
    val oGamma1 = thr.atoms.find(_.atomName.get == "OG1")
    val cGamma2 = thr.atoms.find(_.atomName.get == "CG2")
    if (n == None || cAlpha == None || cBeta == None || oGamma1 == None || cGamma2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H
    val hb = createNewAtom("HB", 72, cBeta.get, 1.1, cAlpha.get,
      107.0, oGamma1.get, 108.2, -1)
    //O'(OG1)-H
    val hg1 = createNewAtom("HG1", 74, oGamma1.get, 0.94, cBeta.get,
      106.9, cAlpha.get, 180.0, 0)
    //C'(CG2)-H1
    val hg21 = createNewAtom("HG21", 76, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 180.0, 0)
    //C'(CG2)-H2
    val hg22 = createNewAtom("HG22", 76, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 60.0, 0)
    //C'(CG2)-H3
    val hg23 = createNewAtom("HG23", 76, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, -60.0, 0)

    Array(hb, hg1, hg21, hg22, hg23)
  }

  /**
   * All twelve listed atoms must exist. CG, CD2 and CE2 get no hydrogen. HE3, HZ2, HZ3 and HH2 are
   * anchored on neighbours in the six-membered ring at 120.0 and 180. This gives eight atoms.
   */
  def addHydrogenForTryptophan(trp: Tryptophan): Array[Atom] = {
    val n = trp.atoms.find(_.atomName.get == "N")
    val cAlpha = trp.atoms.find(_.atomName.get == "CA")
    val cBeta = trp.atoms.find(_.atomName.get == "CB")
    val cGamma = trp.atoms.find(_.atomName.get == "CG")
    val cDelta1 = trp.atoms.find(_.atomName.get == "CD1")
    val cDelta2 = trp.atoms.find(_.atomName.get == "CD2")
    val nEta1 = trp.atoms.find(_.atomName.get == "NE1")
    val cEta2 = trp.atoms.find(_.atomName.get == "CE2")
    val cEta3 = trp.atoms.find(_.atomName.get == "CE3")
    val cZeta2 = trp.atoms.find(_.atomName.get == "CZ2")
    val cZeta3 = trp.atoms.find(_.atomName.get == "CZ3")
    val cH2 = trp.atoms.find(_.atomName.get == "CH2")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta1 == None || cDelta2 == None || nEta1 == None || cEta2 == None || cEta3 == None || cZeta2 == None || cZeta3 == None || cH2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 145, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 145, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CD1)-H
    val hd1 = createNewAtom("HD1", 148, cDelta1.get, 1.09, cGamma.get,
      126.0, cBeta.get, 0.0, 0)
    //N'(NE1)-H
    val he1 = createNewAtom("HE1", 151, nEta1.get, 1.01, cDelta1.get,
      126.3, cGamma.get, 180.0, 0)

    //C'(CE3)-H
    val he3 = createNewAtom("HE3", 154, cEta3.get, 1.09, cZeta3.get,
      120.0, cH2.get, 180.0, 0)
    //C'(CZ2)-H
    val hz2 = createNewAtom("HZ2", 156, cZeta2.get, 1.09, cH2.get,
      120.0, cZeta3.get, 180.0, 0)
    //C'(CZ3)-H
    val hz3 = createNewAtom("HZ3", 158, cZeta3.get, 1.09, cH2.get,
      120.0, cZeta2.get, 180.0, 0)
    //C'(CH2)-H
    val hh2 = createNewAtom("HH2", 160, cH2.get, 1.09, cZeta3.get,
      120.0, cEta3.get, 180.0, 0)

    Array(hb2, hb3, hd1, he1, he3, hz2, hz3, hh2)
  }

  /**
   * The CB pair, four ring hydrogens (value 0 relative to CB for CD1 and CD2, 180 relative to CG
   * for CE1 and CE2), and HH on OH at 0.97 and 108.0 with value 0 relative to CE2. This gives
   * seven atoms.
   */
  def addHydrogenForTyrosine(tyr: Tyrosine): Array[Atom] = {
    val n = tyr.atoms.find(_.atomName.get == "N")
    val cAlpha = tyr.atoms.find(_.atomName.get == "CA")
    val cBeta = tyr.atoms.find(_.atomName.get == "CB")
    val cGamma = tyr.atoms.find(_.atomName.get == "CG")
    val cDelta1 = tyr.atoms.find(_.atomName.get == "CD1")
    val cDelta2 = tyr.atoms.find(_.atomName.get == "CD2")
    val cEta1 = tyr.atoms.find(_.atomName.get == "CE1")
    val cEta2 = tyr.atoms.find(_.atomName.get == "CE2")
    val cZeta = tyr.atoms.find(_.atomName.get == "CZ")
    val oH = tyr.atoms.find(_.atomName.get == "OH")
    if (n == None || cAlpha == None || cBeta == None || cGamma == None || cDelta1 == None || cDelta2 == None || cEta1 == None || cEta2 == None || cZeta == None || oH == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H1
    val hb2 = createNewAtom("HB2", 129, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, 1)
    //C'(CB)-H2
    val hb3 = createNewAtom("HB3", 129, cBeta.get, 1.1, cAlpha.get,
      107.9, cGamma.get, 110.0, -1)
    //C'(CD1)-H
    val hd1 = createNewAtom("HD1", 132, cDelta1.get, 1.09, cGamma.get,
      120.0, cBeta.get, 0.0, 0)
    //C'(CD2)-H
    val hd2 = createNewAtom("HD2", 132, cDelta2.get, 1.09, cGamma.get,
      120.0, cBeta.get, 0.0, 0)
    //C'(CE1)-H
    val he1 = createNewAtom("HE1", 134, cEta1.get, 1.09, cDelta1.get,
      120.0, cGamma.get, 180.0, 0)
    //C'(CE2)-H
    val he2 = createNewAtom("HE2", 134, cEta2.get, 1.09, cDelta2.get,
      120.0, cGamma.get, 180.0, 0)
    //O'(OH)-H
    val hh = createNewAtom("HH", 137, oH.get, 0.97, cZeta.get,
      108.0, cEta2.get, 0.0, 0)

    Array(hb2, hb3, hd1, hd2, he1, he2, hh)
  }

  /**
   * HB uses flag 1 against CG1, where threonine and isoleucine use -1. CG1 and CG2 each get a
   * 180/60/-60 methyl triple relative to CA, giving seven atoms.
   */
  def addHydrogenForValine(valine: Valine): Array[Atom] = {
    val n = valine.atoms.find(_.atomName.get == "N")
    val cAlpha = valine.atoms.find(_.atomName.get == "CA")
    val cBeta = valine.atoms.find(_.atomName.get == "CB")
    val cGamma1 = valine.atoms.find(_.atomName.get == "CG1")
    val cGamma2 = valine.atoms.find(_.atomName.get == "CG2")
    if (n == None || cAlpha == None || cBeta == None || cGamma1 == None || cGamma2 == None) {
      println("[Error]")
      return Array[Atom]()
    }
    //C'(CB)-H
    val hb = createNewAtom("HB", 22, cBeta.get, 1.1, cAlpha.get,
      107.0, cGamma1.get, 108.2, 1)
    //C'(CG1)-H1
    val hg11 = createNewAtom("HG11", 24, cGamma1.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 180.0, 0)
    //C'(CG1)-H2
    val hg12 = createNewAtom("HG12", 24, cGamma1.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 60.0, 0)
    //C'(CG1)-H3
    val hg13 = createNewAtom("HG13", 24, cGamma1.get, 1.1, cBeta.get,
      111.6, cAlpha.get, -60.0, 0)
    //C'(CG2)-H1
    val hg21 = createNewAtom("HG21", 26, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 180.0, 0)
    //C'(CG2)-H2
    val hg22 = createNewAtom("HG22", 26, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, 60.0, 0)
    //C'(CG2)-H3
    val hg23 = createNewAtom("HG23", 26, cGamma2.get, 1.1, cBeta.get,
      111.6, cAlpha.get, -60.0, 0)

    Array(hb, hg11, hg12, hg13, hg21, hg22, hg23)
  }

}
