/*
 * Builds a PDB file for the selected chains from their XYZ form in three ordered steps: merge the
 * per-chain sequence files, run xyzpdb, then strip hydrogens with awk. Names come from the open
 * file name with .pdb replaced, so x.pdb with chains "AB" and translation on gives x_AB_T.seq,
 * x_AB_T.xyz, x_AB_T.pdb and x_AB_T_withoutH.pdb. An exception from appendSeq or convertXYZ2PDB
 * leaves loadFile, so later steps are skipped and run ends without setting lastStatus or sending
 * its final notification.
 */
package raltanix.tinker.gui.observable

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class generates PDB file from XYZ file.
 * @param _guiInfo Storage for GUI information
 */
class PDBGenerator (_guiInfo : InfoContainer)  extends ProgramObservable(_guiInfo) {

  override def run : Unit = {
    setFirstStatus(true)
    setChanged()
    notifyObservers()
    setChanged()
    loadFile()
    setLastStatus(true)
    setChanged()
    notifyObservers()
  }

  private def loadFile() : Unit = {
    appendSeq()
    convertXYZ2PDB()
    removeHydrogen()
  }

  /*
   *  Append sequence to new _T.seq file.       
   */
  def appendSeq(): Unit = {
    var bReader : BufferedReader = null
    var line : String = ""
    // The merged file always carries the _T suffix, whatever shouldTranslate says, and it is
    // created (any old one truncated) before any input is opened.
    val newSeqFile: File = new File(this.guiInfo.getFileName.replace(".pdb", "_" + this.guiInfo.getChainListToBeProcessed + "_T.seq"))
    val outStream = new OutputStreamWriter(new FileOutputStream(newSeqFile))
    val bWriter = new BufferedWriter(outStream)
    
    try {
    // Each chain letter's x_<c>.seq is copied whole, in chain order; a missing one throws, and the
    // finally block still closes the merged writer.
    for(cChain <- this.guiInfo.getChainListToBeProcessed){
      val seqFile: File = new File(this.guiInfo.getFileName.replace(".pdb", "_" + cChain +  ".seq"))
      bReader = new BufferedReader(new InputStreamReader(new FileInputStream(seqFile)))

      line=""
      line = bReader.readLine()
      while(line != null){
        bWriter.write(line+"\n")
        line = bReader.readLine()
      }
      bReader.close()
    }
    } finally {
      bWriter.close()
    }
  }
  
  /*
   * Generate PDB format file from xyz_* file
   */
  def convertXYZ2PDB() : Unit = {
    try {
      var charT : String = ""
       if(this.guiInfo.shouldTranslate) 
        charT = "_T"
      val chains = this.guiInfo.getChainListToBeProcessed
      val runtime : Runtime = Runtime.getRuntime()
      println(guiInfo.getTinkerPath + "xyzpdb" + " "+ this.guiInfo.getFileName.replace(".pdb", "_" + chains + charT + ".xyz") + " " + this.guiInfo.getParameterFilePath)
      // xyzpdb gets the xyz path and the parameter file as arguments; its console output goes to
      // <output>-PDBGenerator_<chains>.log.
      val process : Process = runtime.exec(Array(this.guiInfo.getTinkerPath + "xyzpdb", this.guiInfo.getFileName.replace(".pdb", "_" + chains + charT + ".xyz"), this.guiInfo.getParameterFilePath))
      val is = process.getInputStream()
      br = new BufferedReader(new InputStreamReader(is), 512)
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.guiInfo.getOutputFileName + "-PDBGenerator_"+chains+".log")))

      line = br.readLine()
      while (line != null) {
        bw.write(line+"\n")
        line = br.readLine()
      }

      if(process != null){
        process.waitFor()
      }
      process.waitFor()
      bw.close()
      br.close()
    } catch {
      case e:IOException =>
        e.printStackTrace()
        // Rethrown after printing, so removeHydrogen is skipped.
        throw e
    }
  }
  /*
   * Remove Hydrogen atoms.
   */
  def removeHydrogen() : Unit = {
    var charT : String = ""
    if(this.guiInfo.shouldTranslate)
      charT = "_T"
      val chains = this.guiInfo.getChainListToBeProcessed
      val inputFilePath = this.guiInfo.getFileName.replace(".pdb", "_" + chains + charT + ".pdb")
      val outputFilePath = this.guiInfo.getFileName.replace(".pdb", "_" + chains + charT + "_withoutH.pdb")
      // Every alternative in the pattern starts with ^H, so awk drops any line whose third field
      // begins with H, such as atom HA or H1, and keeps all others.
      val pBuilder = new ProcessBuilder("awk", "{if($3 !~ /(^H|^H[ABC]|^H[123])/ )print $0 }", inputFilePath)
      val process = pBuilder.start()
      br = new BufferedReader(new InputStreamReader(process.getInputStream()), 512)
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(outputFilePath)))
      line = br.readLine()
      while (line != null) {
        bw.write(line+"\n")
        line = br.readLine()
      }
      process.waitFor()
      bw.close()
      br.close()
  }  
}
