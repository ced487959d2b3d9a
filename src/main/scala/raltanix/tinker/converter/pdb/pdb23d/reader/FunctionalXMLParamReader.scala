package raltanix.tinker.converter.pdb.pdb23d.reader

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import scala.xml._
import raltanix.tinker.converter.pdb.pdb23d.types.param._
import raltanix.tinker.converter.pdb.pdb23d.types.terminal._

class FunctionalXMLParamReader {

  /**
   * Residue name mapped to its atom parameters.
   */
  type ResidueMap = Map[String, Array[AtomParameter]]

  /**
   * These names double as XML file names under xml/.
   */
  val aminoAcidTypes   = Array("ALA", "ARG", "ASN", "ASP", "CYS", "CYX", "GLN", "GLU", "GLY", "HID", "HIE", "HIS", "ILE", "LEU", "LYS", "MET", "PHE", "PRO", "SER", "THR", "TRP", "TYR", "VAL")
  val nucleicAcidTypes = Array("A", "U", "G", "C", "DA", "DT", "DG", "DC")
  val hetatmTypes      = Array("Mg", "Li", "Na", "K", "Zn", "Cl", "Mn", "TIP3P")

  private var aaMasterBranch, aaNterminalBranch, aaCterminalBranch: Branch = _
  private var naMasterBranch, na3PrimeTerminalBranch, na5PrimeTerminalBranch: Branch = _
  private var restrictedNa5PrimeTerminalBranch, restrictedNa3PrimeTerminalBranch: Branch = _
  private var hetatmMasterBranch: Branch = _

  val getValuesFrom = (atom: Node) => {

    var sigma: Double = -111111
    var charge: Double = -111111
    var epsilon: Double = -111111
    val atomName = atom.attribute("name").map(_.toString)

    for (elem <- atom.child) {
      elem.label match {
        case "Epsilon" => epsilon = elem.text.toDouble
        case "Sigma"   => sigma = elem.text.toDouble
        case "Charge"  => charge = elem.text.toDouble
        case _         => Unit
      }
    }

    val newParam = AtomParameter(None, atomName, None, None, epsilon, sigma, charge)
    // Always Some, so the flatten in readXML never drops an atom.
    Option(newParam)
  }

  val xml2Parameter = (elem: Node) => getValuesFrom(elem)

  /**
   * Create and return a BufferedReader for data file
   * @param inputFile String
   * @return BufferedReader
   */
  def createReaderFor(inputFile: String): BufferedReader = {
    // The caller must close the returned reader, which closes the whole stream chain; text is
    // decoded with the platform default charset.
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    br
  }

  /**
   * Start reading the given data
   * @return Boolean
   */
  def startReading(): Boolean = {
    // Each terminal branch is cloned from its master, so the masters must be built first.
    aaMasterBranch = createMasterBranch("AminoAcid")

    val aaCterminalBranch_Prototype = aaMasterBranch.clone("Cterminal")
    aaCterminalBranch = addDiffTo(aaCterminalBranch_Prototype)

    val aaNterminalBranch_Prototype = aaMasterBranch.clone("Nterminal")
    aaNterminalBranch = addDiffTo(aaNterminalBranch_Prototype)

    naMasterBranch = createMasterBranch("NucleicAcid")

    val na3PrimeTerminalBranch_Prototype = naMasterBranch.clone("3'terminal")
    na3PrimeTerminalBranch = addDiffTo(na3PrimeTerminalBranch_Prototype)

    val restrictedNa3PrimeTerminalBranch_Prototype = naMasterBranch.clone("3'terminal_Restricted")
    restrictedNa3PrimeTerminalBranch = addDiffTo(restrictedNa3PrimeTerminalBranch_Prototype)

    val na5PrimeTerminalBranch_Prototype = naMasterBranch.clone("5'terminal")
    na5PrimeTerminalBranch = addDiffTo(na5PrimeTerminalBranch_Prototype)

    val restrictedNa5PrimeTerminalBranch_Prototype = naMasterBranch.clone("5'terminal_Restricted")
    restrictedNa5PrimeTerminalBranch = addDiffTo(restrictedNa5PrimeTerminalBranch_Prototype)

    hetatmMasterBranch = createMasterBranch("HETATM")
    true
  }

  /**
   * Create and return the all residues belong to same category (Amino acid, Nucleic acid or HETATM)
   * @param typeName String
   * @return Branch
   */
  def createMasterBranch(typeName: String): Branch = {
    val branch = typeName match {
      case "AminoAcid"   => createMasterBranchForAminoAcid()
      case "NucleicAcid" => createMasterBranchForNucleicAcid()
      case "HETATM"      => createMasterBranchForHETATM()
      // An unrecognised type name returns null.
      case _             => null.asInstanceOf[Branch]
    }
    branch
  }

  def createMasterBranchForAminoAcid(): Branch = {
    new Branch(aminoAcidTypes.map(x => (x -> readXML(x))).toMap)
  }

  def createMasterBranchForNucleicAcid(): Branch = {
    new Branch(nucleicAcidTypes.map(x => (x -> readXML2(x))).toMap)
  }

  def createMasterBranchForHETATM(): Branch = {
    new Branch(hetatmTypes.map(x => (x -> readXML2(x))).toMap)
  }

  /**
   * load given XML file and create AtomParameter instance for each atom
   * @param fileName String
   * @return  Array[ AtomParameter]
   */
  def readXML(fileName: String)  = {
    // The path is relative to the working directory, e.g. "ALA" loads xml/ALA.xml; a missing or
    // malformed file throws.
    val root = XML.loadFile(new File("xml/" + fileName + ".xml"))
    // Only direct children labelled "Atom" are read; nested elements are ignored.
    val newParamArray: Array[AtomParameter] = root.child.withFilter(_.label == "Atom").map(xml2Parameter).flatten.toArray
    newParamArray
  }

  /**
   * This is a special function for Nucleic Acid and HETATMs.
   * @param fileName String
   * @return Array[AtomParameter]
   */
  def readXML2(fileName: String)  = {

    val RnaPattern = "(A|U|G|C)_(5prime|3prime)".r
    val DnaPattern = "(DA|DT|DG|DC)_(5prime|3prime)".r

    val RestrictedRnaPattern = "(A|U|G|C)_(5prime_Restricted|3prime_Restricted)".r
    val RestrictedDnaPattern = "(DA|DT|DG|DC)_(5prime_Restricted|3prime_Restricted)".r

    val baseFileName = fileName.replace("_5prime", "").replace("_3prime", "")

    fileName match {
      // Every RNA base shares one terminal file, e.g. "G_3prime" reads xml/R_3prime.xml. Regex
      // patterns match the whole string, so "_Restricted" names skip these first two cases.
      case RnaPattern(aB, term)           => readXML("R_" + term)
      case DnaPattern(aB, term)           => readXML("D_" + term)
      case RestrictedRnaPattern(aB, term) => {
        readXML("R_" + term)
      }
      case RestrictedDnaPattern(aB, term) => readXML("D_" + term)
      // The shared backbone atoms from R.xml come first, followed by the base's own atoms; names
      // appearing in both files are kept twice.
      case "A" | "U" | "G" | "C" => readXML("R") ++ readXML(baseFileName)
      case "DA" | "DT" | "DG" | "DC" => (readXML("D") ++ readXML(baseFileName))
      case "Mg" | "Na" | "Cl" | "TIP3P" => readXML(fileName)
      // Any other name yields an empty atom array instead of failing.
      case _ => Array[AtomParameter]()
    }
  }

  /**
   * This function perform differences operation of given residues from prototype branch
   * @param prototype Prototype Branch contain all residues belong to one category (Amino Acid, Nucleic Acid etc)
   * @return Branch
   */
  def addDiffTo(prototype: Branch): Branch = {
    val diffResidues: ResidueMap = prototype match {
      case c: CTerminal => aminoAcidTypes.map(x => (x -> readXML(x + "_C"))).toMap
      case n: NTerminal => aminoAcidTypes.map(x => (x -> readXML(x + "_N"))).toMap
      case n: ThreePrimeTerminal => nucleicAcidTypes.map(x => (x -> readXML2(x + "_3prime"))).toMap

      case n: FivePrimeTerminal => {
        prototype match {
          // The restricted 5' variant is tested inside the 5' case, so it must come before the
          // default branch.
          case r: RestrictedFivePrimeTerminal => nucleicAcidTypes.map(x => (x -> readXML2(x + "_5prime_Restricted"))).toMap
          case _                              => nucleicAcidTypes.map(x => (x -> readXML2(x + "_5prime"))).toMap
        }
      }

      // Any other branch type gets an empty diff, so applyDifference returns an empty Branch.
      case _ => Map()
    }
    applyDifference(prototype, diffResidues)
  }

  /**
   * Add differences for every residue inside prototype branch
   * @param prototype Prototype Branch contain all Residues belong to one category (Amino Acid, Nucleic Acid etc)
   * @param diffResidues ResidueMap
   * @return Branch
   */
  def applyDifference(prototype: Branch, diffResidues: ResidueMap): Branch = {

    //create a deepCopy to prevent original data from been spoil
    var residues = prototype.residues.map(x => x._1 -> x._2.map(p => p.clone))

    var newResidues: ResidueMap = Map()
    for (cRes <- diffResidues) {
      // Only residues present in both the diff map and the prototype reach the new Branch;
      // prototype residues missing from the diff map are left out.
      residues.find(_._1 == cRes._1) match {
        case Some(x) => {
          val optimalParameter = getOptimalParameter(x._2, cRes._2)
          newResidues += cRes._1 -> optimalParameter
        }
        case None => Unit
      }
    }
    new Branch(newResidues)
  }

  /**
   * Difference in atoms between residues can be categories in Three Segment:
   *      1. Atoms only belong to master residue that should not be touch
   *      2. Atoms only belong to diff residue that should be added to master residue
   *      3. Atoms that belong both to master and diff residue that should be updated using diff residue
   * @param masterData Array[AtomParameter]
   * @param diffData Array[AtomParameter]
   * @return Array[AtomParameter]
   */
  def getOptimalParameter(masterData: Array[AtomParameter], diffData: Array[AtomParameter]): Array[AtomParameter] = {

    //Atoms only belong to master residue that should not be touch
    val remainPart = masterData.filterNot(isSameAtomName(_, diffData))

    //Atoms only belong to diff residue that should be added to master residue
    val addedPart = diffData.filterNot(isSameAtomName(_, masterData))

    //Atoms that belong both to master and diff residue that should be updated using diff residue
    val updatedPart = diffData.filter(isSameAtomName(_, masterData))

    // The result lists untouched master atoms first, then diff-updated atoms, then new atoms, so
    // master order is not kept. Master [N, CA, C] with diff [CA, OXT] gives [N, C, CA(diff
    // values), OXT].
    val newParameterArray = remainPart ++ updatedPart ++ addedPart
    newParameterArray
  }

  def isSameAtomName(x: AtomParameter, checkData: Array[AtomParameter]): Boolean = {
    // Atoms match on the Option name, so two atoms without a "name" attribute (None) count as the
    // same atom.
    val foundData = checkData.find { prm => prm.atomName == x.atomName }
    foundData match {
      case None    => false
      case _       => true
    }
  }

  //Getters
  def getAminoAcidMasterBranch(): Branch = aaMasterBranch
  def getAminoAcidCTerminalBranch(): Branch = aaCterminalBranch
  def getAminoAcidNTerminalBranch(): Branch = aaNterminalBranch

  def getNucleicAcidMasterBranch(): Branch = naMasterBranch
  def getNucleicAcid3PrimeTerminalBranch(): Branch = na3PrimeTerminalBranch
  def getNucleicAcid5PrimeTerminalBranch(): Branch = na5PrimeTerminalBranch
  def getRestrictedNucleicAcid5PrimeTerminalBranch(): Branch = restrictedNa5PrimeTerminalBranch

  def getHETATMMasterBranch(): Branch = hetatmMasterBranch
}
