/*
 * Drives the pdbxyz program found under tinkerPath by answering its prompts on standard input.
 * beginConversion fills the fields from an argument array and then calls convertPDB2XYZ. That
 * method first scans the ATOM records with shell pipelines to learn whether alternate locations
 * exist and how many distinct chains occur. Those results decide which answers are sent: the input
 * path, the chain selection when more than one chain is seen, the alternate location indicator
 * when one is found, and finally the parameter path.
 */
package raltanix.tinker.cui.wrapper
import sys.process._
import java.io.File
import scala.concurrent.SyncVar
import java.io.OutputStreamWriter
import java.io.BufferedWriter

class PDB2XYZ_CuttedDNA(_tPath: String) {
	val tinkerPath = _tPath
	var inputFile: File = null
	var paramFile: File = null
	var alternateLocationIndicator: String = "A"
	var targetChains: String = "ALL"
	/**
	 * The argument count picks the layout. Two arguments are the input and the parameter file,
	 * three insert the chain selection, and four add the alternate location indicator as the third
	 * entry with the parameter file last. Any other count changes nothing and runs nothing.
	 */
	def beginConversion(args: Array[String] = Array.empty[String]) {
		args.length match {
		case 2 => 
			this.inputFile = new File(args(0))
			this.paramFile = new File(args(1))
			this.convertPDB2XYZ
		case 3 =>
			this.inputFile = new File(args(0))
			this.targetChains = args(1)
			this.paramFile = new File(args(2))
			this.convertPDB2XYZ
		case 4 =>
			this.inputFile = new File(args(0))
			this.targetChains = args(1)
			this.paramFile = new File(args(3))
			this.alternateLocationIndicator = args(2)
			this.convertPDB2XYZ
		case _ =>
		}
	}	

	// Column 17 of the ATOM records holds the alternate location indicator
	def checkAlternateLocationIndicator() = {
		var alt: String = ""
		val pLogger = ProcessLogger (line=> alt += line )
		// Each output line is appended without its newline, so indicators A and B give "AB". egrep
		// exits non-zero when no uppercase letter matches, which falls into the false branch.
		val exitValue = (Seq("awk","{if($1~/ATOM/) print $0 }", this.inputFile.getAbsolutePath) #> "cut -c17" #> "sort -u" #> Seq("egrep","[A-Z]")).!(pLogger) 
		exitValue match {
			case 0 => {
				if(alt.replace("\n", "").length>0) (true) else (false)
			}
			case _ =>{
				(false)
			}
		}
	}

	// Column 22 of the ATOM records holds the chain identifier
	def checkExistingChainNumber() = {
		var ali: String = ""
		val pLogger = ProcessLogger (line=> ali += line )
		val exitValue = (Seq("awk","{if($1~/ATOM/) print $0 }", this.inputFile.getAbsolutePath) #> "cut -c22" #> "sort -u" ).!(pLogger) 
		exitValue match {
			case 0 => {
				// This is the length of the joined unique column values, so chains A and B give
				// "AB" and a count of 2.
				ali.replace("\n", "").length
			}
			case _ =>{
				(0)
			}
		}
	}

	def convertPDB2XYZ() {
		val hasALT = this.checkAlternateLocationIndicator
		val chainNumber = this.checkExistingChainNumber
		if(false == hasALT){
			println(tinkerPath + "pdbxyz ")
			val procBuilder = stringToProcess(tinkerPath + "pdbxyz ")
			val pWriter = new SyncVar[BufferedWriter]()
			val pIO = new ProcessIO(in => pWriter.put(new BufferedWriter(new OutputStreamWriter(in))),
		                        out => println(scala.io.Source.fromInputStream(out).mkString),
		                        err => println(scala.io.Source.fromInputStream(err).mkString))
			val process = procBuilder.run(pIO)
			// pWriter.get blocks until the ProcessIO callback has put the writer, so answers are
			// written only once the process input is connected. Closing it afterwards signals end
			// of input before exitValue waits for pdbxyz to finish.
			pWriter.get.write(this.inputFile.getAbsolutePath + "\n")
			pWriter.get.flush
			if(chainNumber > 1){
				pWriter.get.write(this.targetChains + "\n")
				pWriter.get.flush
			}
			pWriter.get.write(this.paramFile.getAbsolutePath + "\n")
			pWriter.get.flush
			pWriter.get.close
			val result = process.exitValue()
			println("Exit value : " + result)
		}else{
			println(tinkerPath + "pdbxyz ")
			val procBuilder = stringToProcess(tinkerPath + "pdbxyz ")
			val pWriter = new SyncVar[BufferedWriter]()
			val pIO = new ProcessIO(in => pWriter.put(new BufferedWriter(new OutputStreamWriter(in))),
		                        out => println(scala.io.Source.fromInputStream(out).mkString),
		                        err => println(scala.io.Source.fromInputStream(err).mkString))
			val process = procBuilder.run(pIO)
			pWriter.get.write(this.inputFile.getAbsolutePath + "\n")
			pWriter.get.flush
			if(chainNumber > 1){
				pWriter.get.write(this.targetChains + "\n")
				pWriter.get.flush
			}
			println("Current ALI: " + this.alternateLocationIndicator)
			pWriter.get.write(this.alternateLocationIndicator + "\n")
			pWriter.get.flush
			pWriter.get.write(this.paramFile.getAbsolutePath + "\n")
			pWriter.get.flush
			pWriter.get.close
			val result = process.exitValue()
			println("Exit value : " + result)	
		}
	}
}
