package raltanix.tinker.gui.observer

import raltanix.tinker.gui.RISMSWTGUIBase

/** Observer of the step that writes the option file. */
class OptionGeneratorObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "OptionGenerator"
}
