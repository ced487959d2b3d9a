package raltanix.tinker.gui.observable

import java.io.File
import java.io.IOException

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
      // xyzedit's prompts: the first chain's XYZ, the parameter file, then option 18 and the XYZ to
      // append for every other chain.
      runXyzedit(this.guiInfo.getFileName.replace(".pdb", "_" + chainList.head + ".xyz") + "\n" +
        this.guiInfo.getParameterFilePath + "\n" +
        chainList.tail.map(cChain => "18\n" + this.guiInfo.getFileName.replace(".pdb", "_" + cChain + ".xyz") + "\n").mkString,
        this.guiInfo.getOutputFileName + "-appendXYZ.log")
      // x_A.xyz_2 becomes x_AB.xyz
      new File(this.guiInfo.getFileName.replace(".pdb", "_" + chainList.head + ".xyz_2"))
        .renameTo(new File(this.guiInfo.getFileName.replace(".pdb", "_" + chainList + ".xyz")))
    } catch {
      case e:IOException => e.printStackTrace()
    }
  }
}
