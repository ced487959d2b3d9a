package raltanix.tinker.gui.observer

import java.io.File
import java.util.{Observable, Observer}

import raltanix.tinker.gui.RISMSWTGUIBase
import raltanix.tinker.gui.observable.{ProgramObservable, ProgramObservableG}
import raltanix.tinker.gui.storage.InfoContainer

/**
 * Observer of one step of the GUI: logs its start and end in the GUI's text area and its time in
 * the time label, on the UI thread. When the step ends without the files it should write, the
 * response code is 1 and so is the error code, which stops the batch before its next step.
 * @param gui the GUI whose widgets and InfoContainer are used
 */
abstract class ProgramObserver(val gui : RISMSWTGUIBase) extends Observer {
  /** The step's name in the log. */
  val stepName : String
  private var beginTime : Long = 0L

  /** The files that show the step did its work; none by default. */
  def expectedFiles(info : InfoContainer) : Seq[File] = Seq()

  /** x.pdb in the output folder gives x_AB.ext, or x_AB_T.ext when translated. */
  def chainFile(info : InfoContainer, ext : String) : File = new File(info.getFileName.replace(".pdb",
    "_" + info.getChainListToBeProcessed + (if (info.shouldTranslate) "_T" else "") + ext))

  override def update(o : Observable, arg : AnyRef) : Unit = {
    val (first, last) = o match {
      case p : ProgramObservable => (p.getFirstStatus, p.getLastStatus)
      case p : ProgramObservableG => (p.getFirstStatus, p.getLastStatus)
      case _ => (false, false)
    }
    if (last) finished() else if (first) started()
  }

  def started() : Unit = {
    beginTime = System.currentTimeMillis
    show("[" + stepName + "] started")
  }

  def finished() : Unit = {
    val info = gui.getInfoContainer
    val missing = expectedFiles(info).filterNot(_.exists)
    info.setResponseCode(if (missing.isEmpty) 0 else 1)
    if (missing.nonEmpty) info.setErrorCode(1)
    val time = "%.3f".format((System.currentTimeMillis - beginTime) / 1000.0)
    show("[" + stepName + "] finished" + missing.map("\n[Error] not written: " + _).mkString, Some(stepName + " : " + time + " [s]"))
  }

  def show(message : String, time : Option[String] = None) : Unit = gui.checkAsyncExec(new Runnable {
    override def run() : Unit = {
      gui.textArea.append(message + "\n")
      time.foreach(gui.getReadTimeLabel.setText)
    }
  })
}
