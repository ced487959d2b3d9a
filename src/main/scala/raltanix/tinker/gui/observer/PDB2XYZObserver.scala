package raltanix.tinker.gui.observer

import java.io.File

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the step that turns each chain's PDB into XYZ. */
class PDB2XYZObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "PDB2XYZ"
  override def expectedFiles(info : InfoContainer) = info.getChainListToBeProcessed.map(c => new File(info.getFileName.replace(".pdb", "_" + c + ".xyz")))
}
