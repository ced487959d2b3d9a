/*
 * Runs the pltfile program from ST_HOME's bin directory with -fu and both paths, then blocks until
 * it exits.
 */
package raltanix.tinker.converter.guv.pltfile

import scala.sys.process._

class PltFile(inputFilePath:String, outputFilePath:String) extends Runnable{

  /**
   * If ST_HOME is unset, the program is looked up under bin/ in the working directory.
   */
  val stHome:String = {
    val s = System.getenv("ST_HOME")
    if (s==null)
      ""
    else {
      if(s.last == '/')
        s
      else
        s+"/"
    }
  }
  val pltFilePath:String = stHome + "bin/"

  override def run(): Unit = {
    val procBuilder:ProcessBuilder = (pltFilePath +
      "pltfile " +
      "-fu " +
      s"-i${inputFilePath} " +
      s"-o${outputFilePath}")
    val process = procBuilder.run
    // The exit code is read only to wait for completion and is then discarded.
    process.exitValue
  }

}
