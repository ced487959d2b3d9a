/*
 * Runs the xyzpdb program under tinkerPath with the input and parameter paths on its command line
 * and prints its output and error streams. beginConversion needs exactly two arguments, and any
 * other count does nothing.
 */
package raltanix.tinker.cui.wrapper

import sys.process._
import java.io.File
import scala.concurrent.SyncVar
import java.io.OutputStreamWriter
import java.io.BufferedWriter

class XYZ2PDB(_tPath: String) {
	val tinkerPath = _tPath
	var inputFile: File = null
	var paramFile: File = null
	
	def beginConversion(args: Array[String] = Array.empty[String]) {
		args.length match {
		case 2 => 
			this.inputFile = new File(args(0))
			this.paramFile = new File(args(1))
			this.convertXYZ2PDB
		case _ =>
		}
	}	

	

	def convertXYZ2PDB() {
			println(tinkerPath + "xyzpdb " + this.inputFile.getAbsolutePath + " " + this.paramFile.getAbsolutePath)
			val procBuilder = stringToProcess(tinkerPath + "xyzpdb " + this.inputFile.getAbsolutePath + " " + this.paramFile.getAbsolutePath)
			val pWriter = new SyncVar[BufferedWriter]()
			val pIO = new ProcessIO(in => pWriter.put(new BufferedWriter(new OutputStreamWriter(in))),
		                        out => println(scala.io.Source.fromInputStream(out).mkString),
		                        err => println(scala.io.Source.fromInputStream(err).mkString))
			val process = procBuilder.run(pIO)
			// The parameter path is sent twice on standard input, each line flushed. The stream is
			// then closed so that exitValue can wait for the program to end, and pWriter.get
			// blocks until the process input is connected.
			pWriter.get.write(this.paramFile.getAbsolutePath + "\n")
			pWriter.get.flush
			pWriter.get.write(this.paramFile.getAbsolutePath + "\n")
			pWriter.get.flush
			pWriter.get.close
			val result = process.exitValue()
			println("Exit value : " + result)
	}
}
