/*
 * Turns a text file of atom, vdw and charge records into an array of AtomParameter. startReading
 * loads every line, keeps the records of each kind, passes the first radiustype line to
 * setSigmaCoefficient and parses each record into a tuple. integrateInfo joins each atom tuple to
 * a vdw tuple and a charge tuple. The atom name, residue name and terminal come from the quoted
 * description, through getAtomAndResidueName, getResidueInfoFrom and getResidueTypeFor.
 */
package raltanix.tinker.converter.pdb.pdb23d.reader

import java.io._

import scala.util.matching.Regex
import raltanix.tinker.converter.pdb.pdb23d.types.param.AtomParameter

class FunctionalParamReaderForAmber99SB extends FunctionalParamReader {

  override def startReading(inputFile: String): Array[AtomParameter] = {

    // Each pattern matches anywhere in a line, not only at its start, and its trailing spaces are
    // part of the match.
    val atomPattern: Regex = "atom  ".r
    val vdwPattern: Regex = "vdw  ".r
    val chargePattern: Regex = "charge  ".r
    val radiusTypePattern: Regex = "radiustype ".r
    val fis: FileInputStream = new FileInputStream(inputFile)
    val bis: BufferedInputStream = new BufferedInputStream(fis)
    val isr: InputStreamReader = new InputStreamReader(bis)
    val br: BufferedReader = new BufferedReader(isr)
    var lineList: Array[String] = Array.empty
    val lineUnit: Int = 500
    var buffer: String = ""
    var strBuffer: StringBuffer = new StringBuffer()
    buffer = br.readLine()
    while (buffer != null) {
      strBuffer.append(buffer)
      strBuffer.append("\n")
      // move the buffered lines into lineList once the buffer exceeds lineUnit characters
      if (strBuffer.length() > lineUnit) {
        // Splitting on newline turns the buffered text back into lines; a blank line becomes an
        // empty string that no pattern matches.
        lineList ++= strBuffer.toString.split("\n")
        strBuffer = new StringBuffer()
      }
      buffer = br.readLine()
    } // while
    br.close()
    // Lines still in the buffer after the last flush are added here; without this step the end of
    // the file would be lost.
    if (strBuffer.length() > 0) {
      lineList ++= strBuffer.toString().split("\n")
      strBuffer = null
    } // if
    val atomLineList = lineList filter { line => atomPattern.findFirstIn(line).isDefined }
    val vdwLineList = lineList filter { line => vdwPattern.findFirstIn(line).isDefined }
    val chargeLineList = lineList filter { line => chargePattern.findFirstIn(line).isDefined }
    // Only the first radiustype line is used, and setSigmaCoefficient gets None when there is
    // none.
    val radiusTypeLine = lineList find { line => radiusTypePattern.findFirstIn(line).isDefined }
    setSigmaCoefficient(radiusTypeLine)
    val atomInfoList = atomLineList map { line => getAtomInfo(line) }
    val vdwInfoList = vdwLineList map { line => getVDWInfo(line) }
    val chargeInfoList = chargeLineList map { line => getChargeInfo(line) }
    integrateInfo(atomInfoList, vdwInfoList, chargeInfoList)

  } // startReading

  // atom  1    3    HW      "TIP3P water model oxygen"                     8    15.9994     0
  override def getAtomInfo(line: String): AtomInfo = {

    // Splitting on the double quote gives the text before, inside and after the description. The
    // sample line yields [atom, 1, 3, HW], then TIP3P water model oxygen, then [8, 15.9994, 0], so
    // the tuple is (1, 3, HW, TIP3P water model oxygen, 8, 15.9994, 0).
    val lineArray1 = line.split("\"")
    val lineArray2 = lineArray1(0).split("[ ]{1,20}") filter { p => !p.equals("") }
    val lineArray3 = lineArray1(2).split("[ ]{1,20}") filter { p => !p.equals("") }
    // (index,classIndex,atomType,atomInfo,atomicNumber,mass,valence)
    val newAtomInfo: AtomInfo = (lineArray2(1).toInt,
      lineArray2(2).toInt,
      lineArray2(3),
      lineArray1(1),
      lineArray3(0).toInt,
      lineArray3(1).toDouble,
      lineArray3(2).toInt)
    newAtomInfo
  } // getAtomInfo

  // vdw  1   1.7000     0.1094  0.0
  override def getVDWInfo(line: String): VDWInfo = {

    // The sample gives [vdw, 1, 1.7000, 0.1094, 0.0], so the result is (1, 1.7, 0.1094) and the
    // fifth token is not read; 1.7000e0 parses to the same value as 1.7000.
    val lineArray = line.split("[ ]{1,20}") filter { p => !p.equals("") }
    // (index,radius,epsilon)
    val newVDWInfo: VDWInfo = (lineArray(1).toInt,
      (lineArray(2) + "e0").toDouble,
      (lineArray(3) + "e0").toDouble)
    newVDWInfo

  } // getVDWInfo

  // charge  7   0.1000
  override def getChargeInfo(line: String): ChargeInfo = {

    // The sample splits to [charge, 7, 0.1000], giving (7, 0.1).
    val lineArray = line.split("[ ]{1,20}") filter { p => !p.equals("") }
    // (index,charge)
    val newChargeInfo: ChargeInfo = (lineArray(1).toInt, lineArray(2).toDouble)
    newChargeInfo

  } // getChargeInfo

  override def integrateInfo(atomInfoList: Array[AtomInfo], vdwInfoList: Array[VDWInfo], chargeInfoList: Array[ChargeInfo]): Array[AtomParameter] = {

    var atomParamArray: Array[AtomParameter] = Array.empty
    atomInfoList foreach { atomInfo =>
      // The vdw record is matched on the atom's class index, the second field, and the charge
      // record on its atom index, the first field. find takes the first match, so a repeated index
      // keeps its earliest record.
      val vdwParameter = vdwInfoList find { _._1 == atomInfo._2 }
      val chargeParameter = chargeInfoList find { _._1 == atomInfo._1 }
      val info = getAtomAndResidueName(atomInfo._4)
      val atomName = modifyAtomName(info._1)
      val residueName = info._2
      val terminal = info._3
      // An atom with no vdw record or no charge record is dropped, so the result can be shorter
      // than atomInfoList.
      if (vdwParameter.isDefined && chargeParameter.isDefined) {
        val newAtomParam = createNewAtomParam(atomInfo._3, atomName, residueName, terminal, vdwParameter.get, chargeParameter.get)
        atomParamArray :+= newAtomParam
      } // if
    } // foreach

    atomParamArray

  } // integrateInfo

  def modifyAtomName(name: String): String = {

    name match {
      case "Oxygen"   => "O"
      case "Hydrogen" => "H"
      case _          => name
    }
  } // modifyAtomName

  override def getAtomAndResidueName(exp: String): (String, String, String) = {

    // The whole description must match. Li+ Lithium Ion yields ionName Li+, and the residue name
    // is the text before the +, giving (Li+, Li, ""). Without a +, the first - is used instead.
    val ionPattern = "(.*) (.*) Ion".r
    exp match {
      case ionPattern(ionName, elementSymbol) => {
        val plusIndex = ionName.indexOf("+")
        val signIndex = if (plusIndex != -1) plusIndex else ionName.indexOf("-")
        val ionResName = ionName.substring(0, signIndex)
        (ionName, ionResName, "")
      }
      case _ => {
        // The text after the last space is the atom name. N-Term ALA HA gives atom HA and residue
        // expression N-Term ALA.
        val lastSpaceIndex = exp.lastIndexOf(" ")
        val residueExp = exp.substring(0, lastSpaceIndex)
        val atomExp = exp.substring(lastSpaceIndex).replace(" ", "")
        val atomName = atomExp
        val residueName = getResidueInfoFrom(residueExp)
        val terminal = getTerminalInfoFrom(residueExp)
        (atomName, residueName, terminal)
      }
    }

  } // getAtomAndResidueName

  override def getResidueInfoFrom(exp: String): String = {

    // Each pattern must match the whole expression. C-Term GLY gives GLY. R-3'-Hydroxyl passes
    // Hydroxyl with prefix R-3', which gives R.
    val cTerm = "(C-Term) (.*)".r
    val nTerm = "(N-Term) (.*)".r
    val fpTerm = "([DR]-5')-(.*)".r
    val tpTerm = "([DR]-3')-(.*)".r
    exp match {
      case cTerm(x, res)  => getResidueTypeFor(res)
      case nTerm(x, res)  => getResidueTypeFor(res)
      case fpTerm(x, res) => getResidueTypeFor(res, x)
      case tpTerm(x, res) => getResidueTypeFor(res, x)
      case _              => getResidueTypeFor(exp)
    }

  } // getResidueInfoFrom

  override def getResidueTypeFor(exp: String, exp2: String = ""): String = {

    exp match {
      // Codes and full names map to the same code. DNA keeps its D prefix, RNA reduces to one
      // letter, and an unknown expression is returned unchanged.
      case "GLY" | "Glycine"                              => "GLY"
      case "ALA" | "Alanine"                              => "ALA"
      case "PHE" | "Phenylalanine"                        => "PHE"
      case "LEU" | "Leucine"                              => "LEU"
      case "ILE" | "Isoleucine"                           => "ILE"
      case "VAL" | "Valine"                               => "VAL"
      case "SER" | "Serine"                               => "SER"
      case "MET" | "Methionine"                           => "MET"
      case "CYS" | "Cysteine (-SH)" | "CYS (-SH)"         => "CYS"
      case "CYX" | "Cystine (-SS-)" | "CYS (-SS-)"        => "CYX"
      case "GLU" | "Glutamic Acid"                        => "GLU"
      case "GLN" | "Glutamine"                            => "GLN"
      case "ASN" | "Asparagine"                           => "ASN"
      case "ASP" | "Aspartic Acid"                        => "ASP"
      case "PRO" | "Proline"                              => "PRO"
      case "THR" | "Threonine"                            => "THR"
      case "TYR" | "Tyrosine"                             => "TYR"
      case "TRP" | "Tryptophan"                           => "TRP"
      case "LYS" | "Lysine"                               => "LYS"
      case "ARG" | "Arginine"                             => "ARG"
      case "HIS" | "Histidine (+)" | "HIS (+)"           => "HIS"
      case "HID" | "Histidine (HD)" | "HIS (HD)"         => "HID"
      case "HIE" | "Histidine (HE)" | "HIS (HE)"         => "HIE"
      case "DA" | "D-Adenosine"                           => "DA"
      case "DT" | "D-Thymine"                             => "DT"
      case "DG" | "D-Guanosine"                           => "DG"
      case "DC" | "D-Cytosine"                            => "DC"
      case "RA" | "R-Adenosine"                           => "A"
      case "RU" | "R-Uracil"                              => "U"
      case "RG" | "R-Guanosine"                           => "G"
      case "RC" | "R-Cytosine"                            => "C"
      // Here only exp2 decides. A 5' or 3' prefix gives D or R, and any other prefix, including
      // the default empty one, gives an empty string.
      case "Phosphate" | "Hydroxyl" => exp2 match {
        case "D-5'" | "D-3'" => "D"
        case "R-5'" | "R-3'" => "R"
        case _               => ""
      } // match
      case "D-Phosphodiester" => "D"
      case "R-Phosphodiester" => "R"
      case _                  => exp

    } // match

  } // getResidueTypeFor

} // FunctionalParamReaderForAmber99SB
