/*
 * Streams a fixed-width coordinate trajectory text file to a renderer one step at a time, and is
 * meant to run on its own thread through run. Each step is read as a fixed number of characters
 * with newlines dropped. cut4 then picks out the 24-character segment of each selected atom,
 * convert2Crd splits each segment into three 8-character numbers, and passTrajectory hands the
 * resulting atom-to-Crd map to the renderer. Reading stops at end of input or once the renderer
 * reports it is disposed.
 */
package raltanix.amber.analysis.reader

import java.io.File

import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.visual.TrajectoryRenderer_MultiSampled3

/**
 * selectedAtoms are zero-based atom positions within a step, and they are also the keys of each
 * map passed to the renderer.
 */
class MdcrdReader_ForVisual_Streaming(atomNumber: Int = 0, selectedAtoms: Array[Int],
                                      file: File, renderer: TrajectoryRenderer_MultiSampled3)
  extends GenericReader with Runnable {
  type Trajectory = Array[Map[Int, Crd]]
  private val unitLength: Int = 8
  private val dimension: Int = 3
  /**
   * Only printed. For atomNumber 10 it is 10*3/10+2 = 5.
   */
  private val readingStep = atomNumber * 3 / 10 + 2
  /**
   * Characters per step, not counting newlines. For atomNumber 10 it is 11*3*8 = 264.
   */
  private val dataLengthPerStep =
    (atomNumber + 1) * dimension * unitLength
  /**
   * Flips to false after the first step reaches a non-null renderer.
   */
  var isReadingFirstStep: Boolean = true

  /**
   * The thread entry uses the character-based read, not readWithBR.
   */
  override def run(): Unit = {
    read(file)
  }

  /**
   * A line-based variant of read. Characters past a step's length are kept in remainBuffer and put
   * at the front of the next step.
   */
  def readWithBR(file: File): Unit = {
    println(s"Line number for one step :$readingStep")
    val br = createReaderFor(file)
    var isEnded = false
    var remainBuffer: String = ""
    val readForOneStep = (x: Any) => {
      var line = ""
      var buffer = new StringBuffer()
      buffer.append(remainBuffer)
      var charNumber = buffer.length
      while (charNumber < dataLengthPerStep && line != null) {
        line = br.readLine
        if (line == null) {
          isEnded = true
        } else {
          val assumedLength = buffer.length + line.length
          // With 240 characters buffered, an 80-character line and a step length of 264, the
          // excess is 56, so 24 characters are appended and 56 are carried over.
          val overLength = assumedLength - dataLengthPerStep
          overLength match {
            case excess if excess > 0 =>
              val lengthToBeAdded = line.length - excess
              println(s"(Over portion) : $remainBuffer")
              remainBuffer = line.substring(lengthToBeAdded)
              buffer.append(line.substring(0, lengthToBeAdded))
              charNumber += lengthToBeAdded

            case _ =>
              buffer.append(line)
              charNumber += line.length
              remainBuffer = ""
          }
        }
      }
      buffer.toString
    }

    // Discards the header line before the first step.
    var dummy: String = br.readLine()
    var stepNumber = 0
    while (!isEnded) {
      val data = readForOneStep("OneStep")
      (isEnded, data) match {
        case (true, null) => br.close()
          return
        case (true, _) if data.length == 0 => br.close()
          return
        case _ => if (renderer.disposed) {
          br.close()
          return
        }
          val crdString = cut4(data, 24)
          val filteredAtom = crdString.zipWithIndex.map(x => {
            (selectedAtoms(x._2), convert2Crd(x._1))
          }).toMap

          stepNumber = stepNumber + 1
          if (stepNumber % 1000 == 0) println(s"[MdcrdReader_ForVisual_Streaming] reading $stepNumber step.")
          filteredAtom.size match {
            case 0 =>
            case _ => passTrajectory(filteredAtom)
          }
      }
    }
    br.close()
  }

  def read(file: File): Unit = {
    println(s"Line number for one step :$readingStep")
    val br = createISReaderFor(file)
    try {
    var isEnded = false
    var trajectory: Map[Int, Crd] = Map.empty
    var beginIndex = 0
    val readForOneStep = (x: Any) => {
      var line: String = null
      val buffer = new StringBuffer()
      var charNumber = 0
      var charBit: Int = 0
      // Newlines are neither stored nor counted. End of input (-1) forces the loop to exit and
      // marks the stream as ended, leaving a possibly partial step.
      while (charNumber < dataLengthPerStep && charBit != -1) {
        charBit = br.read
        charBit match {
          case -1 => charNumber = dataLengthPerStep
            isEnded = true
          case _ =>
            val character = charBit.toChar.toString
            character match {
              case "\n" =>
              case _ => buffer.append(character)
                charNumber += 1
            }
        }
      }
      buffer.toString
    }

    // Skips the header line of the file
    val skipOneLine = (x: Any) => {
      var charNumber = 0
      var character = ""
      // The cap stops the loop even if no newline ever appears.
      while (charNumber < dataLengthPerStep && character != "\n") {
        character = br.read.toChar.toString
        charNumber += 1
      }
      character match {
        case "\n" => true
        case _ => false
      }
    }
    var dummy: String = null
    skipOneLine("Dummy")

    var stepNumber = 0
    while (!isEnded) {
      val data = readForOneStep("OneStep")
      (isEnded, data) match {
        case (true, null) => br.close()
          return
        // Only an empty final chunk stops here. A partial final chunk is still parsed, and cut4
        // drops the atoms it cannot cover.
        case (true, _) if data.length == 0 => br.close()
          return
        // Checked before each step is parsed, so closing the view ends the thread after at most
        // one more step.
        case _ => if (renderer.disposed) {
          br.close()

          return
        }
          val crdString = cut4(data, 24)
          // The index of each segment is mapped back to the selectedAtoms entry at the same
          // position.
          val filteredAtom = crdString.zipWithIndex.map(x => {
            (selectedAtoms(x._2), convert2Crd(x._1))
          }).toMap

          stepNumber = stepNumber + 1
          if (stepNumber % 1000 == 0) println(s"[MdcrdReader_ForVisual_Streaming] reading $stepNumber step.")
          // A step that yields no atoms is never passed on.
          filteredAtom.size match {
            case 0 =>
            case _ => passTrajectory(filteredAtom)
          }


      }
    }
    } finally {
      br.close()
    }
  }

  /**
   * A null renderer silently drops the step.
   */
  def passTrajectory(trajOneStep: Map[Int, Crd]): Unit = {
    renderer match {
      case tmp if tmp != null =>
        tmp.appendTrajectory(trajOneStep)
        isReadingFirstStep match {
          case true => isReadingFirstStep = false
          case false =>
        }
      case _ =>
    }
  }

  def convert2Crd(data: String): Crd = {

    val crdString = cut(data, 8)
    val crd = crdString.map(_.toDouble)
    Crd(crd(0), crd(1), crd(2))

  }

  /**
   * Keeps a shorter last piece: "abcdefg" with step 3 gives "abc", "def", "g".
   */
  def cut2(line: String, step: Int): Array[String] = {
    val beginRange = Array.range(0, line.length, step)
    val endRange = beginRange.map(_ + step)
    var result: Array[String] = Array.empty
    (0 until beginRange.length).foreach(i => {
      val begin = beginRange(i)
      val end = endRange(i)
      result = result :+ line.slice(begin, end)
    })
    result
  }

  def cut3(line: String, step: Int): Array[String] = {
    val length = line.length
    var result: Array[String] = Array.empty

    var begin = 0
    var end = step
    // Takes a piece only while its end is strictly below the length: "abcdefg" with step 3 gives
    // "abc", "def", and "abcdef" gives only "abc".
    while (end < length) {
      result = result :+ line.substring(begin, end)
      begin += step
      end += step
    }
    result
  }

  // Picks the fixed-width segments of the selected atoms out of one step's data
  def cut4(line: String, step: Int): Array[String] = {
    var result: Array[String] = Array.empty

    selectedAtoms.foreach(selectedAtom => {
      // Atom 2 with step 24 covers characters 24*2 = 48 up to 72, and that segment is kept only
      // when 72 is less than the line's length.
      val begin = selectedAtom * step
      val end = begin + step
      if (end < line.length) {
        result = result :+ line.substring(begin, end)
      }
    })
    result
  }
}
