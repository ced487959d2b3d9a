/*
 * Builds per-atom running sums of coordinates and their squares, one frame at a time: calculate
 * passes to calculateRMSF, which hands the first coordinate to rmsfOf. rmsfVariables needs an
 * entry at every atomId first.
 */
package raltanix.amber.analysis

import java.io.File

import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.types.log.RMSFLog

trait TrajectoryAnalyzerRMSF_Base extends TrajectoryAnalyzer_Base{             
  
  var inputFile:File=null
  var rmsfs:Array[Double]=Array.empty[Double]
  var rmsfVariables:Array[RMSFLog]=Array.empty[RMSFLog]
  
        
  def calculate(inputCrdFrameNo: Int,atomId:Int,atomCrds: Array[Crd]):Unit = {
    calculateRMSF(inputCrdFrameNo,atomId, atomCrds)
  }
  
  def calculateRMSF(inputCrdFrameNo:Int,atomId:Int,atomCrds:Array[Crd]):Unit={
    // Only the head is read; an empty array throws.
    rmsfOf(atomCrds.head,atomId)
  }
  
  // Adds the coordinates and their squares to the running sums of the atom; always returns 0.
  def rmsfOf(crd:Crd,atomId:Int):Double={ 
    
      val x = crd.x
      val x2 = x*x
      val y = crd.y
      val y2 = y*y
      val z = crd.z
      val z2 = z*z
      val cLog:RMSFLog= rmsfVariables(atomId)
      // The result of sum is stored back, so later frames add onto it.
      rmsfVariables(atomId)=cLog.sum(x, x2, y, y2, z, z2)
      0
  }
  
  
}
