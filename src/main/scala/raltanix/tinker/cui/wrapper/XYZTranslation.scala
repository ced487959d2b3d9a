/*
 * Drives an external xyzedit program under tinkerPath by typing answers into its standard input,
 * then records a translation vector in a dated text file next to the input XYZ file. The manual
 * path stores the file paths and a comma-separated vector, sends xyzedit option 10 with that
 * vector, and writes the vector to the record file. The auto path sends option 11. It then works
 * out the vector by comparing the second line of the input file with the same line of the numbered
 * file expected beside it. Paths are kept in the mutable fields, so a begin method must set them
 * before the translate methods run.
 */
package raltanix.tinker.cui.wrapper

import scala.sys.process._
import java.io._
import scala.concurrent.SyncVar
import scala.util.matching.Regex

/**
 * tinkerPath is joined directly to "xyzedit", so it must end with a path separator:
 * "/opt/tinker/bin/" gives "/opt/tinker/bin/xyzedit".
 */
class XYZTranslation(_tPath:String) {
  val tinkerPath:String = _tPath
  var inputFile:File = null
  var paramFile:File = null
  /**
   * Holds up to three vector components as split strings and stays empty until beginTranslation
   * fills it.
   */
  var transVect:Array[String] = Array()

  /**
   * args 0 input XYZ file path
   * args 1 parameter file path
   * args 2 translation vector x,y,z
   */
  def beginTranslation(args:Array[String] = Array()){
    // Any argument count other than three returns without doing anything.
    args.size match {
      case 3 =>
        inputFile = new File(args(0))
        paramFile = new File(args(1))
        // "1.0, 2.0,3.0" splits into three strings, and any parts after the third are dropped.
        // Spaces are kept here and removed only when the vector is written.
        transVect = args(2).split(",").take(3)
        translateXYZ(args)
      case _ => return
    }
  }
  
  /**
   * Needs exactly two arguments, the XYZ path and the parameter path; any other count is ignored.
   */
  def beginAutoTranslation(args:Array[String] = Array()) {
    args.size match {
      case 2 =>
        inputFile = new File(args(0))
        paramFile = new File(args(1))
        translateXYZAuto()
      case _ => return
    }
  }
  def translateXYZ(): Unit = {
    val procBuilder:ProcessBuilder = tinkerPath + "xyzedit "
    // The stdin callback runs on its own thread, so the SyncVar hands the writer over, and each
    // get blocks until the writer exists.
    val pw2 = new SyncVar[BufferedWriter]
    val pIO = new ProcessIO(
      stdin => pw2.put(new BufferedWriter(new OutputStreamWriter(stdin))),
      stdout => println(scala.io.Source.fromInputStream(stdout).mkString),
      stderr => println(scala.io.Source.fromInputStream(stderr).mkString)
    )
    println(tinkerPath + "xyzedit ")
    val process = procBuilder run(pIO)
    // Answers go out one per line and are flushed at once, so xyzedit receives each reply in
    // order.
    pw2.get.write(inputFile.getAbsolutePath() + "\n")
    pw2.get flush()
    pw2.get.write(paramFile.getAbsolutePath()  + "\n")
    pw2.get flush()
    pw2.get.write("10\n")
    pw2.get flush()
    pw2.get.write(transVect(0).replace(" ", "") + "," + transVect(1).replace(" ", "") + "," + transVect(2).replace(" ", "") + "\n")
    pw2.get flush()
    println(transVect(0).replace(" ", "") + "," + transVect(1).replace(" ", "") + "," + transVect(2).replace(" ", "") + "\n")
    // Closing stdin ends xyzedit's input. exitValue then blocks until the process finishes, so the
    // record is written only after xyzedit is done.
    pw2.get close()
    process exitValue()
    // The trailing newline from date is stripped before it goes into the file name. The file lands
    // beside the input XYZ file.
    val date = Seq("date" , "+%Y%m%d") !!
    val transFile = new File(inputFile.getAbsoluteFile.getParentFile, "translation_" + inputFile.getName().replace(".xyz", "")  + "_" + date.replace("\n", "") + ".txt")
    ("echo " + transVect(0).replace(" ", "") + "," + transVect(1).replace(" ", "") + "," + transVect(2).replace(" ", "") + "\n") #> transFile !
  }
  
  /**
   * Runs the same dialogue as the no-argument version but writes args unchanged, so paths stay as
   * given and the vector keeps its spaces. The record file name still comes from the inputFile
   * field.
   */
  def translateXYZ(args:Array[String]): Unit = {
    val procBuilder:ProcessBuilder = tinkerPath + "xyzedit "
    val pw2 = new SyncVar[BufferedWriter]
    val pIO = new ProcessIO(
      stdin => pw2.put(new BufferedWriter(new OutputStreamWriter(stdin))),
      stdout => println(scala.io.Source.fromInputStream(stdout).mkString),
      stderr => println(scala.io.Source.fromInputStream(stderr).mkString)
    )
    println(tinkerPath + "xyzedit ")
    val process = procBuilder run(pIO)
    pw2.get.write(args(0) + "\n")
    pw2.get flush()
    pw2.get.write(args(1)  + "\n")
    pw2.get flush()
    pw2.get.write("10\n")
    pw2.get flush()
    pw2.get.write(args(2) + "\n")
    pw2.get flush()
    println(args(2))
    pw2.get close()
    process exitValue()
    val date = Seq("date" , "+%Y%m%d") !!
    val transFile = new File(inputFile.getAbsoluteFile.getParentFile, "translation_" + inputFile.getName().replace(".xyz", "")  + "_" + date.replace("\n", "") + ".txt")
    ("echo " + args(2) + "\n") #> transFile !
  }
  
  def translateXYZAuto(): Unit = {
    val procBuilder:ProcessBuilder = tinkerPath + "xyzedit "
    val pw2 = new SyncVar[BufferedWriter]
    val pIO = new ProcessIO(
      stdin => pw2.put(new BufferedWriter(new OutputStreamWriter(stdin))),
      stdout => println(scala.io.Source.fromInputStream(stdout).mkString),
      stderr => println(scala.io.Source.fromInputStream(stderr).mkString)
    )
    println(tinkerPath + "xyzedit ")
    val process = procBuilder run(pIO)
    pw2.get.write(inputFile.getAbsolutePath() + "\n")
    pw2.get flush()
    pw2.get.write(paramFile.getAbsolutePath() + "\n")
    pw2.get flush()
    pw2.get.write("11\n")
    pw2.get flush()
    pw2.get close()
    process exitValue()
    // Runs only after exitValue returns, so the file xyzedit wrote is already on disk.
    calculateTranslationVector()
  }
  
  def calculateTranslationVector(): Unit = {
    // Matches a trailing numbered suffix such as ".xyz_3".
    val pattern = new Regex("[.]xyz_[0-9]+$")
    val matchedPart = pattern.findFirstIn(inputFile.getAbsolutePath())
    var newXYZPath = ""
    matchedPart match {
      case None =>
        // Without a suffix, every ".xyz" in the path becomes ".xyz_2": "/data/mol.xyz" gives
        // "/data/mol.xyz_2".
        newXYZPath = inputFile.getAbsolutePath().replace(".xyz", ".xyz_2")
      case Some(part) =>
        val intPattern = new Regex("[0-9]+")
        val intPart = intPattern.findFirstIn(part)
        intPart match {
          case None =>
            newXYZPath = inputFile.getAbsolutePath().replace(".xyz", ".xyz_2")  
          case Some(ip) =>
            val intValue = ip.toInt
            // For "/data/mol.xyz_3", the six characters of ".xyz_3" are dropped and 3 + 1 is
            // appended, giving "/data/mol.xyz_4".
            newXYZPath = inputFile.getAbsolutePath().dropRight(part.length) + ".xyz_" + (intValue + 1).toString()
        }
    }
    val inputFileAfterT = new File(newXYZPath)
    // If the numbered file is missing, nothing is printed or written.
    if (inputFileAfterT.exists()) {
      val firstAtomLineB = ("cat " + inputFile.getAbsolutePath() ) #> "sed -ne 2p" !!
      val xBeforeStr:String =	("echo " + firstAtomLineB)   #>  Seq("awk", "{print $3}") !!
      var xBefore:Double = xBeforeStr.toDouble
      val yBeforeStr:String =	("echo " + firstAtomLineB)   #>  Seq("awk", "{print $4}") !!
      var yBefore:Double = yBeforeStr.toDouble
      val zBeforeStr:String =	("echo " + firstAtomLineB)   #>  Seq("awk", "{print $5}") !!
      var zBefore:Double = zBeforeStr.toDouble
      val firstAtomLineA = ("cat " + inputFileAfterT.getAbsolutePath() ) #> "sed -ne 2p" !!
      val xAfterStr:String = ("echo " + firstAtomLineA)   #>  Seq("awk", "{print $3}") !!
      var xAfter:Double = xAfterStr.toDouble
      val yAfterStr:String = ("echo " + firstAtomLineA)   #>  Seq("awk", "{print $4}") !!
      var yAfter:Double = yAfterStr.toDouble
      val zAfterStr:String = ("echo " + firstAtomLineA)   #>  Seq("awk", "{print $5}") !!
      var zAfter:Double = zAfterStr.toDouble
      // Each component is after minus before: x going from 1.0 to 3.5 gives 2.5.
      val transX:Double = xAfter - xBefore
      val transY:Double = yAfter - yBefore
      val transZ:Double = zAfter - zBefore
      println("Translation vector :" + transX + "," + transY + "," + transZ + "\n")
      // Uses the same naming as the manual path, so a second run on the same day with the same
      // input name overwrites the earlier record.
      val date = Seq("date" , "+%Y%m%d") !!
      val transFile = new File(inputFile.getAbsoluteFile.getParentFile, "translation_" + inputFile.getName().replace(".xyz", "")  + "_" + date.replace("\n", "") + ".txt")
      ("echo " + transX + "," + transY + "," + transZ) #> transFile !
    }
  }
}
