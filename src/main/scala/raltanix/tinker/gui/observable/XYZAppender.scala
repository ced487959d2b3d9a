package raltanix.tinker.gui.observable

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class appends the XYZ files of the chains into one, x_AB.xyz, with xyzedit's option 18.
 * With one chain there is nothing to append.
 * @param _guiInfo Storage for GUI information
 */
class XYZAppender(_guiInfo : InfoContainer) extends ProgramObservable(_guiInfo) {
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
    val chainList = this.guiInfo.getChainListToBeProcessed
    if (chainList.length < 2) return
    try {
      val process : Process = Runtime.getRuntime().exec(this.guiInfo.getTinkerPath + "xyzedit")
      val pw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))
      // xyzedit's prompts: the first chain's XYZ, the parameter file, then option 18 and the XYZ to
      // append for every other chain, ended by EOT.
      pw.write(this.guiInfo.getFileName.replace(".pdb", "_" + chainList.head + ".xyz") + "\n")
      pw.write(this.guiInfo.getParameterFilePath + "\n")
      for (cChain <- chainList.tail) pw.write("18\n" + this.guiInfo.getFileName.replace(".pdb", "_" + cChain + ".xyz") + "\n")
      pw.write(4.toChar.toString)
      pw.close()
      br = new BufferedReader(new InputStreamReader(process.getInputStream()), 512)
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.guiInfo.getOutputFileName + "-appendXYZ.log")))
      line = br.readLine()
      while (line != null) {
        bw.write(line + "\n")
        line = br.readLine()
      }
      process.waitFor()
      bw.close()
      br.close()
      // x_A.xyz_2 becomes x_AB.xyz
      new File(this.guiInfo.getFileName.replace(".pdb", "_" + chainList.head + ".xyz_2"))
        .renameTo(new File(this.guiInfo.getFileName.replace(".pdb", "_" + chainList + ".xyz")))
    } catch {
      case e:IOException => e.printStackTrace()
    }
  }
}
