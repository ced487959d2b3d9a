/*
 * SWT selection listener base that keeps the GUI it was built with in the field gui.
 */
package raltanix.tinker.gui.listener

import raltanix.tinker.gui.RISMSWTGUIBase
import org.eclipse.swt.events.SelectionAdapter

class SWTSelectionAdapter(_gui:RISMSWTGUIBase) extends SelectionAdapter {

  val gui = _gui
  
}
