/*
 * Launches an interactive external editor and types answers into its standard input.
 * beginAppending acts only on exactly three paths, storing them in the fields appendXYZ reads; any
 * other count does nothing.
 */
package raltanix.tinker.cui.wrapper

import java.io.{BufferedWriter, File, OutputStreamWriter}

import scala.concurrent.SyncVar
import scala.io.Source
import sys.process._

class XYZAppender(_tPath:String) {

  val tinkerPath = _tPath
  var firstXYZFile:File = null
  var secondXYZFile:File = null
  var paramFile:File = null

  def beginAppending(args:Array[String] = Array.empty[String]): Unit = {
    args.length match {
      case 3 => {
        firstXYZFile = new File(args(0))
        secondXYZFile = new File(args(1))
        paramFile = new File(args(2))
        appendXYZ()
      }
      case _ =>
    }
  }

  def appendXYZ(): Unit = {
    println(tinkerPath + "xyzedit ")
    val procBuilder = stringToProcess(tinkerPath + "xyzedit ")
    val pw2 = new SyncVar[BufferedWriter]
    val pIO = new ProcessIO (
	stdin => pw2.put (new BufferedWriter (new OutputStreamWriter (stdin) ) ),//(stdin=>Unit) as input,
	stdout => println (Source.fromInputStream(stdout).mkString), //(stdout=>Unit)
	stderr => println (Source.fromInputStream(stderr).mkString) //(stderr=>Unit)
    )
    val process = procBuilder.run(pIO)
    // Four answers go in a fixed order: first file, parameter file, literal 18, second file, each
    // flushed at once.
    pw2.get.write (firstXYZFile.getAbsolutePath+ "\n")
    pw2.get.flush ()
    pw2.get.write (paramFile.getAbsolutePath+ "\n")
    pw2.get.flush ()
    pw2.get.write ("18\n")
    pw2.get.flush ()
    pw2.get.write (secondXYZFile.getAbsolutePath + "\n")
    pw2.get.flush ()
    // Closing stdin ends the input; exitValue then blocks until the process exits.
    pw2.get.close()
    process.exitValue()
  }
}
