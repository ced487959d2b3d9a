/*
 * Turns an instruction file into the inputs for an analysis run. read buffers every line, then
 * passes each one to parseLine, which matches it against keyword patterns. A match either sets an
 * inherited field (prmtop, mdcrd, prefix, reference file) or appends an atom selection and bumps a
 * counter. State builds up across calls and is never reset, so reading twice appends to the
 * earlier results.
 */
package raltanix.amber.analysis.reader

import java.io.File

/**
 * Reads an instruction file line by line and collects the files
 * and atom selections it names.
 *
 */
class InputFileReader_RMSD extends InputFileReader_Base {
  // positions in atomSelections of the selections that come from rmsd lines
  var rmsdSelectionIndices: Set[Int] = Set()

  def read(file: File): Result = {
    val br = createReaderFor(file)
    var isEnded = false
    var line = br.readLine
    val buffer = new StringBuffer
    while (!isEnded && line != null) {
      buffer.append(line).append("\n")
      line = br.readLine
    }
    br.close
    // A file with no lines yields one empty string, which falls through to the ignored case.
    val lineArray = buffer.toString().split("\n")
    lineArray.foreach(line => parseLine(line))
    (prmtopFile, mdcrdFile, atomSelections)
  }

  override def parseLine(line: String): Unit = {
    val PrmtopPattern = """^prmtop[ ]{1,}(.*)$""".r
    val MdcrdPattern = """^mdcrd[ ]{1,}(.*)$""".r
    val PrefixPattern = """^prefix[ ]{1,}(.*)$""".r
    // The groups are greedy, so the last hyphen splits the line: "distance A-B-C" gives a1 "A-B"
    // and a2 "C".
    val DistancePattern = """^distance[ ]{1,}(.*)-(.*)$""".r
    val AnglePattern = """^angle[ ]{1,}(.*)-(.*)-(.*)$""".r
    val TorsionalAnglePattern = """^torsion[ ]{1,}(.*)-(.*)-(.*)-(.*)$""".r
    val RmsdPattern = """^rmsd[ ]{1,}(.*):(.*)$""".r
    val RmsdPattern2 = """^rmsd[ ]{1,}(.*)$""".r
    val RmsdRefFilePattern = """^rmsdref[ ]{1,}(.*[.]pdb)$""".r
    line match {
      case PrmtopPattern(fileName)                 => prmtopFile = getFileInOption(fileName)
      case MdcrdPattern(fileName)                  => mdcrdFile = getFileInOption(fileName)
      case PrefixPattern(p)                        => prefix = p
      case DistancePattern(a1, a2)                 => atomSelections = atomSelections :+ parseAtomSelection(a1, a2); distanceNumber += 1
      case AnglePattern(a1, a2, a3)                => atomSelections = atomSelections :+ parseAtomSelection(a1, a2, a3); angleNumber += 1
      case TorsionalAnglePattern(a1, a2, a3, a4)   => atomSelections = atomSelections :+ parseAtomSelection(a1, a2, a3, a4); torsionNumber += 1
      // This case must come before RmsdPattern2, which would also match any rmsd line. The index
      // is recorded before the append, so it equals the new selection's position: after two
      // distances it is 2.
      case RmsdPattern(ref, mob)                   => rmsdSelectionIndices += atomSelections.length; atomSelections = atomSelections :+ parseAtomSelectionRMSD(mob); rmsdNumber += 1;
      case RmsdPattern2(mob)                       => rmsdSelectionIndices += atomSelections.length; atomSelections = atomSelections :+ parseAtomSelectionRMSD(mob); rmsdNumber += 1;
      case RmsdRefFilePattern(fileName)            => refFile = getFileInOption(fileName)
      // Unrecognised lines, including blank ones, are skipped silently.
      case _                                       => ()
    }
  }

}
