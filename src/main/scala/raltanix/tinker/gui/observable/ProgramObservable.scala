package raltanix.tinker.gui.observable

import raltanix.tinker.gui.storage.InfoContainer
import java.io.BufferedReader
import java.util.Observable
import java.io.BufferedWriter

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
   * Does nothing here; each subclass supplies its own work.
   */
  override def run : Unit = {}
}
