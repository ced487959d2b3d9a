/*
 * Reads a little-endian map file's 1024-byte header one field at a time, logs each field to
 * standard output, and writes a second file built from it. write copies the header and symmetry
 * bytes unchanged and then appends the caller's values as 32-bit floats in place of the grid.
 * update copies the grid as well but replaces the LSKFLG word with a given flag and the twelve
 * skew words with rotMatrix and tVec. update_orig parses the input without writing anything,
 * closes its streams and then calls update. All three walk the header in the same field order and
 * use the same stream helpers, countWithinFile for header-given sizes, and printProcess for log
 * banners.
 */
package raltanix.tinker.converter.edm.writer

import java.io._
import java.nio.{ByteOrder, ByteBuffer}

/**
 * Holds no fields. Each public method opens its own input and output streams for the files it is
 * given, so calls share no state beyond the files on disk.
 */
class CCP4Writer {

  /**
   * Prints a blank line and then the text between two dashed rules. Every header step calls it
   * before reading, so the log shows one banner per field.
   */
  def printProcess(line:String) = {
    println()
    println("-----------------------------------------------------")
    println(line)
    println("-----------------------------------------------------")
  }

  /**
   * Multiplies the counts and returns the product, throwing IOException on a negative count, or
   * when the product times unitBytes exceeds the input file's total length or Int.MaxValue. For
   * example, Seq(64, 64, 64) with unitBytes 4 returns 262144 if the file holds at least 1048576
   * bytes. An empty Seq returns 1. A zero count makes the product 0, which passes every check and
   * returns 0.
   */
  private def countWithinFile(counts:Seq[Int], unitBytes:Int, file:File):Int = {
    // Long, so that multiplying an Int-range total by another Int cannot wrap before the
    // comparison sees it.
    var total = 1L
    for (c <- counts) {
      if (c < 0) throw new IOException("negative size in map header: " + c)
      total *= c
      // Checked after every factor, so the running total never passes Int.MaxValue and the next
      // multiplication always fits in a Long. The bound is the whole file length, header included.
      if (total * unitBytes > file.length() || total * unitBytes > Int.MaxValue)
        throw new IOException("size in map header exceeds file length: " + counts.mkString(" x "))
    }
    // The loop's check has kept total within Int range, so this narrowing is exact.
    total.toInt
  }

  /**
   * Opening throws FileNotFoundException if the file is missing or unreadable. The caller owns the
   * returned stream, and closing it also closes the file stream beneath.
   */
  def createBufferedInputStreamFor(inputFile:File):BufferedInputStream = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    bis
  }

  /**
   * Builds a File from the path, so a relative path resolves against the process's working
   * directory, and then defers to the File overload.
   */
  def createBufferedInputStreamFor(inputFilePath:String):BufferedInputStream = {
    val inputFile = new File(inputFilePath)
    createBufferedInputStreamFor(inputFile)
  }

  /**
   * Opening creates the file, or truncates an existing one to zero length, before anything is
   * written. Bytes reach disk only when the buffer fills, is flushed, or the stream is closed.
   */
  def createBufferedOutputStreamFor(outputFile:File):BufferedOutputStream = {
    val fos = new FileOutputStream(outputFile);
    val bos = new BufferedOutputStream(fos);
    bos
  }

  def createBufferedOutputStreamFor(outputFilePath:String):BufferedOutputStream = {
    val outputFile = new File(outputFilePath);
    createBufferedOutputStreamFor(outputFile)
  }

  /**
   * Copies the input from the first header word through the symmetry bytes, then writes each
   * edValues entry as a little-endian 32-bit float. The input's grid values are never read, so the
   * output is 1024 + NSYMBT + 4 * edValues.length bytes whatever NC, NR and NS say. For example,
   * 1000 values with NSYMBT 0 give a 5024-byte file. The finally block closes both streams even
   * when a read or countWithinFile throws.
   */
  def write(edValues:Array[Double], inFile:File, outFile:File): Unit = {

    val bis = createBufferedInputStreamFor(inFile)
    val bos = createBufferedOutputStreamFor(outFile)
    try {

    val isEnded = false
    var charData:Int = -1
    // One small array serves every header word. Each read fills it, ByteBuffer.wrap views it for
    // decoding, and bos.write copies its bytes out before the next read overwrites them.
    var buffer = Array.fill[Byte](4)(0)

    printProcess("reading first NC (= number of columns)")
    buffer = Array.fill[Byte](4)(0)
    // The byte count returned by each read goes into charData, and no header step looks at it.
    charData = bis.read(buffer, 0, 4)
    // getInt(0) decodes the four bytes least significant first, so bytes 64, 0, 0, 0 give 64. What
    // reaches the output is the raw bytes, not the decoded value.
    val NC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NC: " + NC)
    bos.write(buffer, 0, 4)

    printProcess("reading NR(= number of rows)")
    charData = bis.read(buffer, 0, 4)
    val NR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NR: " + NR)
    bos.write(buffer, 0, 4)

    printProcess("reading NS (= number of sections)")
    charData = bis.read(buffer, 0, 4)
    val NS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NS: " + NS)
    bos.write(buffer, 0, 4)

    printProcess("reading MODE")
    charData = bis.read(buffer, 0, 4)
    val MODE =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MODE: " + MODE)
    bos.write(buffer, 0, 4)

    printProcess("reading  NCSTART (= Number of first COLUMN  in map)")
    charData = bis.read(buffer, 0, 4)
    val NCSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NCSTART: " + NCSTART)
    bos.write(buffer, 0, 4)

    printProcess("reading  NCSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    val NRSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NRSTART: " + NRSTART)
    bos.write(buffer, 0, 4)

    printProcess("reading  NCSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    val NSSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSSTART: " + NSSTART)
    bos.write(buffer, 0, 4)

    printProcess("reading  NX (= Number of intervals along X)")
    charData = bis.read(buffer, 0, 4)
    val NX =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NX: " + NX)
    bos.write(buffer, 0, 4)

    printProcess("reading  NY (= Number of intervals along Y)")
    charData = bis.read(buffer, 0, 4)
    val NY =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NY: " + NY)
    bos.write(buffer, 0, 4)

    printProcess("reading  NZ (= Number of intervals along Z)")
    charData = bis.read(buffer, 0, 4)
    val NZ =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NZ: " + NZ)
    bos.write(buffer, 0, 4)

    printProcess("reading  X length(= Cell Dimensions alogn X in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    // getFloat with no index reads from position 0 of the fresh wrap, the same as getFloat(0), and
    // treats the bytes as an IEEE 754 single.
    val xLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("xLength: " + xLength)
    bos.write(buffer, 0, 4)

    printProcess("reading  Y length(= Cell Dimensions alogn Y in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val yLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("yLength: " + yLength)
    bos.write(buffer, 0, 4)

    printProcess("reading  Z length(= Cell Dimensions alogn Z in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val zLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("zLength: " + zLength)
    bos.write(buffer, 0, 4)

    printProcess("reading  Alpha (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val alpha =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Alpha: " + alpha )
    bos.write(buffer, 0, 4)

    printProcess("reading  Beta (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val beta =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Beta: " + beta)
    bos.write(buffer, 0, 4)

    printProcess("reading  Gamma (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val gamma =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Gamma: " + gamma)
    bos.write(buffer, 0, 4)

    printProcess("reading  MAPC")
    charData = bis.read(buffer, 0, 4)
    val MAPC =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPC: " + MAPC )
    bos.write(buffer, 0, 4)

    printProcess("reading  MAPR")
    charData = bis.read(buffer, 0, 4)
    val MAPR =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPR: " + MAPR)
    bos.write(buffer, 0, 4)

    printProcess("reading  MAPS")
    charData = bis.read(buffer, 0, 4)
    val MAPS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPS: " + MAPS)
    bos.write(buffer, 0, 4)

    printProcess("reading  AMIN, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMIN =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMIN: " + AMIN)
    bos.write(buffer, 0, 4)

    printProcess("reading  AMAX, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMAX =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMAX: " + AMAX)
    bos.write(buffer, 0, 4)

    printProcess("reading  AMEAN, mean density value (average)")
    charData = bis.read(buffer, 0, 4)
    val AMEAN =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMEAN: " + AMEAN)
    bos.write(buffer, 0, 4)

    printProcess("reading ISPG, space group number")
    charData = bis.read(buffer, 0, 4)
    val ISPG =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("ISPG: " +ISPG )
    bos.write(buffer, 0, 4)

    printProcess("reading NSYMBT, number of bytes used for storing symmetry operators")
    charData = bis.read(buffer, 0, 4)
    // NSYMBT matters beyond the log: it sizes the symmetry block that is copied after the labels.
    val NSYMBT =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSYMBT: " + NSYMBT)
    bos.write(buffer, 0, 4)

    printProcess("reading LSKFLG, flag for skew transformation, =0 none, =1 if follows")
    charData = bis.read(buffer, 0, 4)
    // getInt with no index also decodes from position 0.
    val LSKFLG =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("LSKFLG: " + LSKFLG)

    // The flag is re-encoded from its decoded value instead of copying buffer. Because the byte
    // order is little-endian both ways, the four bytes written equal the four read.
    val wBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(LSKFLG).array()
    bos.write(wBuffer,0,4)

    var skewMatrix = Array.fill[Double](3,3)(0)
    var skewTransform = Array.fill[Double](3)(0);

    // the 12 skew words are always in a standard header, and all are copied
    {
      printProcess("reading  Skew matrix S (in order S11, S12, S13, S21 etc)")
      for(i<-0 until 3){
        for(j<-0 until 3){
          charData = bis.read(buffer, 0, 4)
          val matrixValue =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
          // The decoded matrix serves only the log line below. The raw bytes are what gets copied.
          skewMatrix(i)(j) = matrixValue
          bos.write(buffer, 0, 4)
        }
      }
      println("skewMatrix:\n" + skewMatrix.map(_.mkString(", ")).mkString("\n"))
      // The three words after the matrix are copied without being decoded.
      for(i<-0 until 3) {
        charData = bis.read(buffer, 0, 4)
        bos.write(buffer, 0, 4)
      }
    }

    val skipBytes = (numberOfByteToSkip:Int) =>{
      for(x<-0 until numberOfByteToSkip){
      }
    }

    // copies the given number of 4-byte words from the input to the output
    val skipBytes2 = (numberOfByteToSkip:Int) => {
      // The argument counts words, so 15 becomes a 60-byte array. That array replaces buffer, and
      // the 4-byte reads after the call must reset it first.
      var num = numberOfByteToSkip*4
      buffer = Array.fill[Byte](num)(0)
      bis.read(buffer,0,num)
      // Logs the raw signed byte values, separated by commas.
      println("skipped part in byte buffer: " +(buffer).mkString(","))
      bos.write(buffer, 0, num)
    }

    // LSKFLG ends at word 25. The 12 skew words plus these 15 bring the copy to 52 words, or 208
    // bytes, which is where MAP starts.
    skipBytes2(15)

    // Back to four bytes because skipBytes2 left buffer at 60, and the MAP and MACHST strings are
    // built from the whole array.
    buffer = Array.fill[Byte](4)(0)
    printProcess("Reading MAP, character string 'MAP ' to identify file type")
    charData = bis.read(buffer, 0, 4)
    // Each byte becomes one char, so the four bytes show as a four-character string.
    val MAP =( buffer).map(_.toChar).mkString("")
    println("MAP in byte buffer: " +(buffer).mkString(","))
    println("MAP: " + MAP)
    bos.write(buffer, 0, 4)

    printProcess("Reading MACHST, machine stamp indicating the machine type which wrote file")
    charData = bis.read(buffer, 0, 4)
    val MACHST =( buffer).map(_.toChar).mkString("")
    println("MACHST: " + MACHST)
    bos.write(buffer, 0, 4)

    printProcess("Reading ARMS, rms deviation of map from mean density")
    charData = bis.read(buffer, 0, 4)
    val ARMS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("ARMS: " + ARMS)
    bos.write(buffer, 0, 4)

    printProcess("Reading NLABL, number of labels being used")
    charData = bis.read(buffer, 0, 4)
    val NLABL =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NLABL: " + NLABL)
    bos.write(buffer, 0, 4)

    printProcess("Reading LABEL ")
    // MAP, MACHST, ARMS and NLABL end at byte 224, and these 800 bytes bring the header to 1024.
    // All 800 are copied whatever NLABL says.
    buffer = Array.fill[Byte](800)(0)
    charData = bis.read(buffer, 0, 800)
    val LABEL = buffer.map(_.toChar).mkString("")
    println("LABEL: " + LABEL)
    bos.write(buffer, 0, 800)

    // With NSYMBT zero or negative, no symmetry bytes are read or written, and edValues follow the
    // 1024-byte header directly.
    if(NSYMBT>0){
      // The value is capped so that NSYMBT fits the input file length. For example, NSYMBT
      // 80 reads and copies 80 bytes.
      val symByteNumber = countWithinFile(Seq(NSYMBT), 1, inFile)
      buffer = Array.fill[Byte](symByteNumber)(0)
      charData = bis.read(buffer, 0, symByteNumber)
      val symData =  buffer.map(_.toChar).mkString("")
      println("symData: " + symData)
      bos.write(buffer, 0, symByteNumber)
    }

    // The number of values written comes from edValues alone. Nothing compares it with NC * NR *
    // NS.
    val dataNumber = edValues.length
    buffer = Array.fill[Byte](4)(0)
    for(i<-0 until dataNumber){
      val edValue =edValues(i)
      if(i<5) println(i + ": " + edValue)
      // Each Double is narrowed to a Float, losing anything beyond single precision. For example,
      // 0.1 is stored as the nearest float, about 0.100000001.
      val newBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(edValue.toFloat).array()
      bos.write(newBuffer,0,4)
    }

    } finally {
      // Closing bos flushes what is still buffered. Without this step the tail of the output might
      // never reach the file.
      bis.close()
      bos.close()
    }
  }

  /**
   * Copies inFile to outFile like write, but keeps the input's grid values and rewrites the skew
   * block. The output's LSKFLG word becomes skewFlag, the input's twelve skew words are read and
   * dropped, and rotMatrix's rows and then tVec are written in their place as little-endian
   * floats. Input and output stay at the same offsets only if rotMatrix supplies nine values and
   * tVec three. For example, a 3x3 identity and (0, 0, 0) write 1, 0, 0, 0, 1, 0, 0, 0, 1, 0, 0,
   * 0.
   */
  def update(inFile:File, outFile:File, tVec:Array[Double], rotMatrix:Array[Array[Double]], skewFlag:Int=0): Unit = {

    val bis = createBufferedInputStreamFor(inFile)
    val bos = createBufferedOutputStreamFor(outFile)
    try {

    val isEnded = false
    var charData:Int = -1
    var buffer = Array.fill[Byte](4)(0)

    printProcess("reading first NC (= number of columns)")
    buffer = Array.fill[Byte](4)(0)
    charData = bis.read(buffer, 0, 4)
    val NC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NC: " + NC)
    bos.write(buffer, 0, 4)

    printProcess("reading NR(= number of rows)")
    charData = bis.read(buffer, 0, 4)
    val NR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NR: " + NR)
    bos.write(buffer, 0, 4)

    printProcess("reading NS (= number of sections)")
    charData = bis.read(buffer, 0, 4)
    val NS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NS: " + NS)
    bos.write(buffer, 0, 4)

    printProcess("reading MODE")
    charData = bis.read(buffer, 0, 4)
    val MODE =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MODE: " + MODE)
    bos.write(buffer, 0, 4)

    printProcess("reading  NCSTART (= Number of first COLUMN  in map)")
    charData = bis.read(buffer, 0, 4)
    val NCSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NCSTART: " + NCSTART)
    bos.write(buffer, 0, 4)

    printProcess("reading  NCSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    val NRSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NRSTART: " + NRSTART)
    bos.write(buffer, 0, 4)

    printProcess("reading  NCSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    val NSSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSSTART: " + NSSTART)
    bos.write(buffer, 0, 4)

    printProcess("reading  NX (= Number of intervals along X)")
    charData = bis.read(buffer, 0, 4)
    val NX =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NX: " + NX)
    bos.write(buffer, 0, 4)

    printProcess("reading  NY (= Number of intervals along Y)")
    charData = bis.read(buffer, 0, 4)
    val NY =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NY: " + NY)
    bos.write(buffer, 0, 4)

    printProcess("reading  NZ (= Number of intervals along Z)")
    charData = bis.read(buffer, 0, 4)
    val NZ =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NZ: " + NZ)
    bos.write(buffer, 0, 4)

    printProcess("reading  X length(= Cell Dimensions alogn X in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val xLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("xLength: " + xLength)
    bos.write(buffer, 0, 4)

    printProcess("reading  Y length(= Cell Dimensions alogn Y in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val yLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("yLength: " + yLength)
    bos.write(buffer, 0, 4)

    printProcess("reading  Z length(= Cell Dimensions alogn Z in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val zLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("zLength: " + zLength)
    bos.write(buffer, 0, 4)

    printProcess("reading  Alpha (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val alpha =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Alpha: " + alpha )
    bos.write(buffer, 0, 4)

    printProcess("reading  Beta (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val beta =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Beta: " + beta)
    bos.write(buffer, 0, 4)

    printProcess("reading  Gamma (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val gamma =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Gamma: " + gamma)
    bos.write(buffer, 0, 4)

    printProcess("reading  MAPC")
    charData = bis.read(buffer, 0, 4)
    val MAPC =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPC: " + MAPC )
    bos.write(buffer, 0, 4)

    printProcess("reading  MAPR")
    charData = bis.read(buffer, 0, 4)
    val MAPR =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPR: " + MAPR)
    bos.write(buffer, 0, 4)

    printProcess("reading  MAPS")
    charData = bis.read(buffer, 0, 4)
    val MAPS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPS: " + MAPS)
    bos.write(buffer, 0, 4)

    printProcess("reading  AMIN, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMIN =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMIN: " + AMIN)
    bos.write(buffer, 0, 4)

    printProcess("reading  AMAX, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMAX =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMAX: " + AMAX)
    bos.write(buffer, 0, 4)

    printProcess("reading  AMEAN, mean density value (average)")
    charData = bis.read(buffer, 0, 4)
    val AMEAN =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMEAN: " + AMEAN)
    bos.write(buffer, 0, 4)

    printProcess("reading ISPG, space group number")
    charData = bis.read(buffer, 0, 4)
    val ISPG =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("ISPG: " +ISPG )
    bos.write(buffer, 0, 4)

    printProcess("reading NSYMBT, number of bytes used for storing symmetry operators")
    charData = bis.read(buffer, 0, 4)
    val NSYMBT =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSYMBT: " + NSYMBT)
    bos.write(buffer, 0, 4)

    printProcess("reading LSKFLG, flag for skew transformation, =0 none, =1 if follows")
    charData = bis.read(buffer, 0, 4)
    val LSKFLG =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    // The input's flag is only logged. The stream has already moved past it, and the caller's flag
    // is written in its place.
    println("LSKFLG: " + LSKFLG)

    println("skew flag: " + skewFlag)

    // skewFlag is written as given. With the default of 0, the output's flag is 0 even though the
    // skew words below are filled.
    val wBuffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(skewFlag).array()
    bos.write(wBuffer,0,4)

    var skewMatrix = Array.fill[Double](3,3)(0)
    var skewTransform = Array.fill[Double](3)(0);

    // The input's twelve skew words, always in a standard header, are consumed here without being
    // copied.
    {
      printProcess("reading  Skew matrix S (in order S11, S12, S13, S21 etc)")
      for(i<-0 until 3){
        for(j<-0 until 3){
          charData = bis.read(buffer, 0, 4)
          val matrixValue =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
          skewMatrix(i)(j) = matrixValue
        }
      }
      println("skewMatrix:\n" + skewMatrix.map(_.mkString(", ")).mkString("\n"))
      for(i<-0 until 3) {
        charData = bis.read(buffer, 0, 4)
        val matrixValue = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
        skewTransform(i) = matrixValue
      }
    }

    println("///[ translation vector ]///")
    // Row-major order: rotMatrix(0) fills the first three skew words, in the same S11, S12, S13,
    // S21 order as the input read above.
    for(row <-rotMatrix){
      for(y <- row){
        // y.toFloat narrows each Double to single precision before encoding.
        val data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(y.toFloat).array()
        bos.write(data,0,4)
      }
      println(row.mkString(", "))
    }

    println("///[ translation vector ]///")
    // tVec fills the three words after the matrix, the positions of the input's three words after
    // its skew matrix.
    for(y <- tVec){
      val data = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(y.toFloat).array()
      bos.write(data,0,4)
    }
    println(tVec.mkString(", "))

    val skipBytes = (numberOfByteToSkip:Int) =>{
      for(x<-0 until numberOfByteToSkip){
      }
    }

    // copies the given number of 4-byte words from the input to the output
    val skipBytes2 = (numberOfByteToSkip:Int) => {
      var num = numberOfByteToSkip*4
      buffer = Array.fill[Byte](num)(0)
      bis.read(buffer,0,num)
      println("skipped part in byte buffer: " +(buffer).mkString(","))
      bos.write(buffer, 0, num)
    }

    // Copies the 15 words that end the 208-byte block. The output then matches the input's offset
    // only if exactly twelve words were written above.
    skipBytes2(15)

    // Reset because skipBytes2 left buffer at 60 bytes.
    buffer = Array.fill[Byte](4)(0)
    printProcess("Reading MAP, character string 'MAP ' to identify file type")
    charData = bis.read(buffer, 0, 4)
    val MAP =( buffer).map(_.toChar).mkString("")
    println("MAP in byte buffer: " +(buffer).mkString(","))
    println("MAP: " + MAP)
    bos.write(buffer, 0, 4)

    printProcess("Reading MACHST, machine stamp indicating the machine type which wrote file")
    charData = bis.read(buffer, 0, 4)
    val MACHST =( buffer).map(_.toChar).mkString("")
    println("MACHST: " + MACHST)
    bos.write(buffer, 0, 4)

    printProcess("Reading ARMS, rms deviation of map from mean density")
    charData = bis.read(buffer, 0, 4)
    val ARMS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("ARMS: " + ARMS)
    bos.write(buffer, 0, 4)

    printProcess("Reading NLABL, number of labels being used")
    charData = bis.read(buffer, 0, 4)
    val NLABL =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NLABL: " + NLABL)
    bos.write(buffer, 0, 4)

    printProcess("Reading LABEL ")
    buffer = Array.fill[Byte](800)(0)
    charData = bis.read(buffer, 0, 800)
    val LABEL = buffer.map(_.toChar).mkString("")
    println("LABEL: " + LABEL)
    bos.write(buffer, 0, 800)

    if(NSYMBT>0){
      // Throws IOException before any symmetry byte is read if NSYMBT exceeds the input file's
      // length.
      val symByteNumber = countWithinFile(Seq(NSYMBT), 1, inFile)
      buffer = Array.fill[Byte](symByteNumber)(0)
      charData = bis.read(buffer, 0, symByteNumber)
      val symData =  buffer.map(_.toChar).mkString("")
      println("symData: " + symData)
      bos.write(buffer, 0, symByteNumber)
    }

    // One word is copied per grid point of NC by NR by NS. For example, 64 x 64 x 64 gives 262144
    // words, or 1048576 bytes.
    val dataNumber = NC * NR * NS
    // Resets to one word because the label and symmetry reads left buffer at another size.
    buffer = Array.fill[Byte](4)(0)
    for(i<-0 until dataNumber){
      // Raw bytes are copied unchanged. Decoding serves only the log of the first five values.
      charData = bis.read(buffer, 0, 4)
      // A short read means the input holds fewer than NC * NR * NS values. The finally block still
      // closes both streams, and the output keeps whatever was written before the throw.
      if(charData < 4) throw new EOFException("map data ends before value " + i)
      val edValue =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
      if(i<5) println(i + ": " + edValue)
      bos.write(buffer, 0, 4)
    }

    } finally {
      bis.close()
      bos.close()
    }
  }

  /**
   * Parses inFile's header and grid in the same order as update, but writes nothing. Both files
   * are opened here, both streams are closed, and then update is called, which reopens both from
   * the start. skewFlag is not passed on, so update uses its default of 0.
   */
  def update_orig(inFile:File, outFile:File, tVec:Array[Double], rotMatrix:Array[Array[Double]]): Unit = {

    val bis = createBufferedInputStreamFor(inFile)
    // Opening truncates outFile to empty here, though nothing is written through this stream.
    val bos = createBufferedOutputStreamFor(outFile)

    val isEnded = false
    var charData:Int = -1
    var buffer = Array.fill[Byte](4)(0)

    printProcess("reading first NC (= number of columns)")
    buffer = Array.fill[Byte](4)(0)
    charData = bis.read(buffer, 0, 4)
    val NC = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NC: " + NC)

    printProcess("reading NR(= number of rows)")
    charData = bis.read(buffer, 0, 4)
    val NR = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NR: " + NR)

    printProcess("reading NS (= number of sections)")
    charData = bis.read(buffer, 0, 4)
    val NS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NS: " + NS)

    printProcess("reading MODE")
    charData = bis.read(buffer, 0, 4)
    val MODE =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MODE: " + MODE)

    printProcess("reading  NCSTART (= Number of first COLUMN  in map)")
    charData = bis.read(buffer, 0, 4)
    val NCSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NCSTART: " + NCSTART)

    printProcess("reading  NCSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    val NRSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NRSTART: " + NRSTART)

    printProcess("reading  NCSTART (= Number of first ROW  in map)")
    charData = bis.read(buffer, 0, 4)
    val NSSTART =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSSTART: " + NSSTART)

    printProcess("reading  NX (= Number of intervals along X)")
    charData = bis.read(buffer, 0, 4)
    val NX =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NX: " + NX)

    printProcess("reading  NY (= Number of intervals along Y)")
    charData = bis.read(buffer, 0, 4)
    val NY =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NY: " + NY)

    printProcess("reading  NZ (= Number of intervals along Z)")
    charData = bis.read(buffer, 0, 4)
    val NZ =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NZ: " + NZ)

    printProcess("reading  X length(= Cell Dimensions alogn X in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val xLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("xLength: " + xLength)

    printProcess("reading  Y length(= Cell Dimensions alogn Y in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val yLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("yLength: " + yLength)

    printProcess("reading  Z length(= Cell Dimensions alogn Z in Angstroms)")
    charData = bis.read(buffer, 0, 4)
    val zLength =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("zLength: " + zLength)

    printProcess("reading  Alpha (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val alpha =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Alpha: " + alpha )

    printProcess("reading  Beta (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val beta =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Beta: " + beta)

    printProcess("reading  Gamma (= Cell angles in Degrees)")
    charData = bis.read(buffer, 0, 4)
    val gamma =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("Gamma: " + gamma)

    printProcess("reading  MAPC")
    charData = bis.read(buffer, 0, 4)
    val MAPC =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPC: " + MAPC )

    printProcess("reading  MAPR")
    charData = bis.read(buffer, 0, 4)
    val MAPR =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPR: " + MAPR)

    printProcess("reading  MAPS")
    charData = bis.read(buffer, 0, 4)
    val MAPS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("MAPS: " + MAPS)

    printProcess("reading  AMIN, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMIN =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMIN: " + AMIN)

    printProcess("reading  AMAX, minimum density value")
    charData = bis.read(buffer, 0, 4)
    val AMAX =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMAX: " + AMAX)

    printProcess("reading  AMEAN, mean density value (average)")
    charData = bis.read(buffer, 0, 4)
    val AMEAN =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("AMEAN: " + AMEAN)

    printProcess("reading ISPG, space group number")
    charData = bis.read(buffer, 0, 4)
    val ISPG =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("ISPG: " +ISPG )

    printProcess("reading NSYMBT, number of bytes used for storing symmetry operators")
    charData = bis.read(buffer, 0, 4)
    val NSYMBT =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("NSYMBT: " + NSYMBT)

    printProcess("reading LSKFLG, flag for skew transformation, =0 none, =1 if follows")
    charData = bis.read(buffer, 0, 4)
    // The decoded flag selects how the words after it are consumed below.
    val LSKFLG =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt(0)
    println("LSKFLG: " + LSKFLG)

    var skewMatrix = Array.fill[Double](3,3)(0)
    var skewTransform = Array.fill[Double](3)(0)

    // A nonzero flag makes this method decode the twelve skew words. With zero, the skip below
    // consumes them along with the rest.
    if(LSKFLG!=0){
      printProcess("reading  Skew matrix S (in order S11, S12, S13, S21 etc)")
      for(i<-0 until 3){
        for(j<-0 until 3){
          charData = bis.read(buffer, 0, 4)
          val matrixValue =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
          skewMatrix(i)(j) = matrixValue
        }
      }
      println("skewMatrix:\n" + skewMatrix.map(_.mkString(", ")).mkString("\n"))
      for(i<-0 until 3){
        charData = bis.read(buffer, 0, 4)
        val matrixValue =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
        skewTransform(i) = matrixValue
      }
    }

    // skips the given number of 4-byte words of the input
    val skipBytes = (numberOfByteToSkip:Int) =>{
      for(x<-0 until numberOfByteToSkip){
        // Each pass reads four bytes into the current 4-byte buffer and throws them away.
        bis.read(buffer, 0, 4)
      }
    }

    // Discards the rest of the 27 words that follow LSKFLG, reading 4 bytes into buffer each time.
    skipBytes(if(LSKFLG!=0) 15 else 27)

    // Both branches stop at word 52, byte 208, so MAP is read at the same offset as in write and
    // update.
    printProcess("Reading MAP, character string 'MAP ' to identify file type")
    charData = bis.read(buffer, 0, 4)
    val MAP =( buffer).map(_.toChar).mkString("")
    println("MAP: " + MAP)

    printProcess("Reading MACHST, machine stamp indicating the machine type which wrote file")
    charData = bis.read(buffer, 0, 4)
    val MACHST =( buffer).map(_.toChar).mkString("")
    println("MACHST: " + MACHST)

    printProcess("Reading ARMS, rms deviation of map from mean density")
    charData = bis.read(buffer, 0, 4)
    val ARMS =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
    println("ARMS: " + ARMS)

    printProcess("Reading NLABL, number of labels being used")
    charData = bis.read(buffer, 0, 4)
    val NLABL =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getInt
    println("NLABL: " + NLABL)

    printProcess("Reading LABEL ")
    // Reads the same 800 label bytes that write and update copy, so the stream ends at byte 1024.
    buffer = Array.fill[Byte](800)(0)
    charData = bis.read(buffer, 0, 800)
    val LABEL = buffer.map(_.toChar).mkString("")
    println("LABEL: " + LABEL)

    if(NSYMBT>0){
      // Throws IOException before reading if NSYMBT exceeds the input file's length.
      val symByteNumber = countWithinFile(Seq(NSYMBT), 1, inFile)
      buffer = Array.fill[Byte](symByteNumber)(0)
      charData = bis.read(buffer, 0, symByteNumber)
      val LABEL =  buffer.map(_.toChar).mkString("")
      println("LABEL: " + LABEL)
    }

    // Throws IOException before any grid value is read when NC * NR * NS values of 4 bytes would
    // exceed the input file's length. For example, 64 x 64 x 64 needs at least 1048576 bytes. That
    // exception ends the method before update is called.
    val dataNumber = countWithinFile(Seq(NC, NR, NS), 4, inFile)
    val electronDensityValues = Array.fill[Double](dataNumber)(0)
    for(i<-0 until dataNumber){
      // buffer keeps the size set by the label or symmetry read. Each read fills, and the decode
      // reads, only its first four bytes.
      charData = bis.read(buffer, 0, 4)
      val edValue =  ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getFloat
      electronDensityValues(i) = edValue
    }
    // Both streams are closed before update opens the same two files again.
    bis.close()
    bos.close()
    // update starts again from byte 0 of inFile and writes outFile in full.
    update(inFile, outFile, tVec, rotMatrix)
  }
}
