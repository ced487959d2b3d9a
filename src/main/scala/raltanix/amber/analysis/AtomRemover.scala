/*
 * Removes selected atoms from an AMBER restart file and writes the remaining data to a new restart
 * file. An input file supplies the source and target paths and the atom selections, which are
 * merged into one index list. A RestrtReader built with those indices reads the source, and its
 * coordinates, velocities, headers and boundary info are handed to OutputFileWriter. A second
 * argument above zero stops after the indices are printed.
 */
package raltanix.amber.analysis;

import java.io.File

import raltanix.amber.analysis.reader.InputFileReader_ForAtomRemover
import raltanix.amber.analysis.reader.RestrtReader
import raltanix.amber.analysis.writer.OutputFileWriter

/**
 * Removes the selected atoms from a restrt file and writes the result to a new restrt file.
 */
object AtomRemover {
  var flag = 0 //0:on 1:debug-mode
  /**
   * args(0): input file {@see #AtomRemover}
   * args(1): 1|0 for bebug mode(1)
   */
  def main(args: Array[String]): Unit = {
    // With no arguments the program returns silently; exactly two arguments set the mode from the
    // second, and any other count keeps the default.
    args.length match {
      case 0 => return
      // A non-numeric second argument makes toInt throw.
      case 2 => flag = args(1).toInt
      case _ => {/*nothing*/}

    }

    val beginTime = System.nanoTime()
    printProcess("Reading input file...")

    //input file
    val inputFile = new File(args(0))

    //(restrtFile, newRestrtFile,atomsToBeRemoved)
    val inputFileReader = new InputFileReader_ForAtomRemover
    val result = inputFileReader.read(inputFile)
    // A path the input file does not give becomes null here.
    val restrtFile = result._1.getOrElse(null)
    val newRestrtFile = result._2.getOrElse(null)
    val atomSelections: Array[Array[Int]] = result._3
    // Selections are joined in order into one array; repeated indices are kept.
    val atomsToBeRemoved = atomSelections.flatten
    println("Indices of Selected atoms (begenning at 0) : " + atomsToBeRemoved.mkString(","))
    // Any value above zero ends the run after the indices are shown, without touching the restart
    // files.
    if (flag > 0)
      return

    //=============================================================
    printProcess("Reading restrt file...")
    //=============================================================
    val restrtReader = new RestrtReader(atomsToBeRemoved)
    // The getters below are called only after this read.
    restrtReader.readWithBR2(restrtFile)
    val coodinates = restrtReader.getCoordinates
    val veliocities = restrtReader.getVeliocities
    val headers = restrtReader.getHeaders
    val boundaryInfo = restrtReader.getBboudaryInfo

    //=============================================================
    printProcess("Writing coordinate to new file")
    //=============================================================    
    val outputFileWriter = new OutputFileWriter
    outputFileWriter.writeRestartFile(newRestrtFile, headers, coodinates, veliocities, boundaryInfo)

    val endTime = System.nanoTime()
    val duration = (endTime - beginTime).toDouble
    val durationInSecond = duration * 0.000000001
    printProcess(" Processed time" + "%20.3f".format(durationInSecond) + "[second]")
  }

  def printProcess(line: String): Unit = {
    println("===========================================================")
    println(line)
    println("===========================================================")
  }

}
