/*
 * Turns a keyword-per-line input script into settings for an RMSF run. read2 reads the whole file,
 * and parseLine matches each line against keyword patterns, updating fields declared here or
 * inherited. read2 returns a tuple of those fields. State persists on the instance, so a second
 * read2 call appends to the earlier lists and counts.
 */
package raltanix.amber.analysis.reader

import java.io.File

class InputFileReader_RMSF extends InputFileReader_RMSD {

  type Result2 = (Option[File], Array[File], Option[File], Array[Selections])
  def getRMSFNumber(): Int = this.rmsfNumber

  var mdcrdFiles: Array[File] = Array()

  var rmsfLogFile: Option[File] = None

  var rmsfNumber = 0

  def read2(file: File) : Result2 = {

    val br = createReaderFor(file)

    var line = br.readLine
    val buffer = new StringBuffer

    while (line != null) {
      buffer.append(line); buffer.append("\n"); line = br.readLine
    }

    br.close

    // parse input script
    val lineArray = buffer.toString.split("\n")
    // Lines that match no pattern, including blank ones, are ignored without error.
    lineArray.foreach { parseLine(_) }

    (prmtopFile, mdcrdFiles, rmsfLogFile, atomSelections)
  }

  override def parseLine(line: String): Unit = {

    val prmtopPattern = "^prmtop[ ]{1,}(.*)$".r
    val mdcrdPattern = "^mdcrd[ ]{1,}(.*)$".r
    val prefixPattern = "^prefix[ ]{1,}(.*)$".r
    val distancePattern = "^distance[ ]{1,}(.*)-(.*)$".r
    val anglePattern = "^angle[ ]{1,}(.*)-(.*)-(.*)$".r
    val torsionalAnglePattern = "^torsion[ ]{1,}(.*)-(.*)-(.*)-(.*)$".r
    val rmsfPattern = "^rmsf[ ]{1,}(.*):(.*)$".r
    val rmsfPattern2 = "^rmsf[ ]{1,}(.*)$".r
    val rmsfRefFilePattern = "^rmsfref[ ]{1,}(.*[.]pdb)$".r
    val rmsfLogPattern = "^rmsflog[ ]{1,}(.*)$".r

    line match {

      case rmsfLogPattern(fileName) =>
        rmsfLogFile = getFileInOption(fileName)

      case prmtopPattern(fileName) =>
        prmtopFile = getFileInOption(fileName)

      case mdcrdPattern(fileName) =>
        // Each mdcrd line appends, so trajectory order follows the script.
        mdcrdFiles :+= getFile(fileName)

      case prefixPattern(p) =>
        prefix = p

      case distancePattern(a1, a2) =>
        atomSelections :+= parseAtomSelection(a1, a2)
        distanceNumber += 1

      case anglePattern(a1, a2, a3) =>
        atomSelections :+= parseAtomSelection(a1, a2, a3)
        angleNumber += 1

      case torsionalAnglePattern(a1, a2, a3, a4) =>
        atomSelections :+= parseAtomSelection(a1, a2, a3, a4)
        torsionNumber += 1

      // This case must stay before rmsfPattern2, which also matches "rmsf ref:1-10". Here the
      // greedy first group splits at the last colon, so only "1-10" is parsed and the text before
      // it is dropped.
      case rmsfPattern(_, mob) =>
        atomSelections :+= parseAtomSelectionRMSD(mob)
        // rmsfNumber counts only RMSF entries, which share atomSelections with distances, angles
        // and torsions in script order.
        rmsfNumber += 1

      case rmsfPattern2(mob) =>
        atomSelections :+= parseAtomSelectionRMSD(mob)
        rmsfNumber += 1

      case rmsfRefFilePattern(fileName) =>
        refFile = getFileInOption(fileName)

      case _ => // ignored
    }
  }

  def getFile(fileName: String): File = new File(fileName)

}
