package raltanix.tinker.gui.observer

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the step that writes the 3D-RISM site list. */
class XYZ2ThreeDObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "XYZ2ThreeD"
  override def expectedFiles(info : InfoContainer) = Seq(chainFile(info, ".3d"))
}
