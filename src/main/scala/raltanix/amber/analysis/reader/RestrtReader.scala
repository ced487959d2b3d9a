/*
 * Parses an Amber restart file, whose numbers sit in fixed 12-character columns, into Crd values,
 * dropping the atoms whose zero-based indices are given to the constructor. The atom count on the
 * second line fixes the layout: the body, with its line breaks removed, is cut into 36-character
 * chunks of one x, y, z triple each. The first atomNumber chunks are coordinates and the next
 * atomNumber chunks are velocities. readWithBR2 fills the coordinates, velocities, box text and a
 * rewritten two-line header that the getters return, while readWithBR and read return only the
 * filtered coordinates. Every reading method overwrites the shared atomNumber, so the reader holds
 * the state of the last file it read.
 */
package raltanix.amber.analysis.reader

import java.io.{BufferedReader, File}

import raltanix.amber.analysis.types.crd.Crd

/**
 * atomsToBeRemoved holds zero-based atom positions. readWithBR2 subtracts its length from the
 * header count, so a repeated index lowers that count twice but filters the atom only once.
 */
class RestrtReader(atomsToBeRemoved: Array[Int]) extends GenericReader {

  type Trajectory = Array[Crd]

  /**
   * Three of these widths make the 36-character chunk for one atom.
   */
  private val unitLength = 12 //Unit length for reading. Fixed
  private val dimension = 3 // 3D
  private val dataNumberPerLine = 6 //Amber restart file
  /**
   * readWithBR2 and readWithBR set this to atomNumber*2*3/6 + 2; for example, 100 atoms give 600/6
   * + 2 = 102. It is only printed.
   */
  private var readingStep = 0 // This value will be read from restart file.
  /**
   * Only read sets this, to atomNumber*3*12, which is 3600 for 100 atoms. Until then it is 0.
   */
  private var dataLengthPerStep = 0
  var atomNumber = 0
  var isReadingFirstStep = true
  var coordinates: Array[Crd] = Array[Crd]()
  var velocities: Array[Crd] = Array[Crd]()
  var boudaryInfo = ""
  var headers = Array[String]()
  /**
   * Each getter returns the array or string itself, which stays empty until readWithBR2 fills it.
   */
  def getCoordinates() = {
    this.coordinates
  }
  def getVeliocities() = {
    this.velocities
  }
  def getBboudaryInfo() = {
    boudaryInfo
  }
  def getHeaders() = {
    this.headers
  }
  def readWithBR2(file: File) = {
    println(s"Line number for one step :${this.readingStep}")
    val br: BufferedReader = createReaderFor(file)
    var isEnded = false
    var firstLine: String = null
    firstLine = br.readLine() // 1st line is title
    val secondLine = br.readLine()
    println(s"secondLine: $secondLine")
    // Splitting on runs of spaces and dropping empty tokens strips the padding, so "   100  5.0"
    // gives "100" and "5.0".
    val secondLineSplitted = secondLine.split("[ ]{1,20}").filterNot { x => x == "" }
    this.atomNumber = secondLineSplitted(0).toInt
    this.readingStep = (this.atomNumber * 2 * 3 / this.dataNumberPerLine) + 2 // Second 2 is for title line and info line.
    println(s"Atom Number: ${this.atomNumber}")
    val newAtomNumber = this.atomNumber - this.atomsToBeRemoved.length
    // The reduced count is right-aligned in six columns and followed by three spaces and the
    // file's second token unchanged. For example, 100 atoms with 2 removed give "    98   " plus
    // that token. Any later tokens are dropped.
    val newData = "%6d".format(newAtomNumber) + "   " + secondLineSplitted(1)
    this.headers = Array(firstLine, newData)
    println("[New header of restart file]")
    this.headers.foreach { println }

    // Reads all remaining lines into a single string.
    val readForOneStep2 = (any: Any) => {
      var line = ""
      val buffer = new StringBuffer()
      line = br.readLine()
      while (line != null) {
        buffer.append(line)
        line = br.readLine()
      }
      buffer.toString

    }
    var stepNumber = 0
    var trajectory = Array[Crd]()
    val data = readForOneStep2("OneStep")
    br.close()

    // cut3 drops a trailing piece shorter than 36 characters.
    val dataArray = cut3(data, unitLength * 3)
    val dataNumber = dataArray.length
    println(s"Data Number: $dataNumber")
    println(s"Atom Number *2 : ${this.atomNumber * 2}")
    val crdArray = dataArray.slice(0, this.atomNumber)
    val velocityArray = dataArray.slice(this.atomNumber, this.atomNumber * 2)
    // The chunks after the velocities are kept unfiltered and joined back into one string.
    val boundaryInfoArray = dataArray.slice(this.atomNumber * 2, dataNumber)
    println(s"Crd: ${crdArray.head} to ${crdArray.last}")
    println(s"Velocity: ${velocityArray.head} to ${velocityArray.last}")
    println(s"Bound size: ${boundaryInfoArray.head}")
    println(s"Bound angles: ${boundaryInfoArray.last}")
    // zipWithIndex gives each chunk its position for filterAtoms. Coordinates and velocities are
    // filtered by the same indices, so they stay aligned.
    this.coordinates = crdArray.zipWithIndex.withFilter(atom => this.filterAtoms(atom)).map { x => convert2Crd(x._1) }
    this.velocities = velocityArray.zipWithIndex.withFilter(atom => this.filterAtoms(atom)).map { x => convert2Crd(x._1) }
    this.boudaryInfo = boundaryInfoArray.mkString("")

  }

  /**
   * Returns the filtered first atomNumber chunks of the body, which are the coordinates.
   */
  def readWithBR(file: File): Trajectory = {
    println(s"Line number for one step :${this.readingStep}")
    val br: BufferedReader = createReaderFor(file)
    var isEnded = false
    var remainBuffer = ""
    var dummy: String = null
    dummy = br.readLine() // 1st line is title
    val secondLine = br.readLine()
    println(s"secondLine: $secondLine")
    val secondLineSplitted = secondLine.split("[ ]{1,20}").filterNot { x => x == "" }
    this.atomNumber = secondLineSplitted(0).toInt
    this.readingStep = (this.atomNumber * 2 * 3 / this.dataNumberPerLine) + 2 // Second 2 is for title line and info line.
    println(s"Atom Number: ${this.atomNumber}")
    println(s"Reading Step: ${this.readingStep}")
    println(s"Data Length Per Step: ${this.dataLengthPerStep}")

    // Collects lines up to dataLengthPerStep characters, cutting the last line and keeping its
    // excess in remainBuffer for the next call. For example, if 3600 characters are wanted, 3580
    // are held and the next line has 72, then 20 are added and 52 are carried over.
    val readForOneStep = (any: Any) => {
      var line = ""
      val buffer = new StringBuffer()
      buffer.append(remainBuffer)
      var charNumber = 0

      while (charNumber < dataLengthPerStep && line != null) {
        line = br.readLine()
        if (line == null) {
          if (charNumber == dataLengthPerStep) {
          }
          isEnded = true
        } else {
          val assumedLength = buffer.length + line.length

          val overLength = assumedLength - dataLengthPerStep
          if (overLength > 0) {
            val lengthToBeAdded = line.length() - overLength
            println(s"(Over portion) : $remainBuffer")
            remainBuffer = line.substring(lengthToBeAdded)
            buffer.append(line.substring(0, lengthToBeAdded))
            charNumber += lengthToBeAdded
          } else {
            buffer.append(line)
            charNumber += line.length()
            remainBuffer = ""
          }

        }
      }
      buffer.toString

    }

    // One call consumes the whole remaining body and sets isEnded, so the loop below runs once.
    val readForOneStep2 = (any: Any) => {
      var line = ""
      val buffer = new StringBuffer()
      buffer.append(remainBuffer)
      var charNumber = 0

      while (line != null) {
        line = br.readLine()
        if (line == null) {
          isEnded = true
        } else {
          buffer.append(line)
        }
      }
      buffer.toString

    }
    var stepNumber = 0
    var trajectory = Array[Crd]()
    while (!isEnded) {
      //Start reading step.
      val data = readForOneStep2("OneStep")
      // An empty body returns the empty trajectory. Otherwise the block is parsed even though
      // isEnded is already true.
      if (!isEnded || (data != null && data.length() != 0)) {

        // The first atomNumber chunks are the coordinates; velocities and box data follow.
        val crdString = cut3(data, unitLength * 3).slice(0, this.atomNumber)
        val filteredAtoms = crdString.zipWithIndex.withFilter(atom => this.filterAtoms(atom)).map { x => convert2Crd(x._1) }
        stepNumber += 1
        if (stepNumber % 1000 == 0) println(s"[MdcrdReader_ForVisual_Streaming] reading $stepNumber step.")
        // A block in which every atom was removed leaves the previous trajectory in place.
        if (filteredAtoms.size != 0) {
          trajectory = filteredAtoms
        }

      } else {
        br.close; return trajectory
      }
    }
    br.close; trajectory.takeRight(2).foreach { println }; trajectory
  }

  /**
   * Reads the coordinate block one character at a time rather than line by line.
   */
  def read(file: File): Trajectory = {
    // The atom number on the second line sets the length of one step, the coordinates.
    val header = createReaderFor(file)
    header.readLine()
    this.atomNumber = header.readLine().split("[ ]{1,20}").filterNot { x => x == "" }(0).toInt
    header.close()
    this.dataLengthPerStep = this.atomNumber * dimension * unitLength
    println(s"Line number for one step :${this.readingStep}")
    // This second stream starts again at the beginning of the file, so the two header lines are
    // skipped below.
    val br = createISReaderFor(file)
    var isEnded = false
    val remainBuffer = Map[Int, String]()
    var beginIndex = 0
    val readForOneStep = (any: Any) => {
      var line: String = null
      val buffer = new StringBuffer()
      var charNumber = 0
      var charBit = 0
      // Only '\n' is dropped, so every other character, including any '\r', counts toward
      // dataLengthPerStep. At end of file the loop stops with whatever it has collected and sets
      // isEnded.
      while (charNumber < dataLengthPerStep && charBit != -1) {
        charBit = br.read()
        if (charBit != -1) { //Not end of file
          val character = charBit.toChar.toString
          if (character != "\n") {
            buffer.append(character)
            charNumber += 1
          } //skip new line character

        } else {
          charNumber = dataLengthPerStep
          isEnded = true
        }
      }
      buffer.toString
    }

    // Consumes characters up to and including the next '\n' and reports whether one was read.
    val skipOneLine = (any: Any) => {
      var charNumber = 0
      var character = ""
      while (charNumber < dataLengthPerStep && character != "\n") {
        character = br.read().toChar.toString
      }
      character == "\n"
    }
    var dummy: String = null
    skipOneLine("Dummy") // 1st line is title
    skipOneLine("Dummy") // 2nd line holds the atom number

    var trajectory = Array[Crd]()
    var stepNumber = 0
    // Only the first step, the coordinates, is read.
    while (!isEnded && stepNumber == 0) {
      //Start reading step.
      val data = readForOneStep("OneStep")
      // A short block that ended early is still parsed if it is not empty, and cut3 keeps only its
      // complete chunks.
      if (!isEnded || (data != null && data.length() != 0)) {

        val crdString = cut3(data, unitLength * 3)
        val filteredAtoms = crdString.zipWithIndex.withFilter(atom => this.filterAtoms(atom)).map { x => convert2Crd(x._1) }
        stepNumber += 1
        if (stepNumber % 1000 == 0) println(s"[MdcrdReader_ForVisual_Streaming] reading $stepNumber step.")
        if (filteredAtoms.size != 0) {
          trajectory = filteredAtoms
        }

      } else {
        br.close; return trajectory
      }
    }
    br.close; trajectory
  }

  /**
   * The fields from cut are parsed as doubles, which ignore surrounding spaces, so right-aligned
   * fields such as "   1.2345678" parse. Fewer than three fields are printed before crd(2) throws.
   */
  def convert2Crd(data: String): Crd = {
    val crdString = cut(data, unitLength)
    val crd = crdString.map { _.toDouble }
    if (crd.length < 3) println(crd.mkString(", "))
    Crd(crd(0), crd(1), crd(2))
  }

  /**
   * Keeps a shorter final slice. For example, a length of 30 with a step of 12 gives slices
   * [0,12), [12,24) and [24,30).
   */
  def cut2(line: String, step: Int): Array[String] = {
    val beginRange = Array.range(0, line.length, step)
    val endRange = beginRange.map { _ + step }
    var result = Array[String]()
    for (i <- 0 until beginRange.length) {
      val begin = beginRange(i)
      val end = endRange(i)
      result :+= line.slice(begin, end)
    }
    result
  }

  /**
   * Returns only full-length slices. For example, a length of 80 with a step of 36 gives two
   * slices and drops 8 characters. The step must be positive, or end never passes length.
   */
  def cut3(line: String, step: Int): Array[String] = {
    val length = line.length
    var result = Array[String]()
    var begin = 0
    var end = step
    while (end <= length) {
      result :+= line.substring(begin, end)
      begin += step
      end += step
    }
    result
  }
  /**
   * Keeps an atom unless its index is in atomsToBeRemoved. The linear search makes each check
   * scale with that array's length.
   */
  def filterAtoms(atom: (String, Int)): Boolean = {
    val index = atom._2
    val option = atomsToBeRemoved.find { _ == index }
    None == option
  }
}
