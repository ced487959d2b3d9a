/*
 * Reads a line-based control file whose "ref", "mob", "atoms", "residues" and "out" lines set the
 * two PDB paths, the per-structure atom and residue selections and an output path, all held in the
 * mutable fields below. readInputFile is the entry point: it sends each line through parseLine,
 * which fills the fields, then loads both PDB files with PDBReader_forRMSD and keeps clones of the
 * atoms that pass both residueFiltration and atomFiltration. Structure type 0 always means
 * reference and 1 means mobile. A later control line of the same keyword replaces what an earlier
 * one set.
 */
package raltanix.tinker.converter.pdb.reader

import raltanix.tinker.visual.reader.PDBReader_forRMSD

import java.io.{FileInputStream, BufferedInputStream, InputStreamReader, BufferedReader, File}
import scala.util.matching.Regex
import raltanix.tinker.visual.storage.AtomInfo

trait InputFileReader {
  /**
   * Both PDB files stay null until parseLine meets a "ref" or "mob" line.
   */
  var referencePDBFile: File = null
  var mobilePDBFile: File = null
  /**
   * reference and mobile hold clones of the filtered atoms, while the AllAtoms arrays hold the
   * reader's unfiltered result.
   */
  var reference: Array[AtomInfo] = Array[AtomInfo]()
  var referenceAllAtoms = Array[AtomInfo]()
  var mobile: Array[AtomInfo] = Array[AtomInfo]()
  var mobileAllAtoms = Array[AtomInfo]()
  /**
   * Each pair is (chain, residue number as text), and an empty chain acts as a wildcard in
   * residueFiltration.
   */
  var referenceResidues = Array[Tuple2[String, String]]()
  /**
   * An empty array, or "*" as the first entry, lets every atom name through.
   */
  var referenceAtoms = Array[String]()
  var mobileResidues = Array[Tuple2[String, String]]()
  var mobileAtoms = Array[String]()
  var outputFile: File = null

  /**
   * Filtration of Atom
   *  atom: AtomInfo class
   *  structureType: Int
   *  if structureType equals 0 then referenceAtoms are used and
   *  if structureType equals 1 then mobileAtoms are used
   */
  def atomFiltration(atom: AtomInfo, structureType: Int): Boolean = {
    // A structureType other than 0 or 1 throws a MatchError.
    val atomNames =
      structureType match {
        case 0 => referenceAtoms
        case 1 => mobileAtoms
      }
    if (atomNames.length == 0 || atomNames(0) == "*") {
      true
    } else {
      // Spaces are stripped from the PDB atom name, so " CA " matches a selection entry "CA".
      val atomName: String = atom.getAtomName.replace(" ", "")
      atomNames.find(p => p == atomName).isDefined
    }
  }

  /**
   * An atom passes only if a residue entry has its sequence number, so with no residues selection
   * no atom passes. Every entry with that number is checked, and an empty chain matches
   * any chain. With (A,10) and (B,10) listed, atoms of residue 10 in both chains pass.
   */
  def residueFiltration(atom: AtomInfo, structureType: Int): Boolean = {
    val residues =
      structureType match {
        case 0 => referenceResidues
        case 1 => mobileResidues
      }
    if (residues.length == 0) {
      false
    } else {
      // The match is on text, so the selection's residue strings must equal the sequence ID's
      // toString form.
      val residue: String = atom.getSequenceID.toString
      val chain: String = atom.getChainID
      residues.exists(p => p._2 == residue && (p._1 == chain || p._1 == ""))
    }

  }

  /**
   * The control file must contain ref and mob lines, because both PDB files are read
   * unconditionally after parsing.
   */
  def readInputFile(inputFile: String): Boolean = {
    val fis: FileInputStream = new FileInputStream(inputFile)
    val bis: BufferedInputStream = new BufferedInputStream(fis)
    val isr: InputStreamReader = new InputStreamReader(bis)
    val br: BufferedReader = new BufferedReader(isr)
    val buffer: java.lang.StringBuffer = new java.lang.StringBuffer()
    var line: String = br.readLine()
    while (line != null) {
      buffer.append(line)
      buffer.append("\n")
      line = br.readLine()
    }
    br.close()
    val lineArray = buffer.toString().split("\n")
    lineArray.foreach(line => parseLine(line))
    val pdbReader = new PDBReader_forRMSD()
    val atomList1 = pdbReader.startReading(referencePDBFile.getAbsolutePath)
    val atomList2 = pdbReader.startReading(mobilePDBFile.getAbsolutePath)
    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2
    println("Refenrece structure contains " + atomList1.length.toString + " Atoms")
    println("Mobile structure contains " + atomList2.length.toString + " Atoms")
    // Returns false only when either PDB file yields no atoms; a count mismatch after filtering is
    // printed but still returns true.
    if (atomList1.length != 0 && atomList2.length != 0) {
      // The residue filter runs first, so without a residues line both filtered arrays come out
      // empty.
      var referenceTemp = atomList1
        .withFilter(residueFiltration(_, 0))
        .withFilter(atomFiltration(_, 0))
        .map(a => a)
      reference = referenceTemp.map(_.clone)
      var mobileTemp = atomList2
        .withFilter(residueFiltration(_, 1))
        .withFilter(atomFiltration(_, 1))
        .map(a => a)
      mobile = mobileTemp.map(_.clone)
      println("--------------------------")
      println("Refenrece structure is filtered to " + reference.length.toString + " Atoms")
      println("Mobile structure is filtered to " + mobile.length.toString + " Atoms")
      if (reference.length != mobile.length) {
        println("//////////////////////////////////////////////////////////////")
        println("[Error]Different number of points for reference and mobile!!")
        println("Please check if your pdb file is well formatted or not.")
      }
      br.close()
      true
    } else {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      false
    }
  }

  def parseLine(line: String): Unit = {
    // Each keyword needs at least one space after it; the rest of the line, trailing spaces
    // included, is captured. Keywords are case-sensitive, and lines that match none are ignored.
    val referencePattern: Regex = """^ref[ ]{1,}(.*)$""".r
    val mobilePattern: Regex = """^mob[ ]{1,}(.*)$""".r
    val atomsPattern: Regex = """^atoms[ ]{1,}(.*)$""".r
    val residuesPattern: Regex = """^residues[ ]{1,}(.*)$""".r
    val outputPattern: Regex = """^out[ ]{1,}(.*)""".r
    line match {
      case referencePattern(fileName) =>
        referencePDBFile = new File(fileName)
      case mobilePattern(fileName) =>
        mobilePDBFile = new File(fileName)
      case atomsPattern(line) =>
        parseAtomsSelectionLine(line)
      case residuesPattern(line) =>
        parseResiduesSelectionLine(line)
      case outputPattern(fileName) =>
        outputFile = new File(fileName)
      case _ =>
    }
  }

  def parseAtomsSelectionLine(line: String): Unit = {
    // "CA,CB:CA" gives the reference CA and CB and the mobile CA. Text after a second colon is
    // ignored, and a line without a colon applies to both structures.
    if (line.indexOf(":") > -1) {
      val atomSelections = line.split(":", -1)
      val referenceAtomSelection = atomSelections(0)
      val mobileAtomSelection = atomSelections(1)
      interpretAtomSelection(referenceAtomSelection, 0)
      interpretAtomSelection(mobileAtomSelection, 1)
    } else {
      val atomSelection = line
      interpretAtomSelection(atomSelection, 0)
      interpretAtomSelection(atomSelection, 1)
    }
  }

  def parseResiduesSelectionLine(line: String): Unit = {
    if (line.indexOf(":") > -1) {
      // Splitting with limit -1 keeps an empty part after a trailing colon, so index 1 always
      // exists.
      val residueSelections = line.split(":", -1)
      val referenceResidueSelection = residueSelections(0)
      val mobileResidueSelection = residueSelections(1)
      interpretResidueSelection(referenceResidueSelection, 0)
      interpretResidueSelection(mobileResidueSelection, 1)
    } else {
      val residueSelection = line
      interpretResidueSelection(residueSelection, 0)
      interpretResidueSelection(residueSelection, 1)
    }
  }
  /**
   * Each call replaces the whole selection for its structure rather than adding to it.
   */
  def interpretAtomSelection(atomSelection: String, structureType: Int): Unit = {
    structureType match {
      case 0 =>
        // Only entries that are exactly one space are dropped; other entries are trimmed.
        referenceAtoms = atomSelection.split(",").filter(p => p != " ").map(_.trim)
        println("---[Atom selection for reference]-------")
        println(referenceAtoms.mkString(", "))
        println("--------------------------")
      case 1 =>
        mobileAtoms = atomSelection.split(",").filter(p => p != " ").map(_.trim)
        println("---[Atom selection for mobile]-------")
        println(mobileAtoms.mkString(", "))
        println("--------------------------")
    }
  }

  def interpretResidueSelection(residueSelection: String, structureType: Int): Unit = {
    structureType match {
      case 0 => {
        // Each comma entry is trimmed and expanded, so "A.5-7, 12" becomes (A,5), (A,6), (A,7) and
        // ("",12), printed as "A.5, A.6, A.7, .12".
        referenceResidues = residueSelection.split(",").withFilter(p => p != " ").flatMap(x => handleResidueRangeSelection(x.trim))
        println("---[Residue selection for reference]-------")
        println(referenceResidues.map(p => p._1 + "." + p._2).mkString(", "))
        println("--------------------------")
      }
      case 1 => {
        mobileResidues = residueSelection.split(",").withFilter(p => p != " ").flatMap(x => handleResidueRangeSelection(x.trim))
        println("---[Residue selection for mobile]-------")
        println(mobileResidues.map(p => p._1 + "." + p._2).mkString(", "))
        println("--------------------------")
      }
    }
  }

  /**
   * Patterns are tried in order, and a chain must be one uppercase letter. "B.3-5" gives (B,3),
   * (B,4), (B,5), and a reversed range such as "9-7" gives nothing. Range bounds pass through
   * toInt, so "007-8" yields "7" and "8", while "A.007" keeps "007".
   */
  def handleResidueRangeSelection(residueSelection: String): Array[(String, String)] = {
    val pattern = """([0-9]+)-([0-9]+)""".r
    val pattern2 = """([A-Z])[.]([0-9]+)-([0-9]+)""".r
    val pattern3 = """([A-Z])[.]([0-9]+)""".r
    residueSelection match {
      case pattern3(chain,residue) =>
        Array((chain, residue))
      case pattern2(chain, from, to) =>
        Array.range(from.toInt, to.toInt + 1).map(x => (chain, x.toString))
      case pattern(from, to) =>
        Array.range(from.toInt, to.toInt + 1).map(x => ("", x.toString))
      // Any other text becomes one entry with an empty chain and the raw text as the residue
      // number.
      case _ =>
        Array(("", residueSelection))
    }
  }

}
