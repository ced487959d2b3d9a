/*
 * Writes analysis results as fixed-width text, each method opening a fresh writer via
 * createWriterFor and closing it when done. Tables start with a '#step' header plus '#'-prefixed
 * labels, then one row per data row numbered from 1. Other methods write one RMSF row, a sample
 * count followed by RMSFLog lines, or a restart file.
 */
package raltanix.amber.analysis.writer

import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.types.log.RMSFLog

import java.io._

class OutputFileWriter extends GenericWriter {

  /**
   * A value wider than 20 characters widens its field and shifts later columns out of line with
   * the header.
   */
  def write(outputFile: File, data: Array[Array[Double]], labels: Array[String]): Unit = {
    val bw = createWriterFor(outputFile)
    val label = "%10s".format("#step") + labels.map(l => "%20s".format("#" + l)).mkString("")
    bw.write(label)
    bw.newLine()
    data.zipWithIndex.foreach(tuple => {
      val step = "%10d".format(tuple._2 + 1)
      val values = tuple._1.map("%20.5f".format(_)).mkString("")
      bw.write(step + values)
      bw.newLine()

    })

    bw.close()
  }

  /**
   * Same layout as write, with 30-character columns.
   */
  def write2(outputFile: File, data: Array[Array[Double]], labels: Array[String]): Unit = {
    val bw = createWriterFor(outputFile)
    val label = "%10s".format("#step") + labels.map(l => "%30s".format("#" + l)).mkString("")
    bw.write(label)
    bw.newLine()
    data.zipWithIndex.foreach(tuple => {
      val step = "%10d".format(tuple._2 + 1)
      val values = tuple._1.map("%30.5f".format(_)).mkString("")
      bw.write(step + values)
      bw.newLine()

    })

    bw.close()

  }

  def writeVector(outputFile: File, data: Array[Array[Crd]], labels: Array[String]): Unit = {
    val bw = createWriterFor(outputFile)
    val label = "%10s".format("#step") + labels.map(l => "%30s".format("#" + l)).mkString("")
    bw.write(label)
    bw.newLine()
    data.zipWithIndex.foreach(tuple => {
      val step = "%10d".format(tuple._2 + 1)
      // Each Crd appears as its toString, right-aligned in 30 characters.
      val values = tuple._1.map("%30s".format(_)).mkString("")
      bw.write(step + values)
      bw.newLine()

    })

    bw.close()

  }

  def writeRMSF(outputFile: File, data: Array[Double], labels: Array[String]): Unit = {
    val bw = createWriterFor(outputFile)
    val label = labels.map(l => "%10s".format("#" + l)).mkString("")
    bw.write(label)
    bw.newLine()
    // Each value is fixed to five decimals, then padded to 10 characters, e.g. 1.5 becomes '
    // 1.50000'.
    val valueString = data.map(x => "%10s".format("%10.5f".format(x))).mkString("")
    bw.write(valueString)
    bw.newLine()
    bw.close()
  }

  def writeRMSFLog(outputFile: File, data: Array[RMSFLog], sampleNumber: Int): Unit = {
    val bw = createWriterFor(outputFile)
    // The sample count fills a 30-character first line, followed by one RMSFLog toString per line.
    val line = "%30s".format(sampleNumber)
    bw.write(line)
    bw.newLine()
    data.zipWithIndex.foreach(tuple => {
      val line = tuple._1.toString
      bw.write(line)
      bw.newLine()
    })

    bw.close()

  }

  def writeRestartFile(outputFile: File, headers: Array[String], coordinates: Array[Crd], velocities: Array[Crd], boundaryInfo:String) = {
    val bw = createWriterFor(outputFile)

    val crdString = coordinates.map(_.formattedWith("%12.7f")).mkString("")
    val velocityString = velocities.map(_.formattedWith("%12.7f")).mkString("")
    val dataString = crdString + velocityString
    // split the coordinate and velocity values separately into lines of six 12-character fields
    val figureNumberPerLine = 6
    val NumberOfDigit = 12
    val slidingStep = figureNumberPerLine * NumberOfDigit
    // Coordinates and velocities are cut separately so velocities begin on a new line; e.g. 420
    // characters give five 72-character lines and one of 60.
    val dataStringIterator = crdString.sliding(slidingStep, slidingStep) ++ velocityString.grouped(slidingStep)
    val writeOneLine = (line: String) => {
      bw.write(line)
      bw.newLine()
    }
    headers.foreach(writeOneLine)
    dataStringIterator.foreach(writeOneLine)
    // Boundary text is written last, with no newline after it.
    bw.write(boundaryInfo)
    bw.close()
  }

}
