/*
 * Reads a control file and records psf and dcd file locations, an output prefix, and distance,
 * angle and torsion atom selections, then returns the two file options with the selections. read
 * buffers every line before handing each to parseLine, which updates fields inherited from the
 * base reader.
 */
package raltanix.namd.analysis.reader

import raltanix.amber.analysis.reader.InputFileReader_Base

import java.io.File

class InputFileReader extends InputFileReader_Base {

  private var psfFile: Option[File] = None
  private var dcdFile: Option[File] = None

  def read(file: File) = {
    val br = createReaderFor(file)
    var isEnded = false
    var line: String = null;
    val buffer = new StringBuffer
    // The assignment runs inside the condition so the loop stops at the first null from readLine.
    while ({ line = br.readLine; line != null }) {
      buffer.append(line)
      buffer.append("\n")
    }
    br.close()
    val lineArray = buffer.toString().split("\n")
    for (i <- 0 until lineArray.length) parseLine(lineArray(i))
    (psfFile, dcdFile, atomSelections)
  }
  
  override def parseLine(line: String): Unit = {
    val psfPattern = """^psf[ ]{1,}(.*)$""".r
    val dcdPattern = """^dcd[ ]{1,}(.*)$""".r
    val prefixPattern = """^prefix[ ]{1,}(.*)$""".r
    // Greedy groups split at the last hyphen, so "distance 1@CA-2@CB" gives "1@CA" and "2@CB".
    val distancePattern = """^distance[ ]{1,}(.*)-(.*)$""".r
    val anglePattern = """^angle[ ]{1,}(.*)-(.*)-(.*)$""".r
    
    val torsionalAnglePattern = """^torsion[ ]{1,}(.*)-(.*)-(.*)-(.*)$""".r
    line match {
      case psfPattern(fileName) => psfFile = getFileInOption(fileName)
      case dcdPattern(fileName) => dcdFile = getFileInOption(fileName)
      case prefixPattern(p)     => prefix = p
      case distancePattern(a1,a2) => {
        atomSelections = atomSelections:+ parseAtomSelection(a1, a2);  
        distanceNumber = distanceNumber + 1
      }
      case anglePattern(a1,a2,a3) => {
        atomSelections = atomSelections:+ parseAtomSelection(a1, a2, a3);
        angleNumber = angleNumber +1 
      }
      case torsionalAnglePattern(a1,a2,a3,a4) => {
        atomSelections = atomSelections:+ parseAtomSelection(a1, a2, a3, a4);
        torsionNumber = torsionNumber + 1
      }
      // Lines with no recognised keyword are ignored.
      case _       => ()
    }
  }
  
  override def parseAtomSelection(selection: String): (Int, String) = {
    // The extractor must match the whole string, so "12@CA" yields (12, "CA"), and anything else
    // returns null.
    val pattern = """([0-9]{1,10})@(.*)""".r
    selection match {
      case pattern(resNumber, atomName) => {(resNumber.toInt, atomName)}
      case _                       => null
    }
  }
}
