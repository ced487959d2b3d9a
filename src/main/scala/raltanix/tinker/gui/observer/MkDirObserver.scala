package raltanix.tinker.gui.observer

import java.io.File
import java.util.Observable

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.observable.MkDir
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the output folder step; also tells when the folder already exists. */
class MkDirObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "MkDir"
  override def expectedFiles(info : InfoContainer) = Seq(new File(info.getFileName))
  override def update(o : Observable, arg : AnyRef) : Unit = o match {
    case m : MkDir if m.getMiddleStatus && !m.getLastStatus => show("[MkDir] " + m.dirs + " exists: its files are written over")
    case _ => super.update(o, arg)
  }
}
