/*
 * Holds a reference to the SWT GUI together with the same progress flags and stream fields as
 * ProgramObservable; observers read firstStatus and lastStatus through the getters.
 */
package raltanix.tinker.gui.observable

import java.util.Observable
import java.io.BufferedReader
import raltanix.tinker.gui.RISMSWTGUIBase
import java.io.BufferedWriter
/**
 * Observable class for "TINKER" inherits java.util.Observable and implements java.lang.Runnable
 * @param _gui GUI for org.eclipse.swt.SWT
 */
class ProgramObservableG(_gui : RISMSWTGUIBase) extends Observable with Runnable {
  val gui : RISMSWTGUIBase = _gui
  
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
   * Empty, so running this class directly does no work and notifies no observers.
   */
  override def run : Unit = {}
}
