/*
 * Parses a line-oriented input file: read loads it whole, splits it into lines and hands each to
 * parseLine, which matches keyword patterns and stores file paths, the prefix and atom selections
 * in fields. Vector selections go into their own array, while distance, angle, torsion and fit
 * selections share atomSelections, which read returns with the two files. Counters record how many
 * lines of each kind were seen, and read resets none of these fields.
 */
package raltanix.amber.analysis.reader

import java.io.BufferedReader
import java.io.File

class InputFileReader_Vector                                extends InputFileReader_Base {
  var fitNumber = 0
  /**
   * Kept apart from atomSelections, so vector selections are not in the tuple read returns and are
   * reached only through the getter.
   */
  var atomSelectionsForVector:Array[Selections] = Array()
  var vectorNumber = 0

  def getAtomSelectionsForVector() = atomSelectionsForVector
  def getVectorNumber() = vectorNumber

  def read(file: File):Result = {
    val br:BufferedReader = this.createReaderFor(file)
    var line:String = br.readLine()
    val buffer = new StringBuffer()
    while(line != null){
      buffer.append(line)
      buffer.append("\n")
      line = br.readLine()
    }
    br.close()
    // Lines matching no keyword, blank ones included, fall to the empty default case and are
    // ignored.
    buffer.toString().split("\n").foreach(parseLine(_))
    (prmtopFile, mdcrdFile, atomSelections)
  }

  override def parseLine(line:String) = {
    val prmtopPattern            = """^prmtop[ ]{1,}(.*)$""".r
    val mdcrdPattern             = """^mdcrd[ ]{1,}(.*)$""".r
    val prefixPattern            = """^prefix[ ]{1,}(.*)$""".r
    // Groups are greedy, so 'distance 1-2-3' gives a1 = '1-2' and a2 = '3'; angle and torsion
    // split at their last hyphens the same way.
    val distancePattern          = """^distance[ ]{1,}(.*)-(.*)$""".r
    val anglePattern             = """^angle[ ]{1,}(.*)-(.*)-(.*)$""".r
    val torsionalAnglePattern    = """^torsion[ ]{1,}(.*)-(.*)-(.*)-(.*)$""".r
    val vectorPattern            = """^vector[ ]{1,}(.*)$""".r
    val fitPattern               = """^fit[ ]{1,}(.*):(.*)$""".r
    val fitPattern2              = """^fit[ ]{1,}(.*)$""".r
    // The name must end in .pdb; any other fitref line matches no case.
    val fitRefFilePattern        = """^fitref[ ]{1,}(.*[.]pdb)$""".r
    line match{
      case prmtopPattern(fileName)                      => prmtopFile   = getFileInOption(fileName)
      case mdcrdPattern(fileName)                       => mdcrdFile    = getFileInOption(fileName)
      case prefixPattern(p)                             => prefix       = p
      case vectorPattern(a)                             => {
        atomSelectionsForVector :+= parseAtomSelectionRMSD(a)
        vectorNumber += 1
      }
      case distancePattern(a1,a2)                       => {
        atomSelections :+= parseAtomSelection(a1,a2)
        distanceNumber += 1
      }
      case anglePattern(a1,a2,a3)                       => {
        atomSelections :+= parseAtomSelection(a1,a2,a3)
        angleNumber += 1
      }
      case torsionalAnglePattern(a1,a2,a3,a4)           => {
        atomSelections :+= parseAtomSelection(a1,a2,a3,a4)
        torsionNumber += 1
      }
      // only the selection after ':' is used for fitting
      case fitPattern(_,mob)                        => {
        atomSelections :+= parseAtomSelectionRMSD(mob)
        fitNumber += 1
      }
      // Reached only by fit lines without a colon, because fitPattern, tried first, takes every
      // 'fit a:b' line that this broader pattern would otherwise pass on whole.
      case fitPattern2(mob)                         => {
        atomSelections :+= parseAtomSelectionRMSD(mob)
        fitNumber += 1
      }
      case fitRefFilePattern(fileName)                  => refFile      = getFileInOption(fileName)
      case _                                            =>
    }
  }
}
