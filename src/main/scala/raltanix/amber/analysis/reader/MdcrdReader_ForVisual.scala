package raltanix.amber.analysis.reader

import raltanix.amber.analysis.types.crd.Crd
import java.io.File
import scala.Array.range

/**
 * Mdcrd reader used for preparing data for visualisation.
 * Can handle mdcrd formated file as input.
 * Select and output trajectory data for atoms limited by input selectedAtoms array.
 * If the atomNumber is not specified, then default value is 0.
 */
class MdcrdReader_ForVisual(
    private[this] val atomNumber: Int = 0, 
    private[this] val selectedAtoms:Array[Int]) extends GenericReader {
  private val unitLength = 8
  private val dimension = 3
  /**
   * Assumes 10 values per line plus two extra lines; for atomNumber 100 this gives 300 / 10 + 2 =
   * 32. It is only printed.
   */
  private val readingStep: Int = atomNumber * 3 / 10 + 2
  /**
   * Newlines are not counted, since readForOneStep drops them; for atomNumber 10 one step is 11 *
   * 3 * 8 = 264 characters.
   */
  private val dataLengthPerStep = (atomNumber + 1) * dimension * unitLength // There is an extra line in the file !!
  type Trajectory = Array[Map[Int, Crd]]
  def read(file: File): Trajectory = {
    println("Line number for one step :" + this.readingStep)
    val br = createISReaderFor(file)
    try {
    var isEnded: Boolean = false
    var trajectory: Trajectory = Array.empty
    var beginIndex:Int = 0
    // define a function to read all data for one step
    val readForOneStep = { any: Any =>
      var line: String = null
      val buffer = new StringBuffer()
      var charNumber = 0
      var charBit = 0
      while (charNumber < dataLengthPerStep && charBit != -1) {
        
        charBit = br.read()
        if (charBit != -1) {
          val character = charBit.asInstanceOf[Char].toString()
          
          if (character != "\n") {
            buffer.append(character)
            charNumber += 1
          }
        } else {
          charNumber = dataLengthPerStep
          isEnded = true
        }
      }
      (buffer.toString())
    }

    // define a function to skip one line
    val skipOneLine = { any: Any =>
          var charNumber = 0
          var character:String = ""
      while (charNumber < dataLengthPerStep && character != "\n" && !isEnded) {
            val charBit = br.read()
            if (charBit == -1) isEnded = true
            else character = charBit.asInstanceOf[Char].toString()
      }
      (character == "\n")
    }
    // read out box data, give a dummy parameter just to make code easy
    val boxString = { val dummy:String = null;(skipOneLine("Dummy"))} // suppose the box is just split into one line
    while (!isEnded) {
      val data = readForOneStep("OneStep")
      // A step that is empty when the file ends is not stored.
      if (isEnded && (data == null || data.length == 0)) { br.close(); return trajectory }
      val crdString = cut4(data, 3 * 8)
      // Keys are the selectedAtoms entries, matched to cut4 results by position.
      val filteredAtom = crdString.zipWithIndex.map(x => selectedAtoms(x._2) -> convert2Crd(x._1)).toMap
      if (trajectory.length % 1000 == 0) println("Step:"+trajectory.length)
      // Steps where no selected atom was found are left out of the trajectory.
      filteredAtom.size match {case 0 => ; case _ => {trajectory = trajectory :+ (filteredAtom)} }
    }
    trajectory
    } finally br.close()
  }

  def convert2Crd(data: String): Crd = {
    val crdString = cut(data, 8)
    val crd: Array[Double] = crdString.map(_.toDouble)
    new Crd(crd(0), crd(1), crd(2))
  }
  def cut2(line: String, step: Int): Array[String] = {
    val beginRange = range(0, line.length(), step)
    val endRange = for (end <- beginRange) yield end + step
    var result: Array[String] = Array.empty
    for (i <- 0 until beginRange.length) {
      val begin = beginRange(i)
      val end = endRange(i)
      result = result :+ line.slice(begin, end)

    }
    result
  }
  def cut3(line: String, step: Int): Array[String] = {
    val length = line.length()
    var result: Array[String] = Array.empty
    var begin = 0;
    var end = step;
    while (end < length) {
      result = result :+ line.substring(begin, end)
      begin = begin + step
      end = end + step
    }
    result
  }
  def cut4(line: String, step: Int): Array[String] = {
    var result: Array[String] = Array.empty
    for {selectedAtom <- selectedAtoms} {
      // Atom indices are zero-based and each atom takes 24 characters, so atom 2 spans characters
      // 48 to 72.
      val begin = selectedAtom*step
      val end = begin + step
        if (end < line.length()) result = result :+ line.substring(begin, end)
      }
    result
  }
}
