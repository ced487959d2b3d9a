package raltanix.tinker.gui.observer

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the translation step. */
class XYZTranslationObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "XYZTranslation"
  override def expectedFiles(info : InfoContainer) = if (info.shouldTranslate) Seq(chainFile(info, ".xyz")) else Seq()
}
