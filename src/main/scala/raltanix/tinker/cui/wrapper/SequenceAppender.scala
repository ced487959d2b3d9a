/*
 * Joins two files into one with cat, writing the first over the output and appending the second to
 * it. beginAppending needs exactly three paths, and appendSeq does nothing unless both inputs
 * exist.
 */
package raltanix.tinker.cui.wrapper

import sys.process._
import java.io.File

class SequenceAppender() {
	var firstSeqFile: File = null
	var secondSeqFile: File = null
	var outputSeqFile: File = null
	def beginAppending(args:Array[String]=Array.empty[String]){
		args.length match {
			case 3 => 
				this.firstSeqFile = new File(args(0))
				this.secondSeqFile = new File(args(1))
				this.outputSeqFile = new File(args(2))
				this.appendSeq
			case _ =>
		}
	}
	def appendSeq() {
		if(this.firstSeqFile.exists && this.secondSeqFile.exists){
			println("cat " + this.firstSeqFile.getAbsolutePath + " >" + this.outputSeqFile.getAbsolutePath)
			println("cat " + this.secondSeqFile.getAbsolutePath + " >>" + this.outputSeqFile.getAbsolutePath)
			(Seq("cat", this.firstSeqFile.getAbsolutePath) #> this.outputSeqFile).!
			(Seq("cat", this.secondSeqFile.getAbsolutePath) #>> this.outputSeqFile).!
		}
	}
}
