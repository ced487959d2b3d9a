package raltanix.amber.analysis.visual

/**
* @param _trajectory the trajectory
* @param _pName the panelName
*/

import org.eclipse.swt.widgets.Display
import org.lwjgl.util.glu.GLU

import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.gui.storage.InfoContainer

class TrajectoryRenderer_MultiSampled4_Equirectangular(
  _trajectory: Array[Map[Int, Crd]],
  _pName:String,atomNumber:Int,
  atomNames:Map[Int,String]=Map.empty[Int, String],
  bonds:Array[(Int,Int)]= Array.empty[(Int, Int)],
  _iContainer:InfoContainer=null,
  _disp:Display=null) 
  extends TrajectoryRenderer_MultiSampled4(_trajectory,_pName:String,atomNumber:Int,
  atomNames,bonds,_iContainer,_disp) {
  /**
   * Replaces the parent's vertex shader with the equirectangular one; everything else is
   * inherited.
   */
  override val vertexShaderPath: String=stHome + "/conf/shader/gouraud_equirectangular.vertex"

  /**
   * Project using current projection mode and renderMode
   * @param aspect the aspect ratio of the current projection surface
   */
  override def projectWith(aspect: Float) {
    val projectoinAspect:Float=180
    val fovy:Float=180 //degree
    // Mode 0 and unknown modes ignore aspect and use a fixed 180-degree fovy with aspect 180.
    // Modes 1 and 2 differ only in the sign they pass.
    renderMode match {
      case 0 ⇒ GLU.gluPerspective(fovy, projectoinAspect, zNear, zFar)
      case 1 ⇒
        callGlFrustum(aspect, -1.0d)
      case 2 ⇒
        callGlFrustum(aspect, 1.0d)
      case _ ⇒ GLU.gluPerspective(fovy, projectoinAspect, zNear, zFar); //same as mode 0
    }
  }
}
