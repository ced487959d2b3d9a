/*
 * Converts the open PDB file to TINKER XYZ by running the pdbxyz program with the parameter file,
 * once per chain or once for the whole file, and copies each run's console output into a log file.
 * run notifies observers twice: first with firstStatus set, before the work, then with lastStatus
 * set, after it. The reader, writer and line fields used for the copy are shared, inherited state.
 */
package raltanix.tinker.gui.observable

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class generates XYZ file from PDB file.
 * @param _guiInfo Storage for GUI information
 */
class PDB2XYZ(_guiInfo : InfoContainer) extends ProgramObservable(_guiInfo) {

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
    br = null
    // pdbxyz reads only PDB files; any other file is left unconverted.
    if (!"pdb".equals(this.guiInfo.getOpenFileExtension)) return
    // The chain list is a string of chain letters, and each character gives one run. For example,
    // x.pdb with chains "AB" runs pdbxyz on x_A.pdb and then x_B.pdb, logging to
    // <output>-pdb2xyz_A.log and <output>-pdb2xyz_B.log.
    if((this.guiInfo.getChainListToBeProcessed != null) && (this.guiInfo.getChainListToBeProcessed != "")) {
      for(cChain <- this.guiInfo.getChainListToBeProcessed) {
        try {
          val runtime : Runtime = Runtime.getRuntime()

          println(guiInfo.getTinkerPath + "pdbxyz" + " "+ this.guiInfo.getFileName.replace(".pdb","_"+cChain+".pdb") + " " + this.guiInfo.getParameterFilePath)
          var process : Process = null
          if ("pdb".equals(this.guiInfo.getOpenFileExtension)){
            process = runtime.exec(Array(this.guiInfo.getTinkerPath + "pdbxyz", this.guiInfo.getFileName.replace(".pdb","_"+cChain+".pdb"), this.guiInfo.getParameterFilePath))
          }

          val is = process.getInputStream()
          br = new BufferedReader(new InputStreamReader(is), 512)
          bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.guiInfo.getOutputFileName + "-pdb2xyz_"+cChain+".log")))

          // Output is read to its end before waitFor, so the child never stalls on a full pipe.
          line = br.readLine()
          while (line != null) {
            bw.write(line+"\n")
            line = br.readLine()
          }

          if(process != null){
            process.waitFor()
          }
          bw.close()
          br.close()
        } catch {
          // A failed chain is only printed; the loop goes on to the next chain, and run still
          // sends its final notification.
          case e:IOException => e.printStackTrace()
        }
      }
    } else {
      // With no chains selected, pdbxyz runs on the file as named and logs to
      // <output>-pdb2xyz.log.
      try {
        val runtime : Runtime = Runtime.getRuntime()

        println(guiInfo.getTinkerPath + "pdbxyz" + " "+ this.guiInfo.getFileName + " " + this.guiInfo.getParameterFilePath)
        var process : Process = null
        if ("pdb".equals(this.guiInfo.getOpenFileExtension)){
          process = runtime.exec(Array(this.guiInfo.getTinkerPath + "pdbxyz", this.guiInfo.getFileName, this.guiInfo.getParameterFilePath))
        }
        
        val is = process.getInputStream()
        br = new BufferedReader(new InputStreamReader(is), 512)
        bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.guiInfo.getOutputFileName + "-pdb2xyz.log")))

        line = br.readLine()
        while (line != null) {
          bw.write(line+"\n")
          line = br.readLine()
        }

        if(process != null){
          process.waitFor()
        }
        bw.close()
        br.close()
      } catch {
        case e:IOException => e.printStackTrace()
      }
    }
  }
}
