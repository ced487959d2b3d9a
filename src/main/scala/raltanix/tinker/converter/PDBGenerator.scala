package raltanix.tinker.converter

import java.io.File

import raltanix.tinker.batchprocess.storage.InfoContainer

import scala.sys.process.{ProcessLogger, stringSeqToProcess, stringToProcess}

/**
 * Transforms XYZ to PDB file
 *
 * @param _iContainer instance of [[InfoContainer]] including necessary data for transformation
 */

class PDBGenerator(private[this] val _iContainer: InfoContainer) {

  /**
   * [[InfoContainer]] instance including necessary data for transformation
   */
  val infoContainer:InfoContainer = _iContainer

  /**
   * Begins transformation process
   */

  def beginGeneration():Unit = {

    println("------(appendSeq)----------------")
    appendSeq()

    println("------(convertXYZ2PDB)----------------")
    convertXYZ2PDB()

    println("------(removeHydrogen)----------------")
    removeHydrogen()

  }

  /**
   * Concatenates the sequence files of the processed chains into one sequence file
   */

  def appendSeq():Unit = {

    var charT = ""

    if (infoContainer.shouldTranslate)
      charT = "_T"

    // The combined name swaps ".pdb" for the chain list plus an optional "_T", e.g. "/d/x.pdb"
    // with chains "AB", translated, gives "/d/x_AB_T.seq".
    val newSeqFile = new File(infoContainer.getInputFile.getAbsolutePath.replace(".pdb", s"_${infoContainer.getChainListToBeProcessed}$charT.seq"))

    val seqFilePath = infoContainer.getInputFile.getAbsolutePath

    // #>> appends, so any combined file left from an earlier run is removed first.
    newSeqFile.delete()
    for (cChain <- infoContainer.getChainListToBeProcessed) {

      (("cat " + seqFilePath.replace(".pdb", s"_$cChain.seq")) #>> newSeqFile).!
    }
  }

  /**
   * Convert input file(XYZ) to PDB file
   */

  def convertXYZ2PDB():Unit = {

    var charT = ""

    if (infoContainer.shouldTranslate)
      charT = "_T"

    var logBuffer = ""

    // Appends every output line of the converter to the log file
    val pLogger = ProcessLogger(
      (line:String) => (("echo "+line+"\n") #>> new File(s"${infoContainer.getOutputDir}/${infoContainer.getOutputFileName}-xyz2pdb_${infoContainer.getChainListToBeProcessed}.log")).!
    )

    val inputFile = new File(infoContainer.getInputFile.getAbsolutePath.replace(".pdb", s"_${infoContainer.getChainListToBeProcessed}$charT.xyz"))

    // Without the expected XYZ file the converter is skipped silently.
    if (inputFile.exists())
    {
      println(infoContainer.getTinkerPath + "xyzpdb " + inputFile.getAbsolutePath + " " + infoContainer.getParameterFile.getAbsolutePath)

      // The Tinker path is prefixed directly to "xyzpdb", so it must end with a separator.
      stringToProcess(infoContainer.getTinkerPath + "xyzpdb " + inputFile.getAbsolutePath + " " + infoContainer.getParameterFile.getAbsolutePath) !(pLogger)

    }
  }

  /**
   * Removes hydrogen atom from translated file
   */
  def removeHydrogen(): Unit = {

    var charT = ""

    if (infoContainer.shouldTranslate)
      charT = "_T"

    val inputFile = new File(infoContainer.getInputFile.getAbsolutePath.replace(".pdb", s"_${infoContainer.getChainListToBeProcessed}$charT.pdb"))

    // Output is "x_AB_T_withoutH.pdb"; the awk filter drops every line whose third
    // whitespace-separated field starts with "H".
    val outputFile = new File(inputFile.getAbsolutePath.replace(".pdb", "_withoutH.pdb"))

    (("cat " + inputFile) #> Seq("awk", "{if($3 !~ /(^H|^H[ABC]|^H[123])/ )print $0 }") #> outputFile).!
  }

}
