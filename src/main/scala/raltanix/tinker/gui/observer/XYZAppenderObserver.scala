package raltanix.tinker.gui.observer

import java.io.File

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the step that appends the chains' XYZ files. */
class XYZAppenderObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "XYZAppender"
  override def expectedFiles(info : InfoContainer) =
    if (info.getChainListToBeProcessed.length > 1) Seq(new File(info.getFileName.replace(".pdb", "_" + info.getChainListToBeProcessed + ".xyz"))) else Seq()
}
