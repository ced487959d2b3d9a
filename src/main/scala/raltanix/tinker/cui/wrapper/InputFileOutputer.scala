/*
 * Creates a text file holding a fixed block of header lines followed by a line-by-line copy of an
 * input file, both in the platform default charset.
 */
package raltanix.tinker.cui.wrapper

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

class InputFileOutputer {

  val header: Array[String] = Array("'gm'    0    1   '20091001' ",
    "'KH'", "'water.xsv'", "  1.d0   0.d0 ",
    "10   -0.2   0.1  0.8 1.0e-6   10000",
    "32.0    32.0    32.0", "64      64      64")
  def createInputFile(inputFile: File, outputFile: File): Unit = {

    // Opening without append empties an existing outputFile before anything is written.
    val fos: FileOutputStream = new FileOutputStream(outputFile)
    val bos: BufferedOutputStream = new BufferedOutputStream(fos)
    val osw: OutputStreamWriter = new OutputStreamWriter(bos)
    val bw: BufferedWriter = new BufferedWriter(osw)
    try {
    header.foreach { headerElement =>
      bw.write(headerElement)
      bw.newLine
    }

    val fis: FileInputStream = new FileInputStream(inputFile)
    val bis: BufferedInputStream = new BufferedInputStream(fis)
    val isr: InputStreamReader = new InputStreamReader(bis)
    val br: BufferedReader = new BufferedReader(isr)
    try {
    var line: String = br.readLine
    // readLine drops each line's terminator and returns null at end of input, so an empty input
    // yields only the header, and every copied line gains the platform separator.
    while (line != null) {
      bw.write(line)
      bw.newLine
      line = br.readLine
    }
    } finally {
    br.close
    }
    } finally {
    // Closing the writer flushes its buffer, and it runs even when reading fails.
    bw.close
    }
  }

}
