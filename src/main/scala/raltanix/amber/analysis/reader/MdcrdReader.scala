/*
 * Reads an Amber-style coordinate trajectory: a header line, then frames of fixed-width text with
 * 8 characters per value and three values per atom. It returns an array of frames, each mapping a
 * selected atom index to a Crd. The three read methods differ only in how they gather one frame's
 * text: a fixed number of lines, a character count with carry-over between lines, or single
 * characters with newlines dropped. Each then passes the frame text to cut4, which takes the
 * 24-character block at each selected atom's offset, and convert2Crd parses that block. Conversion
 * and reading both write the instance fields hasEmptyString and currentFrame.
 */
package raltanix.amber.analysis.reader

import java.io.File

import raltanix.amber.analysis.types.crd.Crd

/**
 * atomNumber sizes a frame. Each entry of selectedAtoms is used twice: as the block offset in the
 * frame text and as the key in the returned map.
 */
class MdcrdReader(
                   atomNumber          : Int     = 0,
                   selectedAtoms       : Array[Int]
                 ) extends GenericReader {


  /**
   * One map per kept frame. A value can be null when convert2Crd found fewer than three values.
   */
  type Trajectory = Array[Map[Int, Crd]]
  /**
   * Lines per frame assuming 10 values per line, rounded up, plus one; e.g. 100 atoms gives
   * 300/10 + 1 = 31 lines.
   */
  private val readingStep        : Int     = (atomNumber * 3 + 9) / 10 + 1
  private val unitLength         : Int     = 8
  private val dimension          : Int     = 3
  /**
   * Characters per frame for readWithBR and readWithISR; e.g. 100 atoms gives 101 * 3 * 8 = 2424.
   */
  private val dataLengthPerStep  : Int     = (atomNumber + 1) * dimension * unitLength
  /**
   * Set only by convert2Crd and not reset in this class; read and readWithBR check it before
   * appending a frame.
   */
  private var hasEmptyString     : Boolean = false
  private var currentFrame       : Int     = 0

  /**
    * Orignal read for Amber format
    * Split each frame(step) data into lines.
    * Each line has 10 data except the final line.
    * So the final line is processed differently.
    *
    * @param  file      Amber crd file
    * @return Trajectory  the list of molecule information with crd (coordinate)
    */
  def read(file : File) : Trajectory ={

    println(s"Line number for one step :${readingStep}")
    val br = createReaderFor(file)

    var isEnded = false

    /**
      * Read lines of readingStep times, then returns them joined as one step data
      *
      * @param  any    a dummy parameter to fit function style to (a => b)
      * @return String One step data
      */
    val readForOneStep = (any : Any) => {
      var line : String = null
      val buffer = new StringBuffer()
      var lineNumber = 0
      // At end of file the loop exits early with isEnded set, so the last call can return a
      // partial or empty frame.
      while(lineNumber < readingStep){
        line = br.readLine()
        if (line == null) {
          lineNumber = readingStep
          isEnded = true
        }else {
          buffer.append(line)
          lineNumber += 1
        }
      }
      buffer.toString
    }

    var dummy : String = null
    // The first line is a title and is discarded before frames start.
    dummy = br.readLine()
    var trajectory = Array[Map[Int,Crd]]()
    while (! isEnded) {

      val data :String  = readForOneStep("OneStep")

      // data comes from buffer.toString and so is not null; a final partial frame still goes on,
      // and an empty one gives no blocks and lands in case 0.
      if (! (isEnded && data == null )) {
        val crdString = cut4(data, 24)
        // Keys are taken from selectedAtoms by position in the cut list, so they match the blocks
        // only while cut4 drops none.
        val filteredAtom = crdString.zipWithIndex.map(x => (selectedAtoms(x._2), convert2Crd(x._1))).toMap

        if (trajectory.length % 1000 == 0)
          println(s"Step:${trajectory.length}")
        filteredAtom.size match {
          case 0 =>
          case _ => {
            if (hasEmptyString) {
              println(s"Skipping ${currentFrame}")
            }else {
              trajectory :+= filteredAtom
            }
          }
        }
      }
    }
    br.close()
    trajectory
  }

  def readWithBR(file : File) : Trajectory ={

    println(s"Line number for one step :${readingStep}")
    val br = createReaderFor(file)

    var isEnded = false
    var trajectory = Array[Map[Int,Crd]]()
    var remainBuffer = ""

    // Counts appended frames from 1, so skip messages name the frame after the last one kept.
    currentFrame = 1
    /**
      * Read lines until dataLengthPerStep characters are collected, then returns one step data.
      * Characters beyond one step are kept for the next step.
      *
      * @param  any    a dummy parameter to fit function style to (a => b)
      * @return String One step data
      */
    val readForOneStep = (any : Any) => {
      var line = ""
      val buffer = new StringBuffer()
      // Text carried over from the previous call counts toward this frame first.
      var charNumber = remainBuffer.length
      buffer.append(remainBuffer)
      while((charNumber < dataLengthPerStep) && (line != null)){
        line = br.readLine()
        if (line == null) {
          if (charNumber == dataLengthPerStep) {}
          isEnded = true
        }else {
          val assumedLength = buffer.length + line.length
          val overLength = assumedLength - dataLengthPerStep

          // Example: limit 2424, buffer at 2400, an 80-character line gives overLength 56, so 24
          // characters are appended and the last 56 wait for the next frame.
          if (overLength > 0){
            val lengthToBeAdded = line.length - overLength
            remainBuffer = line.substring(lengthToBeAdded)
            buffer.append(line.substring(0, lengthToBeAdded))
            charNumber += lengthToBeAdded
            println(s"(Over portion) : ${remainBuffer}")
            println(s"at ${trajectory.length+1}")
          }else{
            buffer.append(line)
            charNumber += line.length
            remainBuffer = ""
          }

        }
      }
      buffer.toString
    }

    var dummy : String = null
    dummy = br.readLine()
    while (! isEnded) {

      val data :String  = readForOneStep("OneStep")
      if (! (isEnded && data == null )) {
        val crdString = cut4(data, 24).filter(_ != "")
        val filteredAtom = crdString.zipWithIndex.map(x => (selectedAtoms(x._2), convert2Crd(x._1))).toMap

        if (trajectory.length % 1000 == 0)
          println(s"Step:${trajectory.length}")
        filteredAtom.size match {
          case 0 =>
          case _ => {
            if (hasEmptyString) {
              println(s"Skipping ${currentFrame}th frame date due to lack of coordinates")
            }else {
              trajectory :+= filteredAtom
              // Advanced only for appended frames, not skipped ones.
              currentFrame += 1
            }
          }
        }
      }
    }
    br.close()
    trajectory
  }

  def readWithISR(file : File) : Trajectory ={

    println(s"Line number for one step :${readingStep}")
    val br = createISReaderFor(file)

    var isEnded = false
    var emptyFrame = Map.empty[Int,Crd]
    var beginIndex : Int = 0
    val unitLengthInt = unitLength

    /**
      * Read characters (skipping newlines) until dataLengthPerStep are collected, then returns one step data
      *
      * @param  any    a dummy parameter to fit function style to (a => b)
      * @return String One step data
      */
    val readForOneStep = (any : Any) => {
      var line : String = null
      val buffer = new StringBuffer()
      var charNumber = 0
      var charBit = 0
      while((charNumber < dataLengthPerStep) && (charBit != -1)){
        charBit = br.read()
        if (charBit != -1){
          val character = charBit.toChar.toString
          // Only '\n' is dropped; a '\r' would be kept and shift every later block.
          if (character != "\n") {
            buffer.append(character)
            charNumber += 1
          }
        }else {
          charNumber = dataLengthPerStep
          isEnded = true
        }
      }
      buffer.toString
    }

    // Reads characters up to the first newline; true if one was found
    val skipOneLine = (any : Any) =>{
      var charNumber      = 0
      var character : String   = ""

      var stop = false
      // charNumber is never increased, so in practice the loop ends at the first newline or at end
      // of input.
      while ( charNumber < dataLengthPerStep && ! stop){
        if (character == "\n")
          stop = true
        else {
          val charBit = br.read()
          if (charBit == -1)
            stop = true
          else
            character = charBit.toChar.toString
        }
      }
      "\n" == character
    }

    var dummy : String = null
    // Skips the title line; whether a newline was found is ignored.
    skipOneLine("Dummy")
    var trajectory = Array[Map[Int,Crd]]()
    while (! isEnded) {

      val data :String  = readForOneStep("OneStep")
      // The loop stops here once the reader is exhausted and the frame text is empty; a non-empty
      // partial frame is still converted before the while test ends the loop.
      if (! (isEnded && (data == null || data.length == 0))) {
        val crdString = cut4(data, 24)
        val filteredAtom = crdString.zipWithIndex.map(x => (selectedAtoms(x._2), convert2Crd(x._1))).toMap

        if (trajectory.length % 1000 == 0)
          println(s"Step:${trajectory.length}")
        filteredAtom.size match {
          case 0 =>
          case _ => {
            trajectory :+= filteredAtom
          }
        }
      }else {
        br.close()
        return trajectory
      }
    }
    br.close()
    trajectory
  }

  def convert2Crd(data : String): Crd = {
    val crdString = cut(data, 8).filter(x => nonEmptyFilter(x))
    // Fewer than three non-empty pieces marks the frame as incomplete instead of failing.
    if (crdString.length >= dimension){
      try {
        val crd = crdString.map(x => x.toDouble)
        Crd(crd(0), crd(1), crd(2))
      }
      catch {
        // A non-numeric field prints the pieces and the current frame, then stops the whole
        // process through System.exit.
        case e : NumberFormatException => {
          println(s"[${crdString.mkString(",")}] at ${currentFrame}")
          e.printStackTrace()
          System.exit(1)
          null
        }
      }
    }else {
      // Returning null keeps the atom key in the frame map; read and readWithBR then skip frames
      // because of this flag.
      hasEmptyString = true
      null
    }
  }


  def nonEmptyFilter(str : String): Boolean = str match {
    case "" => false
    case null => false
    case _ => true
  }

  /**
   * Unlike convert2Crd, there is no count check and hasEmptyString is left alone, so fewer than
   * three pieces make crd(2) throw an index exception that is not caught here.
   */
  def convert2Crd_check(data : String): Crd = {
    val crdString=cut(data,8).filter( _ != "")
    try {
      val crd = crdString.map(x => x.toDouble)
      Crd(crd(0), crd(1), crd(2))
    }
    catch {
      case e : NumberFormatException =>{
        println(crdString.mkString(","))
        e.printStackTrace()
        System.exit(1)
        Crd(-11111.0, -11111.0, -11111.0)
      }
    }
  }

  /**
   * Parses the pieces from cut without filtering or a catch, so any empty or non-numeric piece
   * throws.
   */
  def convert2Crd_orig(data : String): raltanix.amber.analysis.types.crd.Crd ={
    val crdString=cut(data,8)
    val crd = crdString.map( x => x.toDouble)
    Crd(crd(0), crd(1), crd(2))
  }

  /**
   * Pieces start every step characters and slice clips the last one; e.g. "abcdefghij" with step 4
   * gives "abcd", "efgh", "ij". A step of 0 makes Array.range throw.
   */
  def cut2(line : String, step : Int): Array[String] ={

    val beginRange = Array.range(0, line.length(),step)
    val endRange   = beginRange.map(x => x + step)
    var result     = Array[String]()
    for (i <- 0 until beginRange.length) {
      val begin = beginRange(i)
      val end = endRange(i)
      result :+= line.slice(begin,end)
    }
    result
  }

  /**
   * Only pieces that end strictly before the string's end are kept; e.g. "abcdefghij" with step 4
   * gives "abcd", "efgh", and an 8-character string gives only "abcd".
   */
  def cut3(line : String, step : Int): Array[String] = {
    val length = line.length()
    var result = Array[String]()
    var begin = 0
    var end   = step

    while (end < length){
      result :+=  line.substring(begin, end)
      begin += step
      end   += step

    }
    result
  }

  /**
   * Output follows the order of selectedAtoms; e.g. atom 2 with step 24 takes characters 48 to 72
   * and needs the line to be longer than 72, so a block ending exactly at the end is dropped.
   */
  def cut4(line : String, step : Int):Array[String] = {
    var result = Array[String]()
    for (selectedAtom <- selectedAtoms){
      val begin = selectedAtom * step
      val end = begin + step
      if (end < line.length) {
        result :+= line.substring(begin, end)
      }
    }
    result
  }
}
