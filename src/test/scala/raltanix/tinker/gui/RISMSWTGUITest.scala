package raltanix.tinker.gui

import java.io.File
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.{Button, Display, Event, MenuItem, Widget}
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import raltanix.tinker.converter.PdbFixture

/** Drives the window under a display (Xvfb) as a user would: opens the files, ticks the boxes, clicks the menu. */
class RISMSWTGUITest {
  def click(widget: Widget): Unit = widget.notifyListeners(SWT.Selection, new Event)
  def tick(button: Button): Unit = { button.setSelection(true); click(button) }

  def menuItem(items: Array[MenuItem], path: String*): MenuItem = {
    val item = items.find(_.getText == path.head).get
    if (path.length == 1) item else menuItem(item.getMenu.getItems, path.tail: _*)
  }

  @Test def batchRunsEveryStepTwiceInOneWindow(): Unit = {
    // a folder name with a space, passed whole to every step's program
    val dir = new File(tempDir(), "my models")
    val pdb = PdbFixture.pdbFile(dir)
    val prm = write(new File(dir, "tiny.prm"), PdbFixture.resource("tiny.prm"))
    val display = Display.getDefault
    val gui = new RISMSWTGUIBase
    gui.open(display)
    gui.openFile(pdb.getPath)
    gui.openParamFile(prm.getPath)
    tick(gui.chainButtonMap("A")); tick(gui.chainButtonMap("B"))
    tick(gui.translationButton); tick(gui.autoTranslationButton); tick(gui.pdbGenerationButton)
    val doAll = menuItem(gui.shell.getMenuBar.getItems, "Calculation(&A)", "Batch processing", "Do all with one click!!")
    def runBatch(times: Int): String = {
      click(doAll)
      val end = System.currentTimeMillis + 120000
      while (gui.textArea.getText.split("\\[Batch processing\\] finished", -1).length <= times && System.currentTimeMillis < end)
        if (!display.readAndDispatch) display.sleep
      gui.textArea.getText
    }
    val log = runBatch(1)
    val out = new File(dir, "F-twochain")
    for (step <- Seq("MkDir", "PDBCutter", "PDB2XYZ", "XYZAppender", "XYZTranslation", "XYZ2ThreeD", "PDBGenerator"))
      assertTrue(log, log.contains("[" + step + "] started") && log.contains("[" + step + "] finished"))
    assertFalse(log, log.contains("[Error]"))
    for (name <- Seq("twochain_A.pdb", "twochain_B.xyz", "twochain_AB.xyz", "twochain_AB_T.xyz", "twochain_AB_T.3d", "twochain_AB_T.pdb"))
      assertTrue(name, new File(out, name).exists)
    assertEquals(20, read(new File(out, "twochain_AB_T.3d")).split("\n").head.trim.toInt)
    assertTrue(gui.getReadTimeLabel.getText.contains("[s]"))
    new File(out, "twochain_AB_T.3d").delete()
    val again = runBatch(2)
    assertFalse(again, again.contains("[Error]"))
    assertTrue(new File(out, "twochain_AB_T.3d").exists)
    // Visualize opens the model in an OpenGL window, closed here once it is up
    click(menuItem(gui.shell.getMenuBar.getItems, "Visualize(&V)", "Check sturucture of target(open new OpenGL Window)"))
    var titles = Seq[String]()
    display.timerExec(8000, new Runnable {
      def run(): Unit = { titles = display.getShells.map(_.getText).toSeq; display.getShells.filter(_ != gui.shell).foreach(_.dispose()) }
    })
    val end = System.currentTimeMillis + 60000
    while (titles.isEmpty && System.currentTimeMillis < end) if (!display.readAndDispatch) display.sleep
    assertTrue(titles.toString, titles.exists(_.contains("twochain")))
    // pdbxyz is not run on a file that is not a PDB, and the step still ends
    gui.openFile(write(new File(dir, "twochain.ent"), read(pdb)).getPath)
    tick(gui.chainButtonMap("A"))
    assertTrue(runBatch(3).split("\\[Batch processing\\] finished")(2).contains("[PDB2XYZ] finished"))
    gui.shell.dispose()
  }
}
