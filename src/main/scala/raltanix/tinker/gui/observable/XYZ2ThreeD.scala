package raltanix.tinker.gui.observable

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class runs xyz3drism_kova on the xyz file, the translated one when translation is on.
 * @param _guiInfo Storage for GUI information
 */
class XYZ2ThreeD(_guiInfo : InfoContainer)  extends ProgramObservable(_guiInfo) {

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
    try {
      val chainList = this.guiInfo.getChainListToBeProcessed
      val runtime : Runtime = Runtime.getRuntime()
      // The input is the _T file, for example x_AB_T.xyz, when translation is on, else x_AB.xyz.
      val charT = if (this.guiInfo.shouldTranslate) "_T" else ""
      val process : Process = runtime.exec(Array(this.guiInfo.getTinkerPath + "xyz3drism_kova", this.guiInfo.getFileName.replace(".pdb", "_" + chainList + charT + ".xyz")))
      val pw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))
      // parameter file path input to TINKER
      val is = process.getInputStream()
      br = new BufferedReader(new InputStreamReader(is), 512)
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.guiInfo.getOutputFileName +"-xyz2threed.log")))

      // The parameter path answers two prompts. Closing stdin afterwards gives the program EOF
      // instead of leaving it waiting for more input.
      pw.write(this.guiInfo.getParameterFilePath+"\n")
      pw.flush()
      pw.write(this.guiInfo.getParameterFilePath+"\n")
      pw.flush()
      pw.close()

      line = br.readLine()
      while (line != null) {
        bw.write(line+"\n")
        line = br.readLine()
      }
      bw.close()
      br.close()
    } catch {
      case e:IOException => e.printStackTrace()
    }
  }
}
