package raltanix.tinker.gui.observer

import raltanix.tinker.gui.RISMSWTGUIBase

/** Observer of the whole batch run. */
class BatchProcessObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "Batch processing"
}
