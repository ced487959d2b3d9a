/*
 * Reads a line-based settings file that names a prmtop file, an mdcrd file and residue-based atom
 * selections. read gathers all lines and passes each to parseLine, which fills mutable fields that
 * read returns as a tuple. Selections pair a 0-based residue index with an atom name, where "*"
 * covers the whole residue. State is kept between calls, so repeated reads accumulate selections.
 */
package raltanix.amber.analysis.reader

import java.io._

class InputFileReader_ForVisual extends GenericReader {
  type Selection = (Int, String)
  type Selections = Array[Selection]
  type Result = (Option[File], Option[File], Array[Selections])

  private var prmtopFile: Option[File] = None
  private var mdcrdFile: Option[File] = None
  private var atomSelections = Array[Selections]()

  def read(file: File): Result = {
    val br = createReaderFor(file)
    var isEnded: Boolean = false
    var line: String = null
    val buffer = new StringBuffer()

    while ({ line = br.readLine(); line != null }) {
      buffer.append(line).append("\n")
    }

    br.close()

    val lineArray = buffer.toString.split("\n")
    // Lines are handled in file order, so the last prmtop or mdcrd line wins.
    lineArray.foreach { parseLine }
    (prmtopFile, mdcrdFile, atomSelections)
  }

  def parseLine(line: String) : Unit = {
    val prmtopPattern = "^prmtop[ ]{1,}(.*)$".r
    val mdcrdPattern = "^mdcrd[ ]{1,}(.*)$".r
    val selectionPattern = "^atoms[ ]{1,}(.*)$".r

    line match {
      case prmtopPattern(fileName) => prmtopFile = getFileInOption(fileName)
      case mdcrdPattern(fileName) => mdcrdFile = getFileInOption(fileName)
      // "atoms 12@CA,3-4" appends Array((11,"CA")) and Array((2,"*"), (3,"*")) as two separate
      // entries.
      case selectionPattern(newSelection) => newSelection.split(",").foreach { atomSelections :+= parseAtomSelection(_) }
      case _ =>
    }
  }

  def getFileInOption(fileName: String): Option[File] = {
    // new File never returns null, so this is always Some.
    Option(new File(fileName))
  }

  // Residue numbers in the input are 1-based; "*" stands for all atoms of the residue
  def parseAtomSelection (selection: String): Selections = {
    val pattern = "^([0-9]{1,10})@(.*)$".r
    val pattern2 = "^([0-9]{1,10})$".r
    val rangePattern = "^([0-9]{1,10})-([0-9]{1,10})$".r

    selection match {
      // "12@CA" gives (11,"CA"), and "12@" gives an empty atom name, since the name text is not
      // checked.
      case pattern(resNumber, atomName) => Array((resNumber.toInt - 1, atomName))
      case pattern2(resNumber) => Array((resNumber.toInt - 1, "*"))
      case rangePattern(from, to) => parseRangeSelection(from, to)
      // Input such as "A12" or " 12" falls through to here, and its empty result is still appended
      // by parseLine.
      case _ => Array()
    }
  }

  def parseAtomSelection (selection1: String, selection2: String): Selections = {
    parseAtomSelection(selection1) ++ parseAtomSelection(selection2)
  }

  def parseAtomSelection (selection1: String, selection2: String, selection3: String): Selections = {
    parseAtomSelection(selection1, selection2) ++ parseAtomSelection(selection3)
  }

  def parseRangeSelection (from: String, to: String): Selections = {
    // "3-5" yields (2,"*"), (3,"*"), (4,"*"), and a reversed range yields nothing.
    Array.range(from.toInt - 1, to.toInt).map { x => (x,"*") }
  }
}
