/*
 * Opens a file for text output, truncating it, with byte and character buffering and the default
 * charset.
 */
package raltanix.amber.analysis.writer

import java.io._

trait GenericWriter {
  def createWriterFor(outputFile: File): BufferedWriter = {
    val fos = new FileOutputStream(outputFile)
    val bos = new BufferedOutputStream(fos)
    val osr = new OutputStreamWriter(bos)
    val br = new BufferedWriter(osr)
    br
  }
}
