package raltanix.tinker.converter.guv.pltfile

import scala.sys.process._
import scala.language.postfixOps
import java.io.{File, RandomAccessFile}

/**
 * Converts between a text file and a plt file, depending on the extensions
 * of the input and output paths.
 *
 * The first line of the text file holds the rank and the type of surface,
 * the second line the grid size; the data lines follow.
 *
 * @param _iFilePath : Path of the input file
 * @param _oFilePath : Path of the output file
 * */
class Txt2Plt (_iFilePath:String, _oFilePath:String) {
  private val inputFilePath: String = _iFilePath
  private val outputFilePath: String = _oFilePath
  /**
   * Fixed at construction. lastIndexOf matches ".txt" anywhere in the path, so "a.txt.gz" also
   * counts, and Txt2Plt wins if both directions match.
   */
  private val conversionType: String = checkConversionType

  def checkConversionType(): String = {
    val txtCheck: Int = inputFilePath.lastIndexOf(".txt")
    val pltCheck: Int = outputFilePath.lastIndexOf(".plt")
    val isTxt2Plt: Boolean = txtCheck > -1 && pltCheck > -1
    if (isTxt2Plt)
      return "Txt2Plt"
    else {
      val pltCheck: Int = inputFilePath.lastIndexOf(".plt")
      val txtCheck: Int = outputFilePath.lastIndexOf(".txt")
      val isPlt2Txt: Boolean = txtCheck > -1 && pltCheck > -1
      if (isPlt2Txt)
        return "Plt2Txt"
    }
    "None"
  }

  /**
   * "None" falls through and writes nothing.
   */
  def startConversion(): Unit = {
    conversionType match {
      case "Txt2Plt" => this.convertTxt2Plt
      case "Plt2Txt" => this.convertPlt2Txt
      case _ =>
    }
  }

  /**
   * Layout: rank byte, surface byte, one byte per grid value (write keeps the low 8 bits), then
   * the data lines as raw text.
   */
  def convertTxt2Plt(): Unit = {
    val rafOut: RandomAccessFile = new RandomAccessFile(outputFilePath,"rw")

    val rank:Int = getRank
    rafOut.writeByte(rank)

    val typeOfSurface:Int = getTypeOfSurface
    rafOut.writeByte(typeOfSurface)

    val gridList: List[Int] = getGridList
    gridList.foreach(rafOut.write(_))

    val stream = scala.io.Source.fromFile(new File(inputFilePath))
    var index = 0
    // getLines strips line terminators, so each line is written back with its own; writeBytes
    // keeps only each char's low byte.
    stream.getLines.withFilter(_ != null).foreach(line =>
      {
        // skip the first two lines
        if (index < 2)
          index += 1
        else {
          rafOut.writeBytes(line + "\n")
        }
      }
    )
    rafOut.close
    stream.close
  }

  def convertPlt2Txt(): Unit = {

  }

  def getRank(): Int = {
    val rankStr: String = (s"head -1 ${inputFilePath}" #> Seq("awk", "{print $1}")!!)
    println(s"Rank : ${rankStr.replace("\n","")}")
    val rank:Int = rankStr.replace("\n","").toInt
    rank
  }

  def getTypeOfSurface(): Int = {
    // Same as getRank, but the second field.
    val tosStr: String = (s"head -1 ${inputFilePath}" #> Seq("awk", "{print $2}")!!)
    println(s"Type of surface : ${tosStr.replace("\n","")}")
    val tos:Int = tosStr.replace("\n","").toInt
    tos
  }
  def getLineNumber(): Long = {
    val lineNumberStr: String = (s"wc -l ${inputFilePath}" #> Seq("awk", "{print $1}")!!)
    val lineNumber:Long = lineNumberStr.replace("\n","").toLong
    lineNumber
  }

  def getGridList(): List[Int] = {
    val xGridStr: String = (s"head -2 ${inputFilePath}" #> Seq("awk", "NR==2{print $1}")!!)
    val xGrid:Int = xGridStr.replace("\n","").toInt

    val yGridStr: String = (s"head -2 ${inputFilePath}" #> Seq("awk", "NR==2{print $2}")!!)
    val yGrid:Int = yGridStr.replace("\n","").toInt

    val zGridStr: String = (s"head -2 ${inputFilePath}" #> Seq("awk", "NR==2{print $3}")!!)
    val zGrid:Int = zGridStr.replace("\n","").toInt
    List(xGrid,yGrid,zGrid)
  }

  def getMaxValue(): Unit = {

  }

}
