/*
 * Parses a binary dcd trajectory into per-step maps from atom number to coordinate. read walks the
 * fixed header record by record as little-endian ints, floats and text, printing each value and a
 * success or error line for every size marker it checks. It then reads frames until the header's
 * step count is reached or the stream runs dry. The local helper functions share the stream, the
 * reusable buffer and the UnitCell flag, so they must run in file order. Each frame keeps only the
 * atoms listed in selectedAtoms, given as 1-based atom numbers.
 */
package raltanix.namd.analysis.reader

import java.io.{File, _}
import java.nio.{ByteBuffer, ByteOrder}

import raltanix.amber.analysis.reader.GenericReader
import raltanix.amber.analysis.types.crd.Crd

/**
  * Reader for dcd trajectory files
  */
class DCDReader(atomNumber: Int = 0, selectedAtoms: Array[Int]) extends GenericReader {
  /**
    * defines Trajectory as the array of each step
    * and each step is the map of atom number and its coordinate
    */
  type Trajectory = Array[Map[Int, Crd]]
  /**
   * Derived from atomNumber: 10 atoms give 10 * 3 + 2 = 32.
   */
  private val readingStep: Int = atomNumber * 3 + 2

  /**
    * print process of reading steps
    *
    * @param line comment to print
    */
  override def printProcess(line: String): Unit = {
    // Prints a blank line, then the text between two dashed rules, so each header field stands
    // apart in the console output.
    println
    println("-----------------------------------------------------")
    println(line)
    println("-----------------------------------------------------")
  }

  /**
    * read dcd file
    *
    * @param file input dcd file
    * @return Trajectory
    */
  def read(file: File): Trajectory = {
    // Starts empty and gains one frame per stored step; each :+ builds a new array that replaces
    // the old one.
    var trajectory: Trajectory = Array.empty

    // One stream serves the whole read, and the finally block below closes it on every exit,
    // including exceptions and the early returns inside the loop.
    val bis = createBufferedInputStreamFor(file)
    try {

    var isEnded = false
    var data_input = -1
    var buffer = Array.fill[Byte](4)(0)

    //startMagicNumber
    printProcess("reading first int from dcd file")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val headNumber = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    // Every header check works this way: a mismatch only prints an error, and parsing goes on from
    // the next bytes.
    headNumber match {
      case 84 => println("Success!!")
      case _ => println("[Error] invalid first int from dcd file")
    }

    // reading 'CORD'
    printProcess("reading CORD from dcd file")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    println(s"Byte number for Buffer: $data_input")
    // Each byte becomes one char, so the four bytes must spell CORD exactly for the success
    // branch.
    if ("CORD" == String.valueOf(buffer.map(_.toChar))) println("Success!!") else println("[Error] 'CORD' not found in  dcd file")

    // reading NFILE
    printProcess("reading NFILE")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val NFILE = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println(s"NFILE: $NFILE")

    // reading NPRIV
    printProcess("reading  NPRIV")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val NPRIV = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println(s"NPRIV: $NPRIV")

    // reading NSAVC
    printProcess("reading  NSAVC")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val NSAVC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println(s"NSAVC: $NSAVC")

    // reading NSTEP
    printProcess("reading  NSTEP")
    // Reads into the buffer left over from NSAVC; a full read overwrites all four bytes.
    data_input = bis.read(buffer, 0, 4)
    val NSTEP = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println(s"NSTEP: $NSTEP")
    // Example: NSTEP 1000, NPRIV 100, NSAVC 100 gives (1000 - 0) / 100 = 10 frames. An NSAVC of 0
    // throws ArithmeticException here.
    val numberOfStepInDCD = (NSTEP - (NPRIV - NSAVC)) / NSAVC
    // skip 5 ints
    def skipBytes(numberOfByteToSkip: Int): Unit = for (x <- 0 until numberOfByteToSkip) {
      // The argument counts 4-byte reads, not bytes, so skipBytes(5) consumes and discards 20
      // bytes.
      bis.read(buffer, 0, 4)
    }
    skipBytes(5)

    // reading DELTA
    printProcess("reading DELTA")
    data_input = bis.read(buffer, 0, 4)
    // Stored in the file as a 4-byte float and widened to Double.
    val DELTA = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat().toDouble
    println(s"DELTA: $DELTA")

    //Reading UnitCell info
    // UnitCell = 1: has unit cell info
    printProcess("Getting UnitCell info")
    data_input = bis.read(buffer, 0, 4)
    // Only the value 1 makes readUnitCelInfo consume a unit cell record before each frame's
    // coordinates.
    val UnitCell = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println(s"UnitCell: $UnitCell")

    // skip 8 ints
    skipBytes(8)

    //get the charmm version
    printProcess("Getting the charmm version block ")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val versionNumber = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    versionNumber match {
      case 24 => println("Success!!")
      case _ => println("[Error] the invalid end size of the first block")
    }

    //get the end size of the first block
    printProcess("Getting the end size of the first block ")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val endSizeNumber = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    endSizeNumber match {
      case 84 => println("Success!!")
      case _ => println("[Error] the invalid end size of the first block")
    }
    //get the size of the second block
    printProcess("Getting the size of the second block ")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val beginSizeNumber = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    beginSizeNumber match {
      // 164 is the 4-byte title count plus two 80-byte titles, which matches the two title reads
      // below.
      case 164 => println("Success!!")
      case _ => println("[Error] the invalid end size of the first block")
    }

    //get the size of the second block
    printProcess("Getting the size of the second block ")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val magicNumber1 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    magicNumber1 match {
      case 2 => println("Success!!")
      case _ => println("[Error] the invalid end size of the first block")
    }

    //Reading title
    printProcess("Reading title ")
    buffer = Array.fill[Byte](80)(0)
    data_input = bis.read(buffer, 0, 80)
    // Bytes map one-to-one to chars, so any padding in the 80 bytes stays in the string.
    val title = buffer.map(_.toChar).mkString("")
    println(s"Title: $title")

    //Reading title2
    printProcess("Reading title2 ")
    buffer = Array.fill[Byte](80)(0)
    data_input = bis.read(buffer, 0, 80)
    val title2 = buffer.map(_.toChar).mkString("")
    println(s"Title2: $title2")


    // get the end size of the second block
    printProcess("Getting the end size of the second block ")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val endSize2 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    // This closing marker must repeat the 164 that opened the record.
    endSize2 match {
      case 164 => println("Success!!")
      case _ => println("[Error] the invalid end size of the first block")
    }

    //start of 3rd block: the number of atom
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val magicNumber2 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    // There is no order call here, so ByteBuffer's default big-endian order applies to this value.
    val c = ByteBuffer.wrap(buffer).getInt.toChar.toString
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    val magicNumber3 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    val result = (magicNumber2, magicNumber3)
    // The pair (4, 4) means a 4-byte record sits between the two markers.
    result match {
      case (4, 4) => println("Success!!")
      case _ => println("[Error] the invalid end size of the first block")
        println(result)
    }

    // The argument is ignored. When UnitCell is 1, this consumes a 48 marker, six little-endian
    // doubles (6 * 8 = 48 bytes) and a closing 48 marker. Otherwise it reads nothing.
    def readUnitCelInfo(any: Any) = {
      if (UnitCell == 1) {
        // skip magic number of 48
        buffer = Array.fill[Byte](4)(0)
        data_input = bis.read(buffer, 0, 4)
        val magicCharacter48 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
        magicCharacter48 match {
          case 48 => {}
          case _ => println("[Error] the invalid number begenning of  unit cell infor area")
            println(magicCharacter48)
        }

        buffer = Array.fill[Byte](8)(0)
        data_input = bis.read(buffer, 0, 8)
        val a = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble

        buffer = Array.fill[Byte](8)(0)
        data_input = bis.read(buffer, 0, 8)
        val gamma = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble

        buffer = Array.fill[Byte](8)(0)
        data_input = bis.read(buffer, 0, 8)
        val b = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble

        buffer = Array.fill[Byte](8)(0)
        data_input = bis.read(buffer, 0, 8)
        val beta = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble

        buffer = Array.fill[Byte](8)(0)
        data_input = bis.read(buffer, 0, 8)
        val alpha = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble

        buffer = Array.fill[Byte](8)(0)
        data_input = bis.read(buffer, 0, 8)
        val c2 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getDouble

        // skip magic number of 48
        buffer = Array.fill[Byte](4)(0)
        data_input = bis.read(buffer, 0, 4)
        val magicCharacter48_2 = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
        magicCharacter48_2 match {
          case 48 => {}
          case _ => println("[Error] the invalid number begenning of  unit cell infor area")
            println(magicCharacter48_2)
        }
      }
    }
    // Reads the first frame's unit cell record here, so the next read lands on the opening marker
    // of the x record.
    readUnitCelInfo("dummy")

    printProcess("Reading total atom number ")
    buffer = Array.fill[Byte](4)(0)
    data_input = bis.read(buffer, 0, 4)
    // The x record's opening marker holds its byte length, and each float takes 4 bytes, so 12000
    // / 4 gives 3000 atoms.
    val totalAtomNumber = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0) / 4
    println(s"Total atom number: $totalAtomNumber")

    //define functions for read

    def readForOneCordinate(atomNum: Int): Array[Double] = {

      // Reads atomNum little-endian floats and then the 4-byte closing marker. Each selectedAtoms
      // entry is a 1-based atom number, so 0 or a number above atomNum throws
      // ArrayIndexOutOfBoundsException.
      val crdArray = Array.fill(atomNum)(0.0)
      var crd = 0.0
      var lineNumber = 0
      for (cIndex <- 0 until atomNum) {
        buffer = Array.fill[Byte](4)(0)
        data_input = bis.read(buffer, 0, 4)
        crd = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat(0).toDouble
        crdArray(cIndex) = crd
      }
      // skip 4 bytes
      data_input = bis.read(buffer, 0, 4)
      // Example: selectedAtoms Array(5, 2) returns the values of atoms 5 and 2, in that order.
      selectedAtoms.map(x => crdArray(x - 1))
    }

    def readForOneStepForFirstStep(atomNum: Int): Array[Crd] = {
      // Starts straight at the x values because the header code already consumed this frame's unit
      // cell and x opening marker.
      val xCrds: Array[Double] = readForOneCordinate(atomNum)
      // Skips the y opening marker; readForOneCordinate already read the x closing marker.
      data_input = bis.read(buffer, 0, 4)
      val yCrds: Array[Double] = readForOneCordinate(atomNum)
      data_input = bis.read(buffer, 0, 4)
      val zCrds: Array[Double] = readForOneCordinate(atomNum)
      val crds: Array[Crd] = Array.range(0, zCrds.length).map(i => new Crd(xCrds(i), yCrds(i), zCrds(i)))
      crds
    }

    def readForOneStep(atomNum: Int): Array[Crd] = {
      // Later frames carry their own unit cell record and x opening marker, and these are read
      // first.
      readUnitCelInfo("dummy")
      // skip 4 bytes
      data_input = bis.read(buffer, 0, 4)
      val xCrds: Array[Double] = readForOneCordinate(atomNum)
      //skip 4 bytes
      data_input = bis.read(buffer, 0, 4)
      val yCrds: Array[Double] = readForOneCordinate(atomNum)
      //skip 4 bytes
      data_input = bis.read(buffer, 0, 4)
      val zCrds: Array[Double] = readForOneCordinate(atomNum)
      val crds: Array[Crd] = Array.range(0, zCrds.length).map(i => new Crd(xCrds(i), yCrds(i), zCrds(i)))
      crds
    }

    // ----main routine to read coordinates ---

    printProcess("Reading coordinates ")

    do {
      // At length 0 the first-step reader runs. Later frames are read only while the stream
      // reports bytes available; otherwise the loop ends and the trajectory is returned.
      val crds = trajectory.length match {
        case 0 => readForOneStepForFirstStep(totalAtomNumber)
        case _ if bis.available > 0 => readForOneStep(totalAtomNumber)
        case _ => isEnded = true; Array.empty[Crd]
      }
      if (!isEnded) {
        // Keys are the selected atom numbers, so a number repeated in selectedAtoms leaves a
        // single entry.
        val filteredAtom: Map[Int, Crd] = (crds zipWithIndex).map { case (crd, i) => selectedAtoms(i) -> crd }.toMap
        trajectory.length match {
          // This check runs before appending. Once numberOfStepInDCD frames are stored, the frame
          // just read is not added and the trajectory is returned.
          case `numberOfStepInDCD` => {
            bis.close
            return trajectory
          }
          // Prints a progress line every 1000 stored frames, including Step:0 before the first
          // one.
          case x if x % 1000 == 0 => println(s"Step:$x")
          case _ =>
        }

        // Frames with no selected atoms are not stored.
        if (filteredAtom.size != 0) trajectory = trajectory :+ filteredAtom
      } else {
        bis.close
        return trajectory
      }
    } while (!isEnded)

    trajectory
    } finally {
      bis.close
    }
  }
}
