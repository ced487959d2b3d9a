/*
 * Reads a line-based settings file that names a restart file, an output restart file and lists of
 * 1-based atom numbers. read loads every line, and parseLine stores each path and appends each
 * parsed selection into instance fields. read then returns those fields as a tuple. The fields are
 * never reset, so a second read on the same instance keeps earlier paths and adds to earlier
 * selections.
 */
package raltanix.amber.analysis.reader

import java.io._

class InputFileReader_ForAtomRemover extends GenericReader {
  type Selection = Int
  type Selections = Array[Selection]
  type Result = (Option[File], Option[File], Array[Selections])

  private var restrtFile: Option[File] = None
  private var outRestrtFile: Option[File] = None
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

    // An empty file yields one empty string here, which matches no pattern.
    val lineArray = buffer.toString.split("\n")
    lineArray.foreach { parseLine }
    (restrtFile, outRestrtFile, atomSelections)
  }

  def parseLine(line: String) : Unit = {
    val restrtPattern = "^restrt[ ]{1,}(.*)$".r
    val outRestrtPattern = "^outRestrt[ ]{1,}(.*)$".r
    val selectionPattern = "^atoms[ ]{1,}(.*)$".r

    line match {
      // A later restrt line overwrites an earlier one, and the captured name keeps any trailing
      // spaces.
      case restrtPattern(fileName) => restrtFile = getFileInOption(fileName)
      case outRestrtPattern(fileName) =>
        println(s"New restart file: $fileName")
        outRestrtFile = getFileInOption(fileName)
      // Each comma piece appends one Selections: "atoms 3,5-7" adds Array(2) and Array(4, 5, 6). A
      // piece like " 5" with a leading space matches nothing and appends an empty array.
      case selectionPattern(newSelection) => newSelection.split(",").foreach { atomSelections :+= parseAtomSelection(_) }
      case _ =>
    }
  }

  def getFileInOption(fileName: String): Option[File] = {
    // new File never returns null, so this is always Some.
    Option(new File(fileName))
  }

  // Atom numbers in the input are 1-based; selections are stored 0-based
  def parseAtomSelection (selection: String): Selections = {
    val pattern = "^([0-9]{1,10})$".r
    val rangePattern = "^([0-9]{1,10})-([0-9]{1,10})$".r

    selection match {
      // "0" gives -1, and digits above Int.MaxValue make toInt throw NumberFormatException.
      case pattern(atomNumber) => Array(atomNumber.toInt - 1)
      case rangePattern(from, to) => parseRangeSelection(from, to)
      case _ => Array()
    }
  }

  def parseAtomSelection (selection1: String, selection2: String): Selections = {
    parseAtomSelection(selection1) ++ parseAtomSelection(selection2)
  }

  def parseAtomSelection (selection1: String, selection2: String, selection3: String): Selections = {
    parseAtomSelection(selection1, selection2) ++ parseAtomSelection(selection3)
  }

  // Inclusive 1-based range turned into 0-based indices
  def parseRangeSelection (from: String, to: String): Selections = {
    // "5-7" becomes range(4, 7), which is 4, 5, 6, while "7-5" gives an empty array.
    Array.range(from.toInt - 1, to.toInt).map { x => x }
  }
}
