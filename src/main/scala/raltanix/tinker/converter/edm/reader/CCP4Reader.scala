/*
 * Parses a little-endian CCP4 electron-density map. The map has a 1024-byte header of 4-byte
 * words, then NSYMBT symmetry bytes, then NC×NR×NS 32-bit float densities. read2 fills the public
 * header fields, checks the axis order and sizes, and loads every density. It then builds the cell
 * axes with calculateUnitCellCoodinateSystem and maps each grid index to a Cartesian Crd through
 * getCrdFromIndices2, returning densities and coordinates as parallel arrays. read parses the
 * header the same way but only prints the coordinates of the first section. The coordinate helpers
 * depend on resolution, minimumCrd and the axis vectors, so they give meaningful results only
 * after a read call has set that state.
 */
package raltanix.tinker.converter.edm.reader

import raltanix.amber.analysis.types.crd.Crd
import java.io._
import java.nio.{ByteBuffer, ByteOrder}
import scala.math.toRadians
import scala.math.cos
import scala.math.sin
import scala.math.sqrt

/**
 * Keeps the header and results of the latest read in public vars, so each read or read2 call
 * overwrites what the previous one left.
 */
class CCP4Reader {
  /**
   * Column, row and section counts from the first three header words; their product is the number
   * of density values in the file.
   */
  var NC = 0
  var NR = 0
  var NS = 0
  /**
   * NX, NY and NZ in x, y, z order; they are the divisors when resolution is derived from
   * cellSize.
   */
  var gridNumbers = Array.fill[Int](3)(0)
  var MODE = 0
  var NCSTART = 0
  var NRSTART = 0
  var NSSTART = 0
  /**
   * NCSTART, NRSTART and NSSTART rearranged into x, y, z order by the MAPC, MAPR and MAPS axis
   * numbers.
   */
  var firstIndices = Array.fill[Int](3)(0)
  /**
   * Cell edge lengths in Angstroms, read as 32-bit floats and widened to Double.
   */
  var cellSize = Array.fill[Double](3)(0.0)
  /**
   * Cell angles are kept in degrees and converted to radians only inside
   * calculateUnitCellCoodinateSystem.
   */
  private var alpha = 0d
  private var beta = 0d
  private var gamma = 0d
  var cellAngles = Array.fill[Double](3)(0.0)
  /**
   * Grid spacing per axis in Angstroms, equal to the cell length divided by the number of
   * intervals on that axis.
   */
  var resolution = Array.fill[Double](3)(0.0)
  /**
   * Densities in file order: column index fastest, then row, then section.
   */
  var electronDensityValues = Array[Double]()
  /**
   * Cartesian positions parallel to electronDensityValues, so coordinates(i) is where
   * electronDensityValues(i) was sampled; only read2 fills it.
   */
  var coordinates = Array[Crd]()
  /**
   * Cartesian position of the first stored grid point; getCrdFromIndex, getCrdFromIndices2 and
   * getCrdFromIndices3 add it as an offset.
   */
  var minimumCrd = Array(0.0, 0.0, 0.0)
  /**
   * 1-based axis numbers, 1 = x, 2 = y, 3 = z, saying which axis the sections, rows and columns
   * run along; subtracting 1 gives an index into the x, y, z arrays.
   */
  var MAPS = 0
  var MAPR = 0
  var MAPC = 0
  /**
   * Cell edge directions, null until calculateUnitCellCoodinateSystem runs; calling
   * getCrdFromIndex2 or getCrdFromIndex3 before then dereferences null.
   */
  var xAxis: Crd = null
  var yAxis: Crd = null
  var zAxis: Crd = null

  def printProcess(line: String) = {
    println()
    println("-----------------------------------------------------")
    println(line)
    println("-----------------------------------------------------")
  }
  /**
   * The caller owns the returned stream and must close it; read and read2 close theirs after the
   * density block.
   */
  def createBufferedInputStreamFor(inputFile: File): BufferedInputStream = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    bis
  }

  def createBufferedInputStreamFor(inputFilePath: String): BufferedInputStream = {
    val inputFile = new File(inputFilePath)
    createBufferedInputStreamFor(inputFile)
  }

  /**
   * Comparing as sets rejects duplicates as well as out-of-range numbers. For example, (2, 1, 3)
   * passes, while (1, 1, 3) collapses to Set(1, 3) and throws. Passing guarantees that each value
   * minus 1 is a valid index into a 3-element array.
   */
  private def checkAxisOrder(mapc: Int, mapr: Int, maps: Int): Unit = {
    if (Set(mapc, mapr, maps) != Set(1, 2, 3))
      throw new IOException(s"Invalid axis order: MAPC=$mapc, MAPR=$mapr, MAPS=$maps")
  }

  /**
   * Multiplies in BigInt so a product above Int.MaxValue is caught rather than wrapping. It also
   * rejects any count whose 4-byte floats could not fit in the file. For 100 x 100 x 100 the count
   * is 1,000,000, which needs at least 4,000,000 bytes. A zero dimension yields 0 and empty
   * arrays.
   */
  private def checkedDataNumber(file: File, dims: Int*): Int = {
    val count = dims.foldLeft(BigInt(1))(_ * _)
    if (dims.exists(_ < 0) || count > Int.MaxValue || count * 4 > file.length())
      throw new IOException("Invalid map dimensions: " + dims.mkString(" x "))
    count.toInt
  }

  /**
   * NSYMBT counts bytes, so it may not exceed the file length.
   */
  private def checkSymmetryBytes(file: File, nsymbt: Int): Unit = {
    if (nsymbt < 0 || nsymbt > file.length())
      throw new IOException("Invalid NSYMBT: " + nsymbt)
  }

  /**
   * Reads the whole map. It returns the densities and a Crd for each of them in the same order,
   * and also stores both in the fields. Each header word is read into the shared 4-byte buffer in
   * file order, so no read may be skipped or reordered without shifting every later field.
   */
  def read2(file: File): (Array[Double], Array[Crd]) = {
    val bis = createBufferedInputStreamFor(file)

    var isEnded = false
    var charData = -1
    var buffer = Array.fill[Byte](4)(0)

    printProcess("reading first NC (= number of columns)")
    buffer = Array.fill[Byte](4)(0)
    charData = bis.read(buffer, 0, 4)
    // Every numeric field is decoded little-endian; a map written big-endian would decode to
    // different numbers here.
    NC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NC: " + NC)

    printProcess("reading NR(= number of rows)")
    charData = bis.read(buffer, 0, 4)
    NR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NR: " + NR)

    printProcess("reading NS (= number of sections)")
    charData = bis.read(buffer, 0, 4)
    NS = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NS: " + NS)

    printProcess("reading MODE")
    charData = bis.read(buffer, 0, 4)
    MODE = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MODE: " + MODE)

    printProcess("reading  NCSTART (= Number of first COLUMN  in map)")
    charData = bis.read(buffer, 0, 4)
    // On a freshly wrapped buffer a relative getInt starts at position 0, so it reads the same
    // four bytes as getInt(0) on the other lines.
    NCSTART = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NCSTART: " + NCSTART)

    printProcess("reading  NRSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    NRSTART = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NRSTART: " + NRSTART)

    printProcess("reading  NSSTART (= Number of first SECTION  in map)")
    charData = bis.read(buffer, 0, 4)
    NSSTART = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSSTART: " + NSSTART)

    printProcess("reading  NX (= Number of intervals along X)")
    charData = bis.read(buffer, 0, 4)
    val NX = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NX: " + NX)

    printProcess("reading  NY (= Number of intervals along Y)")
    charData = bis.read(buffer, 0, 4)
    val NY = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NY: " + NY)

    printProcess("reading  NZ (= Number of intervals along Z)")
    charData = bis.read(buffer, 0, 4)
    val NZ = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NZ: " + NZ)

    printProcess("reading  X length(= Cell Dimensions along X in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val xLength = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("xLength: " + xLength)

    printProcess("reading  Y length(= Cell Dimensions along Y in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val yLength = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("yLength: " + yLength)

    printProcess("reading  Z length(= Cell Dimensions along Z in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val zLength = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("zLength: " + zLength)

    cellSize(0) = xLength
    cellSize(1) = yLength
    cellSize(2) = zLength

    printProcess("reading  Alpha (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    alpha = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Alpha: " + alpha)

    printProcess("reading  Beta (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    beta = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Beta: " + beta)

    printProcess("reading  Gamma (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    gamma = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Gamma: " + gamma)

    printProcess("reading  MAPC")
    charData = bis.read(buffer, 0, 4)
    MAPC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPC: " + MAPC)

    printProcess("reading  MAPR")
    charData = bis.read(buffer, 0, 4)
    MAPR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPR: " + MAPR)

    printProcess("reading  MAPS")
    charData = bis.read(buffer, 0, 4)
    MAPS = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPS: " + MAPS)
    // Checked before the axis numbers are used as array indices below, where a value outside 1 to
    // 3 would throw ArrayIndexOutOfBoundsException.
    checkAxisOrder(MAPC, MAPR, MAPS)

    // Example: with MAPC=2, MAPR=1 and MAPS=3, columns run along y, so firstIndices becomes
    // (NRSTART, NCSTART, NSSTART).
    firstIndices(MAPC - 1) = NCSTART
    firstIndices(MAPR - 1) = NRSTART
    firstIndices(MAPS - 1) = NSSTART

    gridNumbers(0) = NX
    gridNumbers(1) = NY
    gridNumbers(2) = NZ

    // Because MAPC, MAPR and MAPS are a permutation of 1 to 3, these three lines set every entry
    // to cellSize(i) / gridNumbers(i). For example, a 60 Å cell with NX=120 gives 0.5 Å. A zero
    // grid number gives Infinity or NaN rather than an exception, because the division is in
    // Double.
    resolution(MAPC - 1) = cellSize(MAPC - 1) / gridNumbers(MAPC - 1)
    resolution(MAPR - 1) = cellSize(MAPR - 1) / gridNumbers(MAPR - 1)
    resolution(MAPS - 1) = cellSize(MAPS - 1) / gridNumbers(MAPS - 1)

    printProcess("reading  AMIN, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMIN = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMIN: " + AMIN)

    printProcess("reading  AMAX, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMAX = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMAX: " + AMAX)

    printProcess("reading  AMEAN, mean density value (average)")
    charData = bis.read(buffer, 0, 4)
    val AMEAN = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMEAN: " + AMEAN)

    printProcess("reading ISPG, space group number")
    charData = bis.read(buffer, 0, 4)
    val ISPG = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("ISPG: " + ISPG)

    printProcess("reading NSYMBT, number of bytes used for storing symmetry operators")
    charData = bis.read(buffer, 0, 4)
    // NSYMBT later sizes the symmetry buffer, after checkSymmetryBytes bounds it.
    val NSYMBT = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSYMBT: " + NSYMBT)

    printProcess("reading LSKFLG, flag for skew transformation, =0 none, =1 if follows")
    charData = bis.read(buffer, 0, 4)
    val LSKFLG = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("LSKFLG: " + LSKFLG)

    // A standard header always holds the 12 skew words, whatever LSKFLG says; neither is used
    // after this block.
    var skewMatrix = Array.fill[Array[Double]](3)(Array.fill[Double](3)(0.0))
    // The semicolon ends this statement; without it, the brace block on the next line would be
    // parsed as an argument to this call instead of as a separate block.
    var skewTransform = Array.fill[Double](3)(0.0);
    {
      printProcess("reading  Skew matrix S (in order S11, S12, S13, S21 etc)")
      // Nine matrix words are read row by row, then three translation words, for 12 words in all.
      for (i <- 0 until 3) {
        for (j <- 0 until 3) {
          charData = bis.read(buffer, 0, 4)
          val matrixValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
          skewMatrix(i)(j) = matrixValue
        }
      }
      println("skewMatrix:\n" + skewMatrix.map(_.mkString(", ")).mkString("\n"))

      for (i <- 0 until 3) {
        charData = bis.read(buffer, 0, 4)
        val matrixValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
        skewTransform(i) = matrixValue
      }
      println("Skew translation vector")
      println(skewTransform.mkString(", "))
    }

    // skips the given number of 4-byte header words
    val skipBytes = (numberOfByteToSkip: Int) => {
      for (x <- 0 until numberOfByteToSkip) {
        bis.read(buffer, 0, 4)
      }
    }

    // After the 25 leading words and the 12 skew words, skipping 15 more leaves the stream at word
    // 53, where the MAP tag starts.
    skipBytes(15)

    printProcess("Reading MAP, character string 'MAP ' to identify file type")
    charData = bis.read(buffer, 0, 4)
    // Each byte becomes one char, so the 4-byte tag turns into a 4-character string.
    val MAP = buffer.map(_.toChar).mkString("")
    println("MAP in byte buffer: " + buffer.mkString(","))
    println("MAP: " + MAP)

    printProcess("Reading MACHST, machine stamp indicating the machine type which wrote file")
    charData = bis.read(buffer, 0, 4)
    val MACHST = buffer.map(_.toChar).mkString("")
    println("MACHST: " + MACHST)

    printProcess("Reading ARMS, rms deviation of map from mean density")
    charData = bis.read(buffer, 0, 4)
    val ARMS = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("ARMS: " + ARMS)

    printProcess("Reading NLABL, number of labels being used")
    charData = bis.read(buffer, 0, 4)
    val NLABL = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NLABL: " + NLABL)

    printProcess("Reading LABEL ")
    // These 800 label bytes end the 256-word, 1024-byte header, so whatever follows starts right
    // after them.
    buffer = Array.fill[Byte](800)(0)
    charData = bis.read(buffer, 0, 800)
    val LABEL = buffer.map(_.toChar).mkString("")
    println("LABEL: " + LABEL)

    // The symmetry bytes are only printed; reading them moves the stream to the first density
    // value.
    if (NSYMBT > 0) {
      checkSymmetryBytes(file, NSYMBT)
      val symByteNumber = NSYMBT
      buffer = Array.fill[Byte](symByteNumber)(0)
      charData = bis.read(buffer, 0, symByteNumber)
      val symData = buffer.map(_.toChar).mkString("")
      println("symData: " + symData)
    }

    // Restores a 4-byte buffer for the density loop after the label and symmetry reads resized it.
    buffer = Array.fill[Byte](4)(0)
    val dataNumber = checkedDataNumber(file, NC, NR, NS)

    electronDensityValues = Array.fill[Double](dataNumber)(0.0)
    // Each 4-byte float is widened to Double and stored at the same position it has in the file.
    for (i <- 0 until dataNumber) {
      charData = bis.read(buffer, 0, 4)
      val edValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat.toDouble
      electronDensityValues(i) = edValue
    }
    bis.close()

    calculateUnitCellCoodinateSystem()

    // Uses the variant that does not add minimumCrd, so the previous minimumCrd has no effect on
    // the new one. For example, in an orthogonal cell with 0.5 Å spacing, firstIndices (-10, 0, 4)
    // gives roughly (-5, 0, 2).
    minimumCrd = getCrdFromIndicesInArray2(firstIndices)
    println("Smallest crd: " + minimumCrd.mkString(", "))
    println("Resolution: " + resolution.mkString(", "))

    var indices = Array.fill[Int](3)(0)
    val values = Array.fill[Int](3)(0)

    coordinates = Array.fill[Crd](dataNumber)(null)
    // The loops go section, row, column from outermost to innermost, matching the file order of
    // electronDensityValues.
    for (iS <- 0 until NS) {
      for (iR <- 0 until NR) {
        for (iC <- 0 until NC) {
          // Each counter is stored under the axis it runs along, so indices ends up in x, y, z
          // order as getCrdFromIndices2 expects.
          indices(MAPS - 1) = iS
          indices(MAPR - 1) = iR
          indices(MAPC - 1) = iC

          val crd = getCrdFromIndices2(indices)
          // Flattens in file order. For example, with NC=4 and NR=3, the point iC=1, iR=2, iS=1
          // lands at 1 + 4·2 + 12·1 = 21.
          val index = iC + NC * iR + NR * NC * iS

          coordinates(index) = crd
        }
      }
    }
    // Prints the coordinate of the last grid point, which is the far corner of the stored box.
    coordinates.takeRight(1).foreach(println)
    (electronDensityValues, coordinates)
  }

  /**
   * Parses the header and densities exactly as read2 does and updates the same fields, but returns
   * nothing and never fills coordinates; it only prints the coordinates of section 0.
   */
  def read(file: File): Unit = {
    val bis = createBufferedInputStreamFor(file)

    var isEnded = false
    var charData = -1
    var buffer = Array.fill[Byte](4)(0)

    printProcess("reading first NC (= number of columns)")
    buffer = Array.fill[Byte](4)(0)
    charData = bis.read(buffer, 0, 4)
    NC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NC: " + NC)

    printProcess("reading NR(= number of rows)")
    charData = bis.read(buffer, 0, 4)
    NR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NR: " + NR)

    printProcess("reading NS (= number of sections)")
    charData = bis.read(buffer, 0, 4)
    NS = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NS: " + NS)

    printProcess("reading MODE")
    charData = bis.read(buffer, 0, 4)
    MODE = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MODE: " + MODE)

    printProcess("reading  NCSTART (= Number of first COLUMN  in map)")
    charData = bis.read(buffer, 0, 4)
    NCSTART = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NCSTART: " + NCSTART)

    printProcess("reading  NRSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    NRSTART = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NRSTART: " + NRSTART)

    printProcess("reading  NSSTART (= Number of first SECTION  in map)")
    charData = bis.read(buffer, 0, 4)
    NSSTART = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSSTART: " + NSSTART)

    printProcess("reading  NX (= Number of intervals along X)")
    charData = bis.read(buffer, 0, 4)
    val NX = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NX: " + NX)

    printProcess("reading  NY (= Number of intervals along Y)")
    charData = bis.read(buffer, 0, 4)
    val NY = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NY: " + NY)

    printProcess("reading  NZ (= Number of intervals along Z)")
    charData = bis.read(buffer, 0, 4)
    val NZ = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NZ: " + NZ)

    printProcess("reading  X length(= Cell Dimensions along X in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val xLength = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("xLength: " + xLength)

    printProcess("reading  Y length(= Cell Dimensions along Y in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val yLength = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("yLength: " + yLength)

    printProcess("reading  Z length(= Cell Dimensions along Z in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val zLength = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("zLength: " + zLength)

    cellSize(0) = xLength
    cellSize(1) = yLength
    cellSize(2) = zLength

    printProcess("reading  Alpha (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    alpha = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Alpha: " + alpha)

    printProcess("reading  Beta (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    beta = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Beta: " + beta)

    printProcess("reading  Gamma (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    gamma = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Gamma: " + gamma)

    printProcess("reading  MAPC")
    charData = bis.read(buffer, 0, 4)
    // These locals shadow the MAPC, MAPR and MAPS fields, so read leaves those fields unchanged
    // and uses the local values for its index permutation.
    val MAPC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPC: " + MAPC)

    printProcess("reading  MAPR")
    charData = bis.read(buffer, 0, 4)
    val MAPR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPR: " + MAPR)

    printProcess("reading  MAPS")
    charData = bis.read(buffer, 0, 4)
    val MAPS = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPS: " + MAPS)
    checkAxisOrder(MAPC, MAPR, MAPS)

    firstIndices(MAPC - 1) = NCSTART
    firstIndices(MAPR - 1) = NRSTART
    firstIndices(MAPS - 1) = NSSTART

    gridNumbers(0) = NX
    gridNumbers(1) = NY
    gridNumbers(2) = NZ

    resolution(MAPC - 1) = cellSize(MAPC - 1) / gridNumbers(MAPC - 1)
    resolution(MAPR - 1) = cellSize(MAPR - 1) / gridNumbers(MAPR - 1)
    resolution(MAPS - 1) = cellSize(MAPS - 1) / gridNumbers(MAPS - 1)

    printProcess("reading  AMIN, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMIN = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMIN: " + AMIN)

    printProcess("reading  AMAX, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMAX = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMAX: " + AMAX)

    printProcess("reading  AMEAN, mean density value (average)")
    charData = bis.read(buffer, 0, 4)
    val AMEAN = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMEAN: " + AMEAN)

    printProcess("reading ISPG, space group number")
    charData = bis.read(buffer, 0, 4)
    val ISPG = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("ISPG: " + ISPG)

    printProcess("reading NSYMBT, number of bytes used for storing symmetry operators")
    charData = bis.read(buffer, 0, 4)
    val NSYMBT = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSYMBT: " + NSYMBT)

    printProcess("reading LSKFLG, flag for skew transformation, =0 none, =1 if follows")
    charData = bis.read(buffer, 0, 4)
    val LSKFLG = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("LSKFLG: " + LSKFLG)

    var skewMatrix = Array.fill[Array[Double]](3)(Array.fill[Double](3)(0.0))
    // As in read2, the semicolon keeps the following brace block from being taken as an argument
    // to this call.
    var skewTransform = Array.fill[Double](3)(0.0);
    // the 12 skew words are always in a standard header
    {
      printProcess("reading  Skew matrix S (in order S11, S12, S13, S21 etc)")
      for (i <- 0 until 3) {
        for (j <- 0 until 3) {
          charData = bis.read(buffer, 0, 4)
          val matrixValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
          skewMatrix(i)(j) = matrixValue
        }
      }
      println("skewMatrix:\n" + skewMatrix.map(_.mkString(", ")).mkString("\n"))

      for (i <- 0 until 3) {
        charData = bis.read(buffer, 0, 4)
        val matrixValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
        skewTransform(i) = matrixValue
      }
      println("Skew translation vector")
      println(skewTransform.mkString(", "))
    }

    // skips the given number of 4-byte header words
    val skipBytes = (numberOfByteToSkip: Int) => {
      for (x <- 0 until numberOfByteToSkip) {
        bis.read(buffer, 0, 4)
      }
    }

    skipBytes(15)

    printProcess("Reading MAP, character string 'MAP ' to identify file type")
    charData = bis.read(buffer, 0, 4)
    val MAP = buffer.map(_.toChar).mkString("")
    println("MAP in byte buffer: " + buffer.mkString(","))
    println("MAP: " + MAP)

    printProcess("Reading MACHST, machine stamp indicating the machine type which wrote file")
    charData = bis.read(buffer, 0, 4)
    val MACHST = buffer.map(_.toChar).mkString("")
    println("MACHST: " + MACHST)

    printProcess("Reading ARMS, rms deviation of map from mean density")
    charData = bis.read(buffer, 0, 4)
    val ARMS = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("ARMS: " + ARMS)

    printProcess("Reading NLABL, number of labels being used")
    charData = bis.read(buffer, 0, 4)
    val NLABL = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NLABL: " + NLABL)

    printProcess("Reading LABEL ")
    buffer = Array.fill[Byte](800)(0)
    charData = bis.read(buffer, 0, 800)
    val LABEL = buffer.map(_.toChar).mkString("")
    println("LABEL: " + LABEL)

    if (NSYMBT > 0) {
      checkSymmetryBytes(file, NSYMBT)
      val symByteNumber = NSYMBT
      buffer = Array.fill[Byte](symByteNumber)(0)
      charData = bis.read(buffer, 0, symByteNumber)
      val symData = buffer.map(_.toChar).mkString("")
      println("symData: " + symData)
    }

    buffer = Array.fill[Byte](4)(0)
    val dataNumber = checkedDataNumber(file, NC, NR, NS)

    electronDensityValues = Array.fill[Double](dataNumber)(0.0)
    for (i <- 0 until dataNumber) {
      charData = bis.read(buffer, 0, 4)
      val edValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat.toDouble
      electronDensityValues(i) = edValue
    }
    bis.close()

    calculateUnitCellCoodinateSystem()

    minimumCrd = getCrdFromIndicesInArray2(firstIndices)
    println("Smallest crd: " + minimumCrd.mkString(", "))
    println("Resolution: " + resolution.mkString(", "))

    var indices = Array.fill[Int](3)(0)

    // Only section 0 is visited, so the printout covers NR × NC points.
    for (iS <- 0 until 1) {
      for (iR <- 0 until NR) {
        for (iC <- 0 until NC) {
          indices(MAPS - 1) = iS
          indices(MAPR - 1) = iR
          indices(MAPC - 1) = iC

          val crd = getCrdFromIndices2(indices)
          println(s"iS: $iS, iR: $iR, iC: $iC  crd: ", crd)
        }
      }
    }
  }

  /**
   * Treats the axes as orthogonal and ignores the cell angles: each coordinate is index ×
   * resolution + minimumCrd on its own axis. For example, index 4 with 0.5 Å spacing and an offset
   * of -5 gives -3.
   */
  def getCrdFromIndices(indices: Array[Int]): Crd = {
    val x = getCrdFromIndex(indices(0), 0)
    val y = getCrdFromIndex(indices(1), 1)
    val z = getCrdFromIndex(indices(2), 2)
    Crd(x, y, z)
  }

  /**
   * Same orthogonal mapping as the Crd overload, returned as a plain array in x, y, z order.
   */
  def getCrdFromIndicesInArray(indices: Array[Int]): Array[Double] = {
    val x = getCrdFromIndex(indices(0), 0)
    val y = getCrdFromIndex(indices(1), 1)
    val z = getCrdFromIndex(indices(2), 2)
    Array(x, y, z)
  }

  /**
   * Orthogonal mapping from three separate indices instead of an array.
   */
  def getCrdFromIndices(indexX: Int, indexY: Int, indexZ: Int): Crd = {
    val x = getCrdFromIndex(indexX, 0)
    val y = getCrdFromIndex(indexY, 1)
    val z = getCrdFromIndex(indexZ, 2)
    Crd(x, y, z)
  }

  def getCrdFromIndicesInArray(indexX: Int, indexY: Int, indexZ: Int): Array[Double] = {
    val x = getCrdFromIndex(indexX, 0)
    val y = getCrdFromIndex(indexY, 1)
    val z = getCrdFromIndex(indexZ, 2)
    Array(x, y, z)
  }

  /**
   * crdType selects the axis, 0 = x, 1 = y, 2 = z; any other value throws a MatchError.
   */
  def getCrdFromIndex(index: Int, crdType: Int): Double = {
    crdType match {
      case 0 => index * resolution(0) + minimumCrd(0)
      case 1 => index * resolution(1) + minimumCrd(1)
      case 2 => index * resolution(2) + minimumCrd(2)
    }
  }

  /**
   * Oblique-cell mapping: each index times its axis spacing scales that axis direction, and the
   * three vectors are summed and offset by minimumCrd. In a cell with γ ≠ 90°, a step in y
   * therefore also moves the x coordinate.
   */
  def getCrdFromIndices2(indices: Array[Int]): Crd = {
    val x = getCrdFromIndex2(indices(0), 0)
    val y = getCrdFromIndex2(indices(1), 1)
    val z = getCrdFromIndex2(indices(2), 2)
    val finalCrd = x + y + z + minimumCrd
    finalCrd
  }

  /**
   * Same sum as getCrdFromIndices2, but built from getCrdFromIndex3.
   */
  def getCrdFromIndices3(indices: Array[Int]): Crd = {
    val x = getCrdFromIndex3(indices(0), 0)
    val y = getCrdFromIndex3(indices(1), 1)
    val z = getCrdFromIndex3(indices(2), 2)
    val finalCrd = x + y + z + minimumCrd
    finalCrd
  }

  /**
   * Same vector sum as getCrdFromIndices2 without the minimumCrd offset, which is why it can
   * compute minimumCrd itself.
   */
  def getCrdFromIndicesInArray2(indices: Array[Int]): Array[Double] = {
    val x = getCrdFromIndex2(indices(0), 0)
    val y = getCrdFromIndex2(indices(1), 1)
    val z = getCrdFromIndex2(indices(2), 2)
    val finalCrd = x + y + z
    finalCrd.toArray
  }

  /**
   * Scales the unit direction of the chosen axis by index × resolution of that axis. It needs
   * calculateUnitCellCoodinateSystem to have run first, and any crdType outside 0 to 2 throws a
   * MatchError.
   */
  def getCrdFromIndex2(index: Int, crdType: Int): Crd = {
    crdType match {
      case 0 => xAxis * (index * resolution(0))
      case 1 => yAxis * (index * resolution(1))
      case 2 => zAxis * (index * resolution(2))
    }
  }

  /**
   * For the y and z axes, each Cartesian component is scaled by the resolution of that component's
   * axis rather than the stepping axis. For example, yAxis (0.5, 0.87, 0) with resolutions (1, 2,
   * 3) and index 1 gives (0.5, 1.74, 0).
   */
  def getCrdFromIndex3(index: Int, crdType: Int): Crd = {
    crdType match {
      case 0 => xAxis * (index * resolution(0))
      case 1 => {
        val x = yAxis.x * (index * resolution(0))
        val y = yAxis.y * (index * resolution(1))
        val z = yAxis.z * (index * resolution(2))
        Crd(x, y, z)
      }
      case 2 => {
        val x = zAxis.x * (index * resolution(0))
        val y = zAxis.y * (index * resolution(1))
        val z = zAxis.z * (index * resolution(2))
        Crd(x, y, z)
      }
    }
  }

  /**
   * Builds the cell edges in a Cartesian frame: a along x, b in the xy plane at angle γ, and c
   * placed so its angles to a and b are β and α. Each edge is stored only after getNormal(). It
   * must run after the header has set cellSize and the angles.
   */
  def calculateUnitCellCoodinateSystem(): Unit = {
    val alpha = toRadians(this.alpha)
    val beta = toRadians(this.beta)
    val gamma = toRadians(this.gamma)

    val cosGamma = cos(gamma)
    val sinGamma = sin(gamma)
    val cosBeta = cos(beta)
    val cosAlpha = cos(alpha)

    // The y component of the c edge divided by c; for α = β = γ = 90° it is (0 − 0·0)/1 = 0, up to
    // floating-point rounding.
    val c1 = (cosAlpha - cosBeta * cosGamma) / sinGamma
    // Accumulates the unscaled edges, which gives the cell's far corner; it is only printed.
    var maxCrd = Crd(0.0, 0.0, 0.0)

    val a = cellSize(0)
    xAxis = Crd(a, 0.0, 0.0)
    println("X-axis: " + xAxis)
    maxCrd = maxCrd + xAxis
    // The full-length edge is printed and added to maxCrd before getNormal() replaces it, so
    // maxCrd gets the real lengths.
    xAxis = xAxis.getNormal()

    val b = cellSize(1)
    yAxis = Crd(b * cosGamma, b * sinGamma, 0.0)
    println("Y-axis: " + yAxis)
    maxCrd = maxCrd + yAxis
    yAxis = yAxis.getNormal()

    val c = cellSize(2)
    // The remaining z component that completes c. A set of angles that cannot form a cell makes
    // the square root argument negative, which gives NaN rather than an exception.
    val z = c * sqrt(1.0 - cosBeta * cosBeta - c1 * c1)
    zAxis = Crd(c * cosBeta, c * c1, z)
    println("Z-axis: " + zAxis)
    maxCrd = maxCrd + zAxis
    zAxis = zAxis.getNormal()
    println("maxCrd: " + maxCrd)
  }

}
