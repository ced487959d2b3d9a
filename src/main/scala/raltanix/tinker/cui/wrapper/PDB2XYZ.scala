package raltanix.tinker.cui.wrapper

import scala.sys.process.stringToProcess
import scala.sys.process.stringSeqToProcess
import scala.concurrent.SyncVar
import java.io.BufferedWriter
import java.io.File
import scala.io.Source
import java.io.OutputStreamWriter
import scala.sys.process.ProcessLogger
import scala.sys.process.ProcessIO

/**
 * NAME
 * pdbxyz -- Convert a PDB File to a Cartesian Coordinates File
 *
 * SYNOPSIS
 * pdbxyz [pdbfile] [chainlist] [altloc] [paramfile]
 * pdbxyz reads a Protein Data Bank format file and converts
 * it to a Cartesian coordinates file. An atom type assignment
 * is made for proteins.
 *
 * ARGUMENTS
 * pdbfile     name of the PDB coordinate file
 * chainlist   blank separated list of chain IDs; use ALL to
 * include all chains (protein and DNA only)
 * altloc      alternate location indicator in the PDB file,
 * only needed if alternate sites are included
 * paramfile   name of the Force field Parameter file
 *
 */
class PDB2XYZ(_tPath: String) {
  val tinkerPath = _tPath

  var inputFile: File = null
  var paramFile: File = null
  var alternateLocationIndicator: String = "A"
  var targetChains = "ALL"

  def beginConversion(args: Array[String] = Array.empty[String]): Unit = {
    convertPDB2XYZ(args)
  }
  /**
   * True only when the pipeline exits 0 and prints something. It takes the unique column-17
   * characters of ATOM lines and keeps those with an uppercase letter; egrep exits non-zero when
   * none match.
   */
  def checkAlternateLocationIndicator(): Boolean = {
    var alt = ""
    val pLogger = ProcessLogger(line => { alt += line })
    val exitValue = Seq("awk", "{if($1~/ATOM/) print $0 }", inputFile.getAbsolutePath) #>
      "cut -c17" #>
      "sort -u" #>
      Seq("egrep", "[A-Z]") !(pLogger)

    val result = exitValue match {
      case 0 if (alt.replace("\n", "").length() > 0) =>
        true
      case _ => {
        false
      }
    }
    result
  }
  /**
   * Counts the distinct column-22 characters of ATOM lines, a blank one included. A failed
   * pipeline gives 0.
   */
  def checkExistingChainNumber(): Int = {
    var ali = ""
    val pLogger = ProcessLogger(line => { ali += line })
    val exitValue = Seq("awk", "{if($1~/ATOM/) print $0 }", inputFile.getAbsolutePath) #>
      "cut -c22" #>
      "sort -u" !(pLogger)

    val result = exitValue match {
      case 0 => {
        ali.replace("\n", "").length()
      }
      case _ => 0
    }
    result
  }
  def convertPDB2XYZ(args: Array[String]): Unit = {
    // The command string is split on whitespace, so tinkerPath must end with a separator and
    // arguments must not contain spaces.
    val exitValue = (tinkerPath + "pdbxyz " + args.mkString(" ")) !

    println("Exit value : " + exitValue)
  }
  /**
   * inputFile and paramFile must be set first. Answers go in pdbxyz's prompt order: the file, the
   * chains only when more than one exists, then the parameter file.
   */
  def convertPDB2XYZ(): Unit = {
    val hasALT = checkAlternateLocationIndicator
    val chainNumber = checkExistingChainNumber
    hasALT match {
      case false => {
        val procBuilder = stringToProcess(tinkerPath + "pdbxyz ")
        // pdbxyz's prompts are answered through its standard input
        val pWriter = new SyncVar[BufferedWriter]
        val pIO = new ProcessIO(in => pWriter.put(new BufferedWriter(new OutputStreamWriter(in))),
          out => println(Source.fromInputStream(out).mkString), err => println(Source.fromInputStream(err).mkString))

        val process = procBuilder run (pIO)

        // get blocks until the stdin callback has stored the writer.
        pWriter.get.write(inputFile.getAbsolutePath + "\n")
        pWriter.get.flush
        chainNumber match {
          case chainNum if (chainNum > 1) => pWriter.get.write(targetChains + "\n"); pWriter.get.flush
          case _                          =>
        }
        pWriter.get.write(paramFile.getAbsolutePath + "\n"); pWriter.get.flush
        // Closing sends end-of-input to pdbxyz.
        pWriter.get.close

        // Blocks until pdbxyz exits.
        val result = process.exitValue
        println("Exit value : " + result)
      }
      case true => {
        println(tinkerPath + "pdbxyz_cutdna ")
        val procBuilder = stringToProcess(tinkerPath + "pdbxyz ")
        val pWriter = new SyncVar[BufferedWriter]
        val pIO = new ProcessIO(in => pWriter.put(new BufferedWriter(new OutputStreamWriter(in))),
          out => println(Source.fromInputStream(out).mkString),
          err => println(Source.fromInputStream(err).mkString))
        val process = procBuilder run (pIO)
        pWriter.get.write(inputFile.getAbsolutePath + "\n"); pWriter.get.flush
        chainNumber match {
          case chainNum if (chainNum > 1) => pWriter.get.write(targetChains + "\n"); pWriter.get.flush
          case _                          =>
        }
        println("Current ALI: " + alternateLocationIndicator)
        // Sent only in this branch, between the chain answer and the parameter file.
        pWriter.get.write(alternateLocationIndicator + "\n"); pWriter.get.flush
        pWriter.get.write(paramFile.getAbsolutePath + "\n"); pWriter.get.flush
        pWriter.get.close

        val result = process.exitValue
        println("Exit value : " + result)
      }
    }
  }
}
