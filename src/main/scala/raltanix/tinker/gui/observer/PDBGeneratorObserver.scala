package raltanix.tinker.gui.observer

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the step that writes the PDB for the plots. */
class PDBGeneratorObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "PDBGenerator"
  override def expectedFiles(info : InfoContainer) = Seq(chainFile(info, ".pdb"))
}
