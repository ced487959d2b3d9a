/*
 * Loads a volumetric grid from a DX-style text file: the header gives per-axis point counts, an
 * origin, per-axis spacing and a total point count, and the remaining lines are read as one flat
 * array of doubles. Either readDx, which streams the body in chunks, or readDx_Orig, which loads
 * every line at once and prints memory sizes, must run before the getters, which otherwise return
 * empty or zero values. The parser lambdas split lines on runs of spaces and convert the tokens to
 * numbers.
 */
package raltanix.tinker.converter.guv

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

import scala.Array.canBuildFrom
import scala.io.Source

import org.openjdk.jol.info.GraphLayout

class DxReader_SOI(_dxFile:File) {
  private[this] val dxFile = _dxFile
  private[this] var gridNum3d = Array[Int]()
  private[this] var gridTotalNum = 0
  private[this] var resolution = Array.fill[Double](3)(0)
  private[this] var origin = Array[Double]()

  private[this] val numberPattern = "[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}".r;
  private[this] val intPattern = "^{0,1}[0-9]{1,}$".r;

  private[this] var gUV=Array[Double]()

  /**
   * Keeps only tokens in which numberPattern finds a number, so keyword tokens are dropped; for
   * example "origin -1.5 2 3" gives [-1.5, 2.0, 3.0].
   */
  val createDoubleArrayFrom = (line: String)  =>
    (line.split("[ ]{1,20}").withFilter { numberPattern.findFirstIn(_).isDefined }.map { _.toDouble })

  val createIntArrayFrom = (line: String) =>
    (line.split("[ ]{1,20}").filter(!"".equals(_)).withFilter { intPattern.findFirstIn(_).isDefined }.map { _.toInt })

  /**
   * Only empty tokens are filtered out, so any word left in the buffer throws
   * NumberFormatException; this is why the trailing "object " text is cut off before parsing.
   */
  val getGuvFrom = (buffer: String) =>
    buffer.split("[ ]{1,20}").withFilter(!"".equals(_)).map { _.toDouble }

  def readDx() = {
    val fis = new FileInputStream(dxFile);
    val bis = new BufferedInputStream(fis);
    val isr = new InputStreamReader(bis);
    val br = new BufferedReader(isr);
    try {

    val gridLine = br.readLine()
    // Drops the first integer token and keeps the next three as the point counts along x, y and z.
    gridNum3d = createIntArrayFrom(gridLine).slice(1, 4)

    val originLine = br.readLine()
    origin = createDoubleArrayFrom(originLine)

    val resolutionLineX = br.readLine()
    val resolutionLineY = br.readLine()
    val resolutionLineZ = br.readLine()

    // Each delta line contributes only its own axis component, the diagonal of the 3x3 spacing
    // matrix.
    val resolutionX = createDoubleArrayFrom(resolutionLineX)(0)
    val resolutionY = createDoubleArrayFrom(resolutionLineY)(1)
    val resolutionZ = createDoubleArrayFrom(resolutionLineZ)(2)

    resolution = Array(resolutionX, resolutionY, resolutionZ)

    val headerThirdLine = br.readLine()

    val gridTotalNumLine = br.readLine()

    // Takes the third integer on this line as the total point count; a line with fewer than three
    // integers throws.
    gridTotalNum = createIntArrayFrom(gridTotalNumLine)(2)

    val lineNumToBeRemoved = 7

    println(" gridTotalNum: " + gridTotalNum)

    var buffer = br.readLine()
    var gUVDataNumber = 0
    var bigBuffer = new StringBuilder()

    while (buffer != null) {
      
      bigBuffer.append(buffer)
      bigBuffer.append(" ")

      // parse the collected lines in chunks to keep the text buffer small
      if (bigBuffer.length >= 10000000) {
        gUV = gUV ++ getGuvFrom(bigBuffer.toString)
        bigBuffer = new StringBuilder
      }

      gUVDataNumber += 1
      buffer = br.readLine()
    }

    if (bigBuffer.length > 0) {
      val remainingPart = bigBuffer.toString
      // Everything from the first "object " onward is discarded as trailer text.
      val lastLineIndex = remainingPart.indexOf("object ")
      val validPart = remainingPart.substring(0, lastLineIndex)
      gUV = gUV ++ getGuvFrom(validPart)
      bigBuffer = null
    }

    br.close

    // Subtracts one for the trailer line that was counted with the data lines.
    println("Data line num: " + (gUVDataNumber - 1))

    println("Grid total number:" + gUV.size)
    } finally {
      br.close
    }
  }

  def readDx_Orig():Unit = {

    val fis = new FileInputStream(dxFile);
    val bis = new BufferedInputStream(fis);
    val isr = new InputStreamReader(bis);
    val br = new BufferedReader(isr);

    val gridLine = br.readLine()
    gridNum3d = createIntArrayFrom(gridLine).slice(1, 4)

    val originLine = br.readLine()
    origin = createDoubleArrayFrom(originLine)

    val resolutionLineX = br.readLine()
    val resolutionLineY = br.readLine()
    val resolutionLineZ = br.readLine()

    val resolutionX = createDoubleArrayFrom(resolutionLineX)(0)
    val resolutionY = createDoubleArrayFrom(resolutionLineY)(1)
    val resolutionZ = createDoubleArrayFrom(resolutionLineZ)(2)

    resolution = Array(resolutionX, resolutionY, resolutionZ)

    val headerThirdLine = br.readLine()

    val gridTotalNumLine = br.readLine()
    gridTotalNum = createIntArrayFrom(gridTotalNumLine)(2)

    val lineNumToBeRemoved = 7

    println(" gridTotalNum: " + gridTotalNum)

    br.close

    val src = Source.fromFile(dxFile)
    val streamList = src.getLines.toArray
    src.close
    // Skips the seven header lines and the final line, then parses every remaining line.
    val bufferList = streamList.slice(lineNumToBeRemoved, streamList.size - 1)
    val gUVDataNumber = bufferList.size
    println(" Data num: " + gUVDataNumber)

    gUV = bufferList.map { getGuvFrom }.flatten
    
    println("Grid total number:" + gUV.size)

    val bufferListSize=GraphLayout.parseInstance(bufferList).totalSize()
    
    println("bufferList memory size:"+ bufferListSize);
    
    val gUVSize=GraphLayout.parseInstance(gUV).totalSize()
    println("gUV memory size:"+ gUVSize);
  }

  /**
   * Returns the internal array itself, so changes made by a caller are seen by this reader.
   */
  def getGuvList():Array[Double]={
    gUV
  }

  def getOrigin():Array[Double] = {
    origin
  }
  def getResolution():Array[Double] = {
    resolution
  }
  def getGridTotalNum():Int = {
    gridTotalNum
  }
  def getGridNum3d():Array[Int] = {
    gridNum3d
  }

}
