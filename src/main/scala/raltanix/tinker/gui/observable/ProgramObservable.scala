package raltanix.tinker.gui.observable

import raltanix.tinker.gui.storage.InfoContainer
import java.io.BufferedReader
import java.util.Observable
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.io.OutputStreamWriter

/**
 * Abstract class of observable class for "converter" inherits java.util.Observable and implements java.lang.Runnable
 * @param _guiInfo Storage for GUI information
 */
abstract class ProgramObservable(val _guiInfo : InfoContainer) extends Observable with Runnable {
  val guiInfo : InfoContainer = _guiInfo
  
  /**
   * Reader, writer and line are scratch state shared by each subclass step and reassigned on every
   * use. Observers read firstStatus and lastStatus.
   */
  var br : BufferedReader = null
  var bw : BufferedWriter = null
  var line : String = ""
  var progName :String = ""
  var firstStatus : Boolean = false
  var lastStatus : Boolean = false
  
  def setProgName (newProgName:String): Unit = {
    progName = newProgName
  }
  
  def getFirstStatus() : Boolean= {
    firstStatus
  }
  
  def setFirstStatus(x:Boolean) : Unit= {
    firstStatus = x
  }
  
  def getLastStatus() : Boolean= {
    lastStatus
  }
  
  def setLastStatus(x:Boolean) : Unit= {
    lastStatus = x
  }
  
  /**
   * Runs xyzedit with the answers to its prompts on its standard input, ended by EOT, and writes
   * what it prints to the log file.
   */
  def runXyzedit(answers : String, logFile : String) : Unit = {
    val process : Process = Runtime.getRuntime().exec(Array(this.guiInfo.getTinkerPath + "xyzedit"))
    val pw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()))
    pw.write(answers + 4.toChar)
    pw.close()
    br = new BufferedReader(new InputStreamReader(process.getInputStream()), 512)
    bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(logFile)))
    line = br.readLine()
    while (line != null) {
      bw.write(line + "\n")
      line = br.readLine()
    }
    process.waitFor()
    bw.close()
    br.close()
  }

  /**
   * Does nothing here; each subclass supplies its own work.
   */
  override def run : Unit = {}
}
