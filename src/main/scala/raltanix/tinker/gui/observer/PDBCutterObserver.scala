package raltanix.tinker.gui.observer

import java.io.File

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.storage.InfoContainer

/** Observer of the step that cuts the PDB by chain. */
class PDBCutterObserver(gui : RISMSWTGUIBase) extends ProgramObserver(gui) {
  val stepName = "PDBCutter"
  override def expectedFiles(info : InfoContainer) = info.getChainListToBeProcessed.map(c => new File(info.getFileName.replace(".pdb", "_" + c + ".pdb")))
}
