/*
 * Builds hydrogen atoms for DNA and RNA residues from the heavy atoms already in each residue,
 * returning them as new arrays. addHydrogenToNucleicAcid is the entry point: it gathers
 * sugar-backbone hydrogens, wrapped by optional 5' and 3' terminal hydrogens, and then base
 * hydrogens picked by matching the residue's concrete base type. Every hydrogen comes from the
 * inherited createNewAtom, which takes a name, an integer code, three existing reference atoms
 * each followed by a value, and a trailing integer flag. Base methods report missing atoms by
 * printing and returning nothing, while the backbone methods call get on their lookups and throw
 * instead.
 */
package raltanix.tinker.converter.pdb.pdb23d.modeler

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.residue.DA
import raltanix.tinker.converter.pdb.pdb23d.types.residue.DT
import raltanix.tinker.converter.pdb.pdb23d.types.residue.DG
import raltanix.tinker.converter.pdb.pdb23d.types.residue.DC
import raltanix.tinker.converter.pdb.pdb23d.types.residue.A
import raltanix.tinker.converter.pdb.pdb23d.types.residue.U
import raltanix.tinker.converter.pdb.pdb23d.types.residue.G
import raltanix.tinker.converter.pdb.pdb23d.types.residue.C
import raltanix.tinker.converter.pdb.pdb23d.types.residue.DNA
import raltanix.tinker.converter.pdb.pdb23d.types.residue.RNA
import raltanix.tinker.converter.pdb.pdb23d.types.residue.Residue
import raltanix.tinker.converter.pdb.pdb23d.types.residue.NucleicAcid
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.FivePrimeTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.ThreePrimeTerminal

/**
 * Mixed into a class that also provides createNewAtom through GenericHydrogenAppender; it holds no
 * state, so every method depends only on its argument residue.
 */
trait HydrogenAppenderForNucleicAcid extends GenericHydrogenAppender {

  /**
   * Result order is fixed: backbone and terminal hydrogens first, then base hydrogens; lastResidue
   * plays no part in the result.
   */
  def addHydrogenToNucleicAcid(residue: NucleicAcid, lastResidue: Residue): Array[Atom] = {
    //first add main chain atom
    val mainChainHydrogens = addHydrogenForNucleicAcidMainChain(residue)
    val sideChainHydrogens = addSideChainHydrogenToNucleicAcid(residue)
    mainChainHydrogens ++ sideChainHydrogens
  }

  /**
   * Dispatches on the concrete residue class, so DA (DNA) and A (RNA) reach different methods even
   * though their geometry matches and only the integer codes differ.
   */
  def addSideChainHydrogenToNucleicAcid(residue: NucleicAcid): Array[Atom] = {
    residue match {
      case r: DA => addHydrogenForDA(r)
      case r: DT => addHydrogenForDT(r)
      case r: DG => addHydrogenForDG(r)
      case r: DC => addHydrogenForDC(r)
      case r: A => addHydrogenForA(r)
      case r: U => addHydrogenForU(r)
      case r: G => addHydrogenForG(r)
      case r: C => addHydrogenForC(r)
      // A residue of no listed base type gets no base hydrogens; the message shows the first
      // atom's residue name, or Empty when that name is absent.
      case _ => {
        println("[Error]" + residue.atoms.head.residueName.getOrElse("Empty"))
        Array[Atom]()
      }
    }
  }

  /**
   * Each lookup matches the primed sugar atom names exactly; a missing atom leaves None, and the
   * later get then throws NoSuchElementException rather than returning an empty array.
   */
  def addHydrogenForDNAMainChain(residue: DNA): Array[Atom] = {

    val c1 = residue.atoms.find { _.atomName.get == "C1'" }
    val c2 = residue.atoms.find { _.atomName.get == "C2'" }
    val c3 = residue.atoms.find { _.atomName.get == "C3'" }
    val c4 = residue.atoms.find { _.atomName.get == "C4'" }
    val c5 = residue.atoms.find { _.atomName.get == "C5'" }

    val o4 = residue.atoms.find { _.atomName.get == "O4'" }
    val o5 = residue.atoms.find { _.atomName.get == "O5'" }

    // H5' and H5'' pass identical references and values and differ only in the trailing flag, 1
    // versus -1, which is what places the two hydrogens on C5' apart.
    val h51 = createNewAtom("H5'", 0, c5.get, 1.09, o5.get, 109.5, c4.get, 109.5, 1)
    val h52 = createNewAtom("H5''", 0, c5.get, 1.09, o5.get, 109.5, c4.get, 109.5, -1)
    val h4 = createNewAtom("H4'", 0, c4.get, 1.09, c5.get, 109.5, c3.get, 109.5, -1)
    val h3 = createNewAtom("H3'", 0, c3.get, 1.09, c4.get, 109.5, c2.get, 109.5, -1)
    // H1' is built from C1' with O4' and C2' as references; it is created before the H2' pair but
    // placed last in the returned array.
    val h1 = createNewAtom("H1'", 0, c1.get, 1.09, o4.get, 109.5, c2.get, 109.5, -1)
    // The H2'/H2'' pair on C2' shares C3' and C1' as references and again differs only by flag, -1
    // for H2' and 1 for H2''.
    val h21 = createNewAtom("H2'", 0, c2.get, 1.09, c3.get, 109.5, c1.get, 109.5, -1)
    val h22 = createNewAtom("H2''", 0, c2.get, 1.09, c3.get, 109.5, c1.get, 109.5, 1)
    // Seven hydrogens in the order H5', H5'', H4', H3', H2', H2'', H1'.
    Array(h51, h52, h4, h3, h21, h22, h1)
  }

  /**
   * Mirrors the DNA version, except that C2' carries one hydrogen plus an O2' hydroxyl hydrogen
   * instead of a second hydrogen.
   */
  def addHydrogenForRNAMainChain(residue: RNA): Array[Atom] = {
    val c1 = residue.atoms.find { _.atomName.get == "C1'" }
    val c2 = residue.atoms.find { _.atomName.get == "C2'" }
    val c3 = residue.atoms.find { _.atomName.get == "C3'" }
    val c4 = residue.atoms.find { _.atomName.get == "C4'" }
    val c5 = residue.atoms.find { _.atomName.get == "C5'" }

    val o2 = residue.atoms.find { _.atomName.get == "O2'" }
    val o4 = residue.atoms.find { _.atomName.get == "O4'" }
    val o5 = residue.atoms.find { _.atomName.get == "O5'" }

    val h51 = createNewAtom("H5'", 0, c5.get, 1.09, o5.get, 109.5, c4.get, 109.5, 1)
    val h52 = createNewAtom("H5''", 0, c5.get, 1.09, o5.get, 109.5, c4.get, 109.5, -1)
    val h4 = createNewAtom("H4'", 0, c4.get, 1.09, c5.get, 109.5, c3.get, 109.5, -1)
    val h3 = createNewAtom("H3'", 0, c3.get, 1.09, c4.get, 109.5, c2.get, 109.5, -1)
    val h1 = createNewAtom("H1'", 0, c1.get, 1.09, o4.get, 109.5, c2.get, 109.5, -1)
    val h21 = createNewAtom("H2'", 0, c2.get, 1.09, c3.get, 109.5, c1.get, 109.5, -1)
    // HO2' sits on O2' with a value of 1.0 instead of 1.09, references C2' then C3' with 180.0 and
    // flag 0, the same pattern used by H5T and H3T.
    val ho2 = createNewAtom("HO2'", 0, o2.get, 1.0, c2.get, 109.5, c3.get, 180.0, 0)

    // Also seven atoms, with HO2' taking the slot where the DNA array has H2''.
    Array(h51, h52, h4, h3, h21, ho2, h1)

  }

  /**
   * Terminal hydrogens wrap the backbone set: 5' ones first, 3' ones last, so a chain's atoms
   * follow backbone order.
   */
  def addHydrogenForNucleicAcidMainChain(residue: NucleicAcid): Array[Atom] = {

    val fivePrimeTerminalHydrogens = addHydrogenForNucleicAcidFivePrimeTerminal(residue)
    val hydrogens = residue match {
      case r: DNA => addHydrogenForDNAMainChain(r)
      case r: RNA => addHydrogenForRNAMainChain(r)
      // A nucleic acid that is neither DNA nor RNA still gets terminal hydrogens from the
      // surrounding calls, just no sugar hydrogens.
      case _ => Array[Atom]()
    }
    val threePrimeTerminalHydrogens = addHydrogenForNucleicAcidThreePrimeTerminal(residue)
    fivePrimeTerminalHydrogens ++ hydrogens ++ threePrimeTerminalHydrogens
  }

  /**
   * The three lookups run for every residue, but their values are only read inside the 5' terminal
   * branch that builds H5T.
   */
  def addHydrogenForNucleicAcidFivePrimeTerminal(residue: NucleicAcid): Array[Atom] = {
    val c4 = residue.atoms.find { _.atomName.get == "C4'" }
    val c5 = residue.atoms.find { _.atomName.get == "C5'" }
    val o5 = residue.atoms.find { _.atomName.get == "O5'" }

    residue match {
      // A 5' terminal residue receives H5T only when it has no OP3 atom; if OP3 is present the
      // terminal oxygen is taken as already capped and nothing is added.
      case _: FivePrimeTerminal => {
        // Unlike other lookups this one uses getOrElse, so an atom without a name is treated as
        // not being OP3 instead of throwing.
        residue.atoms.find { atom => atom.atomName.getOrElse("") == "OP3" } match {
          case Some(atom) => Array[Atom]()
          case None => {
            // H5T is placed on O5' with C5' and C4' as references and 180.0, so O5', C5' and C4'
            // must all exist here or get throws.
            val h5t = createNewAtom("H5T", 0, o5.get, 1.0, c5.get, 109.5, c4.get, 180.0, 0)
            Array(h5t)
          }
        }
      }
      // Residues that are not 5' terminal get no extra hydrogen.
      case _ => Array[Atom]()
    }

  }

  /**
   * The three atoms are checked before the terminal test, so even an inner residue missing C3',
   * C4' or O3' prints the 3' error message, though it returns an empty array either way.
   */
  def addHydrogenForNucleicAcidThreePrimeTerminal(residue: NucleicAcid): Array[Atom] = {
    val c3 = residue.atoms.find { _.atomName.get == "C3'" }
    val c4 = residue.atoms.find { _.atomName.get == "C4'" }
    val o3 = residue.atoms.find { _.atomName.get == "O3'" }

    c3 match {
      case None => {
        println("[Error] 3' terminal:")
        Array[Atom]()
      }
      case _ => {
        c4 match {
          case None => {
            println("[Error] 3' terminal:")
            Array[Atom]()
          }
          case _ => {
            o3 match {
              case None => {
                println("[Error] 3' terminal:")
                Array[Atom]()
              }
              case _ => {
                // Only after all three atoms are found is the residue tested for
                // ThreePrimeTerminal; H3T is built from O3', C3', C4' in the same pattern as H5T.
                if (residue.isInstanceOf[ThreePrimeTerminal]) {
                  val h3t = createNewAtom("H3T", 0, o3.get, 1.0, c3.get, 109.5, c4.get, 180.0, 0)
                  Array(h3t)
                } else {
                  Array[Atom]()
                }
              }
            }
          }
        }
      }
    }

  }

  /**
   * All ten purine ring and amino atoms must be present; if any is missing the method prints a
   * bare error and returns an empty array rather than a partial set.
   */
  def addHydrogenForDA(da: DA): Array[Atom] = {

    val n9 = da.atoms.find { _.atomName.get == "N9" }
    val c8 = da.atoms.find { _.atomName.get == "C8" }
    val n7 = da.atoms.find { _.atomName.get == "N7" }
    val c5 = da.atoms.find { _.atomName.get == "C5" }
    val c6 = da.atoms.find { _.atomName.get == "C6" }
    val n6 = da.atoms.find { _.atomName.get == "N6" }

    val n1 = da.atoms.find { _.atomName.get == "N1" }
    val c2 = da.atoms.find { _.atomName.get == "C2" }
    val n3 = da.atoms.find { _.atomName.get == "N3" }
    val c4 = da.atoms.find { _.atomName.get == "C4" }

    if (n9 == None || c8 == None || n7 == None || c5 == None || c6 == None || n6 == None || n1 == None || c2 == None || n3 == None || c4 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      // H8 on C8 uses N7 then C5 with 180.0, and H2 on C2 uses N3 then C4 with 180.0, so each
      // hydrogen is built against two ring neighbours.
      val h8 = createNewAtom("H8", 1145, c8.get, 1.08, n7.get, 123.1, c5.get, 180.0, 0)
      // H61 and H62 share N6, C6 and C5 and differ only in the last value, 180.0 against 0.0,
      // giving the two amino hydrogens opposite placements.
      val h61 = createNewAtom("H61", 1143, n6.get, 1.0, c6.get, 120.0, c5.get, 180.0, 0)
      val h62 = createNewAtom("H62", 1144, n6.get, 1.0, c6.get, 120.0, c5.get, 0.0, 0)
      val h2 = createNewAtom("H2", 1141, c2.get, 1.08, n3.get, 115.4, c4.get, 180.0, 0)
      Array(h8, h61, h62, h2)
    }

  }

  /**
   * Needs all nine base atoms, including O2 and O4, which no hydrogen here uses; missing any of
   * them prints an error and yields no thymine hydrogens.
   */
  def addHydrogenForDT(dt: DT): Array[Atom] = {

    val n1 = dt.atoms.find { _.atomName.get == "N1" }
    val c2 = dt.atoms.find { _.atomName.get == "C2" }
    val o2 = dt.atoms.find { _.atomName.get == "O2" }
    val n3 = dt.atoms.find { _.atomName.get == "N3" }
    val c4 = dt.atoms.find { _.atomName.get == "C4" }
    val o4 = dt.atoms.find { _.atomName.get == "O4" }
    val c5 = dt.atoms.find { _.atomName.get == "C5" }
    val c7 = dt.atoms.find { _.atomName.get == "C7" }
    val c6 = dt.atoms.find { _.atomName.get == "C6" }

    if (n1 == None || c2 == None || o2 == None || n3 == None || c4 == None || o4 == None || c5 == None || c7 == None || c6 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      val h3 = createNewAtom("H3", 1225, n3.get, 1.0, c2.get, 116.8, n1.get, 180.0, 0)
      // H71 must be created first: its third reference is the ring atom C4 with 0.0, and H72 and
      // H73 are then placed relative to H71 itself.
      val h71 = createNewAtom("H71", 1228, c7.get, 1.09, c5.get, 109.5, c4.get, 0.0, 0)
      // H72 and H73 take the new H71 atom as the third reference with 109.5 and flags 1 and -1,
      // spreading the three methyl hydrogens around C7.
      val h72 = createNewAtom("H72", 1228, c7.get, 1.09, c5.get, 109.5, h71, 109.5, 1)
      val h73 = createNewAtom("H73", 1228, c7.get, 1.09, c5.get, 109.5, h71, 109.5, -1)
      val h6 = createNewAtom("H6", 1229, c6.get, 1.08, c5.get, 119.4, c4.get, 180.0, 0)
      Array(h3, h71, h72, h73, h6)
    }

  }

  /**
   * Requires eleven atoms, N9 and O6 among them even though no placement reads them; any missing
   * one empties the result.
   */
  def addHydrogenForDG(dg: DG): Array[Atom] = {

    val n9 = dg.atoms.find { _.atomName.get == "N9" }
    val c8 = dg.atoms.find { _.atomName.get == "C8" }
    val n7 = dg.atoms.find { _.atomName.get == "N7" }
    val c5 = dg.atoms.find { _.atomName.get == "C5" }
    val c6 = dg.atoms.find { _.atomName.get == "C6" }
    val o6 = dg.atoms.find { _.atomName.get == "O6" }

    val n1 = dg.atoms.find { _.atomName.get == "N1" }
    val c2 = dg.atoms.find { _.atomName.get == "C2" }
    val n2 = dg.atoms.find { _.atomName.get == "N2" }
    val n3 = dg.atoms.find { _.atomName.get == "N3" }
    val c4 = dg.atoms.find { _.atomName.get == "C4" }

    if (n9 == None || c8 == None || n7 == None || c5 == None || c6 == None || o6 == None || n1 == None || c2 == None || n2 == None || n3 == None || c4 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      val h8 = createNewAtom("H8", 1175, c8.get, 1.08, n7.get, 123.0, c5.get, 180.0, 0)
      val h1 = createNewAtom("H1", 1170, n1.get, 1.0, c6.get, 117.4, c5.get, 180.0, 0)
      // The amino pair on N2 is built against C2 and N1, H21 with 0.0 and H22 with 180.0, the same
      // two-value pattern used for adenine's N6.
      val h21 = createNewAtom("H21", 1172, n2.get, 1.0, c2.get, 120.0, n1.get, 0.0, 0)
      val h22 = createNewAtom("H22", 1173, n2.get, 1.0, c2.get, 120.0, n1.get, 180.0, 0)
      Array(h8, h1, h21, h22)
    }
  }

  /**
   * Cytosine needs eight atoms, O2 included; the all-or-nothing check matches the other base
   * methods.
   */
  def addHydrogenForDC(dc: DC): Array[Atom] = {

    val n1 = dc.atoms.find { _.atomName.get == "N1" }
    val c2 = dc.atoms.find { _.atomName.get == "C2" }
    val o2 = dc.atoms.find { _.atomName.get == "O2" }
    val n3 = dc.atoms.find { _.atomName.get == "N3" }
    val c4 = dc.atoms.find { _.atomName.get == "C4" }
    val n4 = dc.atoms.find { _.atomName.get == "N4" }
    val c5 = dc.atoms.find { _.atomName.get == "C5" }
    val c6 = dc.atoms.find { _.atomName.get == "C6" }

    if (n1 == None || c2 == None || o2 == None || n3 == None || c4 == None || n4 == None || c5 == None || c6 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      // H41 and H42 on N4 use C4 and N3 as references, split by 0.0 versus 180.0.
      val h41 = createNewAtom("H41", 1199, n4.get, 1.0, c4.get, 120.0, n3.get, 0.0, 0)
      val h42 = createNewAtom("H42", 1200, n4.get, 1.0, c4.get, 120.0, n3.get, 180.0, 0)
      val h5 = createNewAtom("H5", 1201, c5.get, 1.08, c4.get, 121.6, n3.get, 180.0, 0)
      val h6 = createNewAtom("H6", 1202, c6.get, 1.08, c5.get, 119.4, c4.get, 180.0, 0)
      Array(h41, h42, h5, h6)
    }

  }

  /**
   * Same atoms, references and values as addHydrogenForDA; only the integer codes passed to
   * createNewAtom differ.
   */
  def addHydrogenForA(a: A): Array[Atom] = {
    val n9 = a.atoms.find { _.atomName.get == "N9" }
    val c8 = a.atoms.find { _.atomName.get == "C8" }
    val n7 = a.atoms.find { _.atomName.get == "N7" }
    val c5 = a.atoms.find { _.atomName.get == "C5" }
    val c6 = a.atoms.find { _.atomName.get == "C6" }
    val n6 = a.atoms.find { _.atomName.get == "N6" }

    val n1 = a.atoms.find { _.atomName.get == "N1" }
    val c2 = a.atoms.find { _.atomName.get == "C2" }
    val n3 = a.atoms.find { _.atomName.get == "N3" }
    val c4 = a.atoms.find { _.atomName.get == "C4" }

    if (n9 == None || c8 == None || n7 == None || c5 == None || c6 == None || n6 == None || n1 == None || c2 == None || n3 == None || c4 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      val h8 = createNewAtom("H8", 1030, c8.get, 1.08, n7.get, 123.1, c5.get, 180.0, 0)
      val h61 = createNewAtom("H61", 1028, n6.get, 1.0, c6.get, 120.0, c5.get, 180.0, 0)
      val h62 = createNewAtom("H62", 1029, n6.get, 1.0, c6.get, 120.0, c5.get, 0.0, 0)
      val h2 = createNewAtom("H2", 1026, c2.get, 1.08, n3.get, 115.4, c4.get, 180.0, 0)
      Array(h8, h61, h62, h2)
    }

  }

  /**
   * Uracil gets three hydrogens, H3, H5 and H6, and lacks the methyl group that DT builds on C7.
   */
  def addHydrogenForU(u: U): Array[Atom] = {
    val n1 = u.atoms.find { _.atomName.get == "N1" }
    val c2 = u.atoms.find { _.atomName.get == "C2" }
    val o2 = u.atoms.find { _.atomName.get == "O2" }
    val n3 = u.atoms.find { _.atomName.get == "N3" }
    val c4 = u.atoms.find { _.atomName.get == "C4" }
    val o4 = u.atoms.find { _.atomName.get == "O4" }
    val c5 = u.atoms.find { _.atomName.get == "C5" }
    val c6 = u.atoms.find { _.atomName.get == "C6" }

    // Eight atoms, O2 and O4 included, must exist before any hydrogen is built.
    if (n1 == None || c2 == None || o2 == None || n3 == None || c4 == None || o4 == None || c5 == None || c6 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      // H3 on N3 uses 120.4 where DT's H3 uses 116.8, and H6 uses 118.6 where DT and C use 119.4.
      val h3 = createNewAtom("H3", 1113, n3.get, 1.0, c2.get, 120.4, n1.get, 180.0, 0)
      val h5 = createNewAtom("H5", 1115, c5.get, 1.08, c4.get, 120.4, n3.get, 180.0, 0)
      val h6 = createNewAtom("H6", 1116, c6.get, 1.08, c5.get, 118.6, c4.get, 180.0, 0)
      Array(h3, h5, h6)
    }

  }

  /**
   * Geometry matches addHydrogenForDG exactly; only the integer codes change for the RNA residue.
   */
  def addHydrogenForG(g: G): Array[Atom] = {
    val n9 = g.atoms.find { _.atomName.get == "N9" }
    val c8 = g.atoms.find { _.atomName.get == "C8" }
    val n7 = g.atoms.find { _.atomName.get == "N7" }
    val c5 = g.atoms.find { _.atomName.get == "C5" }
    val c6 = g.atoms.find { _.atomName.get == "C6" }
    val o6 = g.atoms.find { _.atomName.get == "O6" }

    val n1 = g.atoms.find { _.atomName.get == "N1" }
    val c2 = g.atoms.find { _.atomName.get == "C2" }
    val n2 = g.atoms.find { _.atomName.get == "N2" }
    val n3 = g.atoms.find { _.atomName.get == "N3" }
    val c4 = g.atoms.find { _.atomName.get == "C4" }

    if (n9 == None || c8 == None || n7 == None || c5 == None || c6 == None || o6 == None || n1 == None || c2 == None || n2 == None || n3 == None || c4 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      val h8 = createNewAtom("H8", 1061, c8.get, 1.08, n7.get, 123.0, c5.get, 180.0, 0)
      val h1 = createNewAtom("H1", 1056, n1.get, 1.0, c6.get, 117.4, c5.get, 180.0, 0)
      val h21 = createNewAtom("H21", 1058, n2.get, 1.0, c2.get, 120.0, n1.get, 0.0, 0)
      val h22 = createNewAtom("H22", 1059, n2.get, 1.0, c2.get, 120.0, n1.get, 180.0, 0)
      Array(h8, h1, h21, h22)
    }
  }

  /**
   * Same eight required atoms and the same placements as addHydrogenForDC, differing only in the
   * integer codes.
   */
  def addHydrogenForC(c: C): Array[Atom] = {
    val n1 = c.atoms.find { _.atomName.get == "N1" }
    val c2 = c.atoms.find { _.atomName.get == "C2" }
    val o2 = c.atoms.find { _.atomName.get == "O2" }
    val n3 = c.atoms.find { _.atomName.get == "N3" }
    val c4 = c.atoms.find { _.atomName.get == "C4" }
    val n4 = c.atoms.find { _.atomName.get == "N4" }
    val c5 = c.atoms.find { _.atomName.get == "C5" }
    val c6 = c.atoms.find { _.atomName.get == "C6" }

    if (n1 == None || c2 == None || o2 == None || n3 == None || c4 == None || n4 == None || c5 == None || c6 == None) {
      println("[Error]")
      Array[Atom]()
    } else {
      // H5 on C5 and H6 on C6 each take two ring neighbours with 180.0, while the N4 amino pair is
      // split by 0.0 versus 180.0.
      val h41 = createNewAtom("H41", 1086, n4.get, 1.0, c4.get, 120.0, n3.get, 0.0, 0)
      val h42 = createNewAtom("H42", 1087, n4.get, 1.0, c4.get, 120.0, n3.get, 180.0, 0)
      val h5 = createNewAtom("H5", 1088, c5.get, 1.08, c4.get, 121.6, n3.get, 180.0, 0)
      val h6 = createNewAtom("H6", 1089, c6.get, 1.08, c5.get, 119.4, c4.get, 180.0, 0)
      Array(h41, h42, h5, h6)
    }

  }

}
