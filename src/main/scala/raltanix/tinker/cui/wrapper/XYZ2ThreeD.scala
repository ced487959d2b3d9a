/*
 * Runs an external converter on an input file and a parameter file, whose paths either
 * beginConversion overload stores in the two mutable fields before calling convertXYZ2ThreeD. That
 * method passes both absolute paths as command-line arguments and waits for the exit status
 * through the ! operator.
 */
package raltanix.tinker.cui.wrapper

import java.io.{BufferedWriter, File, OutputStreamWriter}

import scala.concurrent.SyncVar
import scala.io.Source
import sys.process._

class XYZ2ThreeD(_pPath:String) {

  val tinkerPath = _pPath
  val programPath = _pPath
  var inputFile:File = null
  var paramFile:File = null

  def beginConversion(args:Array[String] = Array.empty[String]): Unit = {
    // args must hold at least two paths, so the empty default makes args(0) throw.
    inputFile = new File(args(0))
    paramFile = new File(args(1))
    convertXYZ2ThreeD()
  }

  def beginConversion(inputFilePath: String, paramFilePath:String): Unit = {
    inputFile = new File(inputFilePath)
    paramFile = new File(paramFilePath)
    convertXYZ2ThreeD()
  }

  def convertXYZ2ThreeD(): Unit = {
    // The parameter path appears twice, giving three arguments after the program path.
    val commandLineArguments = inputFile.getAbsolutePath + " "+paramFile.getAbsolutePath+" "+paramFile.getAbsolutePath
    println(programPath+" "+commandLineArguments)
    (programPath+" "+commandLineArguments) !
  }

  def convertXYZ2ThreeD_old(): Unit = {
    val procBuilder = stringToProcess (tinkerPath+"xyz3drism_kova "+inputFile.getAbsolutePath)
    // The stdin callback runs on another thread and puts the writer here; each get blocks until it
    // arrives.
    val pw3 = new SyncVar[BufferedWriter]
    val pIO = new ProcessIO (
      stdin => pw3.put (new BufferedWriter (new OutputStreamWriter (stdin) ) ),//(stdin=>Unit) as input,
      stdout => println (Source.fromInputStream(stdout).mkString), //(stdout=>Unit)
      stderr => println (Source.fromInputStream(stderr).mkString) //(stderr=>Unit)
    )
    val process = procBuilder.run(pIO)
    if (pw3 != null) {
      pw3.get.write (paramFile.getAbsolutePath+ "\n")
      pw3.get.flush ()
      pw3.get.write (paramFile.getAbsolutePath+ "\n")
      pw3.get.flush ()
      pw3.get.close()
      process.exitValue()
    }
  }
}
