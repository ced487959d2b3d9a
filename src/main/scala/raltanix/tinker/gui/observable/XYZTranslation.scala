package raltanix.tinker.gui.observable

import java.io.File
import java.io.IOException

import scala.io.Source

import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class translates x_AB.xyz into x_AB_T.xyz with xyzedit: option 10 and the vector, or option
 * 11 (centre at the origin) when auto translation is on; the vector then used is stored in the
 * InfoContainer for the option file. Nothing is done when translation is off.
 * @param _guiInfo Storage for GUI information
 */
class XYZTranslation(_guiInfo : InfoContainer) extends ProgramObservable(_guiInfo) {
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
    if (!this.guiInfo.shouldTranslate) return
    val inputFile = new File(this.guiInfo.getFileName.replace(".pdb", "_" + this.guiInfo.getChainListToBeProcessed + ".xyz"))
    val outputFile = new File(inputFile.getPath.replace(".xyz", "_T.xyz"))
    try {
      runXyzedit(inputFile.getPath + "\n" + this.guiInfo.getParameterFilePath + "\n" +
        (if (this.guiInfo.allowsAutoTranslation) "11\n"
        else "10\n" + this.guiInfo.getTranslationVectX + "," + this.guiInfo.getTranslationVectY + "," + this.guiInfo.getTranslationVectZ + "\n"),
        this.guiInfo.getOutputFileName + "-translateXYZ.log")
      new File(inputFile.getPath + "_2").renameTo(outputFile)
      if (this.guiInfo.allowsAutoTranslation && outputFile.exists) {
        // the vector is the move of the first atom (columns 3-5 of the first atom line)
        def firstAtom(f : File) = { val s = Source.fromFile(f); try s.getLines.drop(1).next.trim.split("\\s+").slice(2, 5).map(_.toDouble) finally s.close() }
        val (before, after) = (firstAtom(inputFile), firstAtom(outputFile))
        this.guiInfo.setTranslationVectX(after(0) - before(0))
        this.guiInfo.setTranslationVectY(after(1) - before(1))
        this.guiInfo.setTranslationVectZ(after(2) - before(2))
      }
    } catch {
      case e:IOException => e.printStackTrace()
    }
  }
}
