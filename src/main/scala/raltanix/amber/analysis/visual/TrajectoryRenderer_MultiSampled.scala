/*
 * Shows a molecular trajectory as lit spheres in an SWT window with an OpenGL canvas, and in mono
 * mode records each shown step into an MP4 movie and the first ten steps into PNG files. start
 * centers every step on the first step's centroid, builds the window, starts a 32 ms timer that
 * calls drawBuffer, and runs the SWT event loop until the shell closes. drawBuffer renders
 * stepIndex, reads the frame back through readBuffer2, and advances stepIndex while playback is
 * on; while it is off, the slider and text box choose the step. The per-step flags bInited and
 * bDrawn, shared by these methods, decide when playback may advance and when the movie is
 * finished. Mouse drags and the wheel set the spin rates and the distance that rotateAtom and
 * drawBuffer read on every frame.
 */
package raltanix.amber.analysis.visual

import org.eclipse.swt.widgets.Display
import raltanix.amber.analysis.types.crd.Crd
import org.eclipse.swt.widgets.Shell
import java.awt.image.BufferedImage
import org.eclipse.swt.widgets.Slider
import org.eclipse.swt.widgets.Button
import org.lwjgl.util.glu.Sphere
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.BufferUtils
import java.nio.FloatBuffer
import org.lwjgl.opengl.GLContext
import org.eclipse.swt.opengl.GLCanvas
import org.eclipse.swt.opengl.GLData
import org.lwjgl.util.glu.GLU
import org.lwjgl.util.vector.Vector3f
import org.lwjgl.util.vector.Matrix4f
import raltanix.tinker.visual.storage.AtomInfo
import raltanix.tinker.gui.storage.InfoContainer
import java.nio.ByteBuffer
import javax.imageio.ImageIO
import java.io.File
import org.eclipse.swt.widgets.Text
import org.lwjgl.opengl.EXTFramebufferObject
import org.lwjgl.opengl.EXTFramebufferMultisample
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.MouseEvent
import org.eclipse.swt.events.MouseListener
import org.eclipse.swt.events.MouseWheelListener
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.events.SelectionEvent

/**
 * Each trajectory element is one step that maps an atom index to its coordinate. drawAtom looks
 * each index up in atomNames with Map apply, so every index must be a key there or drawing throws;
 * the default empty map suits only empty steps. When _disp is null the viewer creates its own
 * Display and disposes it at the end of start, and a passed Display is left open.
 */
class TrajectoryRenderer_MultiSampled(_trajectory : Array[Map[Int,Crd]], _pName : String, 
                                      atomNames: Map[Int, String] = Map.empty[Int, String],
                                      _iContainer: InfoContainer = null, _disp : Display = null) extends Runnable{

  type Trajectory = Array[Map[Int,Crd]]
  
  val pName = _pName
  /**
   * Declared as a var because calculateCenterOfGravity replaces it with a copy shifted to the
   * centroid.
   */
  var trajectory : Trajectory = _trajectory
  var imageBufferArray : Array[BufferedImage] =  Array.fill(trajectory.length){null}
  val iContainer : InfoContainer = _iContainer
  var cog: Crd = new Crd(0.0, 0.0, 0.0)
  
  private var mapSpecular: FloatBuffer = null
  private var lightPosition: FloatBuffer = null
  private var whiteLight: FloatBuffer = null
  private var diffuseLight : FloatBuffer = null
  private var lModelAmbient : FloatBuffer = null
  
  /**
   * Distance the scene is pushed along -z before rotation on each frame. The mouse wheel lowers it
   * to zoom in, and initLightArray reads it once for the light position.
   */
  private var zScale: Float = 30.0f
  
  /**
   * bInited(i) becomes true once render has drawn step i. drawBuffer advances playback only from
   * an inited step and readBuffer waits until all are true; stereo switches and updateChainFilter
   * clear the flags.
   */
  private var bInited : Array[Boolean] = Array.fill(trajectory.length){false}
  /**
   * bDrawn(i) becomes true once step i has been captured into the movie, so each step is encoded
   * at most once; when every entry is true the encoder is finished.
   */
  private var bDrawn : Array[Boolean] = Array.fill(trajectory.length){false}
  
  /**
   * Opened at construction, it writes test.mp4 in the working directory with 30 passed as the
   * frame rate. Frames arrive in the order steps are first captured.
   */
  private var enc : org.jcodec.api.awt.AWTSequenceEncoder8Bit = org.jcodec.api.awt.AWTSequenceEncoder8Bit.createSequenceEncoder8Bit(new java.io.File("test.mp4"), 30)
  /**
   * Set by finishEncoding so that the all-drawn checks and start do not finish the encoder a
   * second time.
   */
  private var endEncoding : Boolean = false
  
  /**
   * Drag state: lastX, lastY and lastEventTime hold the left-button press and mouseX, mouseY the
   * release. isHoldingLeftButton makes further presses count for nothing until the release.
   */
  private var mouseX: Int = 0
  private var mouseY: Int = 0
  private var lastX: Int = 0
  private var lastY: Int = 0
  private var isHoldingLeftButton = false
  private var lastEventTime = 0L

  /**
   * Spin rates set by a drag and added to angleX and angleY by rotateAtom on every frame; they
   * persist until the next qualifying release changes them.
   */
  private var rotX: Double = 0.0
  private var rotY: Double = 0.0
  
  /**
   * Accumulated rotations, which glRotated receives as degrees.
   */
  var angleX: Double = 0.0
  var angleY: Double = 0.0

  var coordinate: Vector3f = new Vector3f
  var sphere: Sphere = new Sphere

  /**
   * Current Mode
   */
  private var currentMode: Byte = 1
  /**
   * Key '1' selects mode_spacefill_atom, the starting mode. The three line modes also serve as
   * display-list names in drawAtomLine.
   */
  private val mode_test: Byte = 0
  private val mode_spacefill_atom: Byte = 1
  private val mode_spacefill_amino: Byte = 2
  private val mode_spacefill_asym: Byte = 3
  private val mode_line_atom: Byte = 4
  private val mode_line_amino: Byte = 5
  private val mode_line_asym: Byte = 6

  /**
   * StereoMode
   */
  val stereoRendererPattern = "Quadro".r
  /**
   * rendererName holds the GL_RENDERER text, and canUseStereo is true when that text contains
   * Quadro anywhere. isStereo records which kind of canvas is in use.
   */
  var rendererName = ""
  var canUseStereo: Boolean = false
  var isStereo: Boolean = false

  /**
   * SWT Object
   */
  var shell: Shell = null
  var display: Display = _disp
  var comp : org.eclipse.swt.widgets.Composite = null
  var glData : GLData = null
  var canvas : GLCanvas = null
  var slider : Slider = null
  var text : org.eclipse.swt.widgets.Text = null
  private var stepIndex : Int = 0
  
  private var lastAtom : AtomInfo = null
  
  /**
   * Kept as fields so that a canvas rebuilt by goToStereoMode takes the same size hints.
   */
  val gridDataForGLCanvas = new org.eclipse.swt.layout.GridData
  
  val gridDataForSlider = new org.eclipse.swt.layout.GridData
  
  val gridDataForStepText = new org.eclipse.swt.layout.GridData
  
  // draw the main chain atoms
  private[this] val drawMainChain = (atomInfo:AtomInfo) => {
      // A change of chain ID between consecutive atoms closes the open line strip and starts
      // another, so separate chains are not joined by a line. A line strip must already be open
      // when this is called, and drawAtomLine resets lastAtom before each pass.
      if (lastAtom != null && lastAtom.getChainID != atomInfo.getChainID()) {
        GL11.glEnd()
        GL11.glBegin(GL11.GL_LINE_STRIP)
      }
      lastAtom = atomInfo
      // Backticks make each case compare with the constant instead of binding a new name. In any
      // other mode the vertex keeps the current color.
      currentMode match{
        case `mode_line_atom` => setColor(atomInfo.getAtomSymbol())
        case `mode_line_amino` => setColorAAWise(atomInfo.getResidueName)
        case `mode_line_asym` => setColorAsymmetryWise(atomInfo.getChainID)
        case _ =>
      }
      GL11.glVertex3d(atomInfo.getXCoordinate, atomInfo.getYCoordinate, atomInfo.getZCoordinate)
  }
  // draw the atom at the input coordinate with the specified atom symbol
  private[this] val drawAtom = (crd: Crd, index:Int) => {
    // Push and pop keep each atom's translation from adding to the next one. The sphere uses 32
    // slices and 32 stacks, and a name that getRadius maps to 0 gives a zero-radius sphere.
    GL11.glPushMatrix
    GL11.glTranslated(crd.x, crd.y, crd.z)
    setColor(atomNames(index))
    sphere.draw(getRadius(atomNames(index)), 32, 32)
    GL11.glPopMatrix
  }
  
  /**
   * Needs the canvas context to be current. Besides depth testing with GL_LEQUAL, it makes a
   * framebuffer whose color attachment is one 4-sample RGBA8 renderbuffer sized to the canvas,
   * then binds the default framebuffer back. goToStereoMode runs it again after replacing the
   * canvas, which makes new ids.
   */
  def initDepth(): Unit = {
    GL11.glClearDepth(1.0f)
    GL11.glEnable(GL13.GL_MULTISAMPLE);
    GL11.glEnable(GL11.GL_DEPTH_TEST)
    GL11.glDepthFunc(GL11.GL_LEQUAL)
    
    val bound = canvas.getBounds
      val width = bound.width
      val height = bound.height
      // The texture name is stored in vboID.
      vboID = GL11.glGenTextures()
      fboID = EXTFramebufferObject.glGenFramebuffersEXT()
      drbID = EXTFramebufferObject.glGenRenderbuffersEXT()

      // multisampled color renderbuffer
      EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID)
      // The size comes from the canvas bounds at this moment, and resize does not rebuild the
      // renderbuffer.
      EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, 4, GL11.GL_RGBA8, width, height)

      // create a framebuffer object
      EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fboID)

      // attach the renderbuffer to the color attachment point
      EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT,
          EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID);
      EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0)
  }
  

  /**
   * Returns chainID unchanged when an iContainer exists and the empty string when there is none.
   */
  def initChainID(chainID: String): String = {
    if (iContainer == null) return "";
    return chainID;
  }

  /**
   * Init key boards shortcuts.
   */
  def initShortCut(shell: Shell): Unit = {
    // Registered on the Display, so it sees key presses in every window of that display, not just
    // this one. A press with Ctrl held does nothing.
    val shortCutFilter = new Listener {
      def handleEvent(e: Event): Unit = {
      e.keyCode match {
        // '1' switches to spacefill atom mode, and 'i' toggles stereo through goToStereoMode.
        case '1' => {
          if ((e.stateMask & SWT.CTRL) == 0x0) {
            currentMode = mode_spacefill_atom
          }
        }
        case 'i' => {
          if ((e.stateMask & SWT.CTRL) == 0x0) {
            goToStereoMode
          }
        }
        case _ =>
      }
      }
    }
    // The filter is removed with the shell, so a Display handed in by the caller keeps no filter
    // that reaches this viewer's disposed widgets.
    val shortCutDisplay = shell.getDisplay()
    shortCutDisplay.addFilter(SWT.KeyDown, shortCutFilter)
    shell.addListener(SWT.Dispose, new Listener {
      def handleEvent(e: Event): Unit = shortCutDisplay.removeFilter(SWT.KeyDown, shortCutFilter)
    })
  }
  def start() {

    // Must precede initDisplay, whose timer starts drawing the centered trajectory.
    calculateCenterOfGravity()
    
    initDisplay()
    
    // Runs after initDisplay has scheduled the first frame. That timer fires only once the loop
    // below dispatches events, so the light buffers exist before initLight reads them.
    initLightArray()

    //event loop
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch())
        display.sleep();
    }
    
    // Deletes display-list names 1 to the step count.
    for (i <- 1 to bInited.length){
      GL11.glDeleteLists(i, 1)
    }
    
    // Cleanup order: unregister from the container, finish the movie if no capture has finished
    // it, dispose the shell, and dispose the Display only when this class created it.
    if (iContainer != null) iContainer.removeModelViwer()
    if (!endEncoding) finishEncoding
    println("Disposed GL Display!!")
    shell.dispose()
    if (_disp == null){
      display.dispose()
    }
  }
  
  def drawBuffer(){
    // Stereo draws the step twice, into the left and right back buffers, each shifted 0.3 units in
    // x in opposite directions. This path skips readBuffer2, so nothing is recorded while stereo
    // is on.
    if (canUseStereo && isStereo){
      GL11.glDrawBuffer(GL11.GL_BACK_LEFT)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
      GL11.glLoadIdentity
      initLight
      GL11.glRotated(1, 0, 0, 0)
      GL11.glTranslatef(0.3f, 0.0f, -zScale)
      rotateAtom
      render(stepIndex)
      GL11.glFlush
      GL11.glDrawBuffer(GL11.GL_BACK_RIGHT)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
      GL11.glLoadIdentity
      initLight
      GL11.glRotated(-1, 0, 0, 0)
      GL11.glTranslatef(-0.3f, 0.0f, -zScale)
      rotateAtom
      render(stepIndex)
      GL11.glFlush
    }else{
      GL11.glClearColor(0.5f, 0.5f, 0.5f, 0)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT|GL11.GL_DEPTH_BUFFER_BIT)
      GL11.glLoadIdentity
      // Lighting is set after glLoadIdentity and before the scene transforms, so the light stays
      // fixed to the eye while the molecule turns.
      initLight
      GL11.glTranslatef(0.0f, 0.0f, -zScale)
      rotateAtom
      render(stepIndex)
      GL11.glFlush
      // Captures this frame into the movie the first time the step is shown.
      readBuffer2(GL11.GL_BACK)
    }
    
    //step forward
    if (runningTrajectory) {
      if (stepIndex < trajectory.length - 1){
        if(bInited(stepIndex))stepIndex += 1
      }else{
        stepIndex = 0
      }
      text.setText(stepIndex.toString)
      slider.setSelection(stepIndex)
    }
  }
  
  /**
   * Builds the widget tree shell, comp, then group holding the canvas, the slider and group2 (the
   * step text and Start/Stop button). It makes the canvas context current for LWJGL, sets the
   * projection, opens the shell and starts the 32 ms render timer, but does not run the event
   * loop.
   */
  def initDisplay() {
    
    if (display == null)
      display = new Display
    
    shell = new Shell(display)
    shell.setLayout(new org.eclipse.swt.layout.FillLayout)
    shell.setText(pName)
    shell.setSize(1024, 768)
    
    comp = new org.eclipse.swt.widgets.Composite(shell, SWT.NONE)
    comp.setLayout(new org.eclipse.swt.layout.FillLayout)
    
    glData = new GLData
    glData.doubleBuffer = true
    glData.stereo = false
    glData.accumAlphaSize = 1
    glData.alphaSize = 1
    glData.stencilSize = 0
    println("---[Before]-----------")
    println("glData.greenSize:"+glData.greenSize)
    println("glData.samples:"+glData.samples)
    println("glData.sampleBuffers:"+glData.sampleBuffers)
    val cLayout = new org.eclipse.swt.layout.GridLayout
    cLayout.numColumns = 1
    cLayout.marginRight = 0
    cLayout.marginHeight = 0

    gridDataForGLCanvas.widthHint = 960
    gridDataForGLCanvas.heightHint = 720
    gridDataForGLCanvas.verticalSpan = 1
    
    group = new org.eclipse.swt.widgets.Group(comp, SWT.BORDER | SWT.MULTI)
    group.setLayout(cLayout)
    // GL calls from here on go to this canvas's context; the renderer query, depth setup and
    // projection below depend on it.
    canvas = new GLCanvas(group, SWT.NONE, glData)
    canvas.setSize(480, 360)
    canvas.setLayoutData(gridDataForGLCanvas)
    canvas.setCurrent
    GLContext.useContext(canvas)
    
     // Rebuilds the viewport and projection at the canvas's new size.
     canvas.addListener(SWT.Resize, new Listener {
      def handleEvent(e: Event): Unit = {
      val bounds = canvas.getBounds
      resize(bounds.width, bounds.height)
      }
    })
    
    gridDataForSlider.widthHint = 480
    gridDataForSlider.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    slider = new Slider(group, SWT.H_SCROLL)
    // With SWT's default thumb of 10, a maximum of length+10 lets the selection run from 1 to the
    // step count. The text box maps that to steps 0 to length-1: slider 5 writes "5", which gives
    // stepIndex 4 while playback is off.
    slider.setMinimum(1)
    slider.setMaximum(trajectory.length+10)
    slider.setIncrement(1)
    slider.setLayoutData(gridDataForSlider)
    slider.addSelectionListener(new SelectionAdapter {
      override def widgetSelected(e: SelectionEvent): Unit = {
      text.setText(slider.getSelection.toString())
      }
    })
 
    gridDataForStepText.widthHint = 80
    gridDataForStepText.heightHint = 20
    gridDataForStepText.verticalSpan = 1
    
    val cLayout2 = new org.eclipse.swt.layout.GridLayout
    cLayout2.numColumns = 2
    cLayout2.marginRight = 0
    cLayout2.marginHeight = 0
    group2 = new org.eclipse.swt.widgets.Group(group, SWT.BORDER | SWT.MULTI)
    group2.setLayout(cLayout2)
    
    text = new Text(group2, SWT.H_SCROLL)
    text.setLayoutData(gridDataForStepText)
    text.setText(stepIndex.toString)
    text.addModifyListener(new ModifyListener {
      def modifyText(e: ModifyEvent): Unit = {
      // Typed numbers are 1-based, so "1" selects step 0. While the trajectory runs, the text
      // shows the 0-based index and this listener ignores the change. Empty or non-numeric text is
      // ignored, and a number outside 1 to the step count is clamped to it.
      if(!runningTrajectory)stepIndex = Math.min(trajectory.length - 1, Math.max(0, try { text.getText.toInt -1 } catch { case _: NumberFormatException => return }))
      }
    })
    
    val button = new Button(group2, SWT.H_SCROLL)
    button.setText("Start")
    button.addSelectionListener(new SelectionAdapter {
      override def widgetSelected(e: SelectionEvent): Unit = {
      // The label names the action the next click will take.
      if (runningTrajectory) button.setText("Start")else button.setText("Stop")
      runningTrajectory = !runningTrajectory
      }
    })
    
    initShortCut(shell)

    initMouseEvent(canvas)

    // Needs a current context. A renderer name containing Quadro enables the 'i' stereo toggle.
    rendererName = GL11.glGetString(GL11.GL_RENDERER);

    canUseStereo = stereoRendererPattern.findFirstIn(rendererName) match {
      case Some(x) => true
      case None    => false
    }
    println(rendererName)
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0)

    // initialize view
    initDepth
    GL11.glMatrixMode(GL11.GL_PROJECTION)
    val fovy: Float = 45.0f
    val bound = canvas.getBounds
    val aspect: Float = bound.width/bound.height
    val zNear: Float = 0.1f
    val zFar: Float = 150.0f

    // resize replaces this projection whenever the canvas is resized.
    GLU.gluPerspective(fovy, aspect, zNear, zFar)
    GL11.glMatrixMode(GL11.GL_MODELVIEW)
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST)
    
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
    GL11.glLoadIdentity
    
    shell.open()
    println("---[After]-----------")
    println("glData.samples:"+glData.samples)
    println("glData.sampleBuffers:"+glData.sampleBuffers)
    
    //rendering loop
    display.timerExec(32, new Runnable (){
      override def run():Unit = {
        if ( !canvas.isDisposed()){
          drawBuffer
          canvas.update()
          display.timerExec(32, this)      
        }
       
     }})
  }
 

  /**
   * Fills each buffer and flips it so that GL reads from position 0. The light's w is zScale, so
   * the light is positional: at the starting value 30 it is (0,0,-15,30), which is (0,0,-0.5) in
   * eye space, and later zooming does not move it.
   */
  def initLightArray(): Unit = {

    mapSpecular = BufferUtils.createFloatBuffer(4);
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f).flip
    lightPosition = BufferUtils createFloatBuffer(4)
    lightPosition.put(0.0f).put(0.0f).put(-zScale / 2).put(zScale).flip
    whiteLight = BufferUtils createFloatBuffer(4)
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f).flip
    diffuseLight = BufferUtils createFloatBuffer(4)
    diffuseLight.put(1.0f).put(1.0f).put(1.0f).put(0.0f).flip
    lModelAmbient = BufferUtils createFloatBuffer(4)
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f).put(1.0f).flip

  }

  /**
   * Runs on every frame. Color material lets the glColor3f calls from the color setters drive
   * ambient and diffuse, back faces are culled, and GL_NORMALIZE keeps normals at unit length for
   * lighting.
   */
  private def initLight(): Unit = {

    GL11.glShadeModel(GL11.GL_SMOOTH)
    GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, mapSpecular)
    GL11.glMaterialf(GL11.GL_FRONT, GL11.GL_SHININESS, 10.0f)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_SPECULAR, whiteLight)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuseLight)
    GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, lModelAmbient);

    GL11.glEnable(GL11.GL_LIGHTING)
    GL11.glEnable(GL11.GL_LIGHT0)

    GL11.glEnable(GL11.GL_COLOR_MATERIAL)
    GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE)
    
    GL11.glEnable(GL11.GL_CULL_FACE)
    GL11.glCullFace(GL11.GL_BACK)
    
    GL11.glEnable(GL11.GL_NORMALIZE)
    GL11.glEnable(GL11.GL_AUTO_NORMAL) 
    
  }

  /**
   * Draws every atom of the step and marks it inited, which lets playback and readBuffer move on.
   */
  private def render(stepIndex : Int) = {
     drawAtomSphere(stepIndex)
      bInited(stepIndex) = true
  }
  
  private def drawAtomSphere(index: Int){

    sphere.setDrawStyle(GLU.GLU_FILL)
    sphere.setNormals(GLU.GLU_SMOOTH);
    // Map entries are (index, coordinate), and drawAtom takes them in the opposite order.
    trajectory(index).foreach(x => drawAtom(x._2, x._1))   
  }
  
  /**
   * Opens a compiled display list named by the current line mode (4, 5 or 6) and clears lastAtom
   * so that drawMainChain starts a fresh chain. The 5-pixel line width is recorded inside the
   * list.
   */
  private def drawAtomLine(){
    //create a new theList 
        lastAtom = null
        currentMode match{
          case `mode_line_atom` =>GL11.glNewList(mode_line_atom, GL11.GL_COMPILE)
          case `mode_line_amino` =>GL11.glNewList(mode_line_amino, GL11.GL_COMPILE)
          case `mode_line_asym` =>GL11.glNewList(mode_line_asym, GL11.GL_COMPILE)
          case _ =>
        }
        GL11.glLineWidth(5)
        GL11.glBegin(GL11.GL_LINE_STRIP)
        GL11.glEnd
        GL11.glEndList
  }
  
  /**
   * return atom radius for space filling mode.
   */
  private def getRadius(atomSymbol : String) : Float = {
    // Each regex must match the whole name, and the first matching case wins. "CA" and "C" give
    // 1.7; "H", "HB2" and "HG12" give 1.0; "O", "OD1" and "OXT" give 1.52. "Na" gives 2.27 but
    // "NA" and "NZ" fall through to 0.0.
    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    atomSymbol match {
      case carbonPattern(x) => 1.7f
      case hydrogenPattern(x) => 1.0f
      case vChargePattern(x) =>1.0f
      case oxygenPattern(x) => 1.52f
      case oxygenPattern2(x) => 1.52f
      case "N" => 1.55f
      case "MG" => 1.73f
      case "P" => 1.8f
      case "S" => 1.8f
      case "Na" => 2.27f
      case others => 0.0f
    }
  }
  /**
   * Set color
   */
  private def setColor(atomSymbol : String) : Unit = {
    // Uses the same name rules as getRadius: "CB" is dark gray, "OXT" red, "HA" white and "EP1"
    // pink. Unmatched names get gray-green and are printed to stdout on every frame they are
    // drawn.
    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    atomSymbol match {
      case carbonPattern(x) => GL11.glColor3f(0.2f,0.2f,0.2f)
      case oxygenPattern(x) => GL11.glColor3f(0.8f,0.0f,0.0f)
      case oxygenPattern2(x) => GL11.glColor3f(0.8f,0.0f,0.0f)
      case "N" => GL11.glColor3f(0.1f,0.1f,0.8f)
      case "MG" => GL11.glColor3f(0.0f,0.39f,0.0f)
      case "P" => GL11.glColor3f(0.8f,0.41f,0.12f)
      case "S" => GL11.glColor3f(1.0f,1.0f,0.0f)
      case "Na" => GL11.glColor3f(0.0f,0.0f,0.5f)
      case hydrogenPattern(x) => GL11.glColor3f(1.0f,1.0f,1.0f)
      case vChargePattern(x) =>GL11.glColor3f(1.0f,0.4f,1.0f)
      case others => {
        GL11.glColor3f(0.3f,0.5f,0.5f)
        println("setColor:"+others)
      } 
    }
  }
  /**
   * Set color based on amino acid residue
   */
  private def setColorAAWise(compID : String) : Unit = {
    // Residue names are matched in any case: basic residues are blue, acidic red, SER and TYR
    // green, CYS and MET olive, and all others gray. Null or empty leaves the previous color in
    // force.
    if (compID != null && compID != ""){
    	compID.toUpperCase() match {
    	  case "LYS" | "ARG" | "HIS" => GL11.glColor3f(0.3f,0.3f,0.8f)
    	  case "ASP" | "GLU" => GL11.glColor3f(0.8f,0.3f,0.3f)
    	  case "SER" | "TYR" => GL11.glColor3f(0.68f,1.0f,0.18f)
    	  case "CYS" | "MET" => GL11.glColor3f(0.7f,0.7f,0.2f)
    	  case others => GL11.glColor3f(0.4f,0.4f,0.4f)
    	}
    }
  }
  /**
   * set color based on asymmetry unit ID
   */
  private def setColorAsymmetryWise(asymID : String) : Unit = {
        // Chains A to F, in any case, each get their own color and all others gray. Null or empty
        // leaves the current color.
        if (asymID != null && asymID != ""){
    	asymID.toUpperCase() match {
    	  case "A" => GL11.glColor3f(0.6f,0.1f,0.1f)
    	  case "B" => GL11.glColor3f(0.1f,0.3f,0.6f)
    	  case "C" => GL11.glColor3f(0.2f,0.6f,0.1f)
    	  case "D" => GL11.glColor3f(0.5f,0.5f,0.1f)
    	  case "E" => GL11.glColor3f(0.0f,0.2f,0.2f)
    	  case "F" => GL11.glColor3f(0.2f,0.0f,0.2f)
    	  case others => GL11.glColor3f(0.4f,0.4f,0.4f)
    	}
    }
  }
  /**
   * set mouse event handler
   */
  private def initMouseEvent(canvas : GLCanvas) : Unit = {
    canvas.addMouseListener(new MouseListener {
      def mouseDoubleClick(e: MouseEvent): Unit = {}

      // A drag counts only if the button is released within 1000 ms of the press. Each axis then
      // gets a rate of pixels divided by 4 if it moved more than 50 px, else 0: dragging 120 px
      // right and 20 px down sets rotY to 30 and rotX to 0. A slower release leaves the old rates.
      def mouseUp(e: MouseEvent): Unit = {
      e.button match {
        case 1 => {
          if (isHoldingLeftButton) {
            if (System.currentTimeMillis - lastEventTime < 1000) {
              mouseX = e.x
              mouseY = e.y

              if (Math.abs(mouseX - lastX) > 50) {
                rotY = (mouseX - lastX) / 4.0f
              }else{
                rotY = 0.0
              }
              if (Math.abs(mouseY - lastY) > 50) {
                rotX = (mouseY - lastY) / 4.0f
              }else{
                rotX = 0.0
              }

            }
            isHoldingLeftButton = false
          }
        }
        case others => {}
      }
      }

      // Only the first press is recorded until release, so the drag is measured from it.
      def mouseDown(e: MouseEvent): Unit = {
      e.button match {
        case 1 => {
          if (!isHoldingLeftButton) {
            isHoldingLeftButton = true;
            lastX = e.x
            lastY = e.y
            lastEventTime = System.currentTimeMillis;
          }
        }
        case others => {}

      }
      }
    })
    // A wheel count c lowers zScale by 0.5*c: a count of 3 moves the camera 1.5 units closer, and
    // a negative count moves it away.
    canvas.addMouseWheelListener(new MouseWheelListener {
      def mouseScrolled(e: MouseEvent): Unit = {
      e.count match{
        case 0 => {}
        case others => scaleView((0.5*e.count).toFloat)
      }
      }
    })
    
  }
  /**
   * Apply view scaling factor
   */
  private def scaleView(zoomDeg : Float) : Unit = {
    // zScale is not clamped.
    zScale -= zoomDeg
  }
  /**
   * Apply rotation factor
   */
  private def rotateAtom(): Unit = {

    // Runs on every frame, so a rate keeps the molecule spinning: rotX 30 adds π·30/180 ≈ 0.524 to
    // angleX per frame, about 16 degrees per second at the 32 ms timer, since glRotated reads
    // angleX as degrees. The angle returns to 0 only when its magnitude is exactly 360.
    if (Math.abs(rotX) > 0) {
      if(Math.abs(angleX + Math.PI * rotX / 180) == 360){
        angleX += -angleX
      }else{
        angleX += Math.PI * rotX / 180;
      }
    }

    if (Math.abs(rotY) > 0) {
      if(Math.abs(angleY + Math.PI * rotY / 180) == 360){
        angleY += -angleY
      }else{
        angleY += Math.PI * rotY / 180;
      }
    }
    
    // glRotated normalizes the axis, so both branches here turn about +x, and both below about +y;
    // the sign of the angle sets the direction.
    if(rotX > 0){
      GL11.glRotated(angleX, rotX, 0, 0);
    }else{
      GL11.glRotated(angleX, 1, 0, 0);      
    }
    if(rotY > 0){
      GL11.glRotated(angleY, 0, rotY, 0);
    }
    else{
      GL11.glRotated(angleY, 0,1,0);
    }
  }
  /**
   * Apply reset rotation angle
   */
  private def resetRotation(){
    // Leaves rotX and rotY as they are, so a spin in progress continues from zero.
    angleX = 0 
    angleY = 0
  }
  /**
   * return a normal vector to input vector which goes to lookAt of GL11 view
   * @param originalVec the original vector
   * @return the normal vector
   */
  private def getNormalVector(originalVec: Vector3f): Vector3f = {

    //initialize the normal vector to a vector(1,0,0)
    val result = new Vector3f(1, 0, 0)

    //create a matrix filled by the values of the original vector
    val newMat: Matrix4f = new Matrix4f
    // The vector goes into the translation column m03 to m23. The matrix is then rotated by angleX
    // about x and by angleY about y, with both angles converted from degrees to radians, and the
    // translation column is returned. result serves as the rotation axis before it holds the
    // output.
    newMat.m03 = originalVec.x
    newMat.m13 = originalVec.y
    newMat.m23 = originalVec.z

    // apply x- and y- rotation to the matrix
    Matrix4f.rotate(math.toRadians(angleX).toFloat, result, newMat, newMat)
    result.set(0, 1, 0);
    Matrix4f.rotate(math.toRadians(angleY).toFloat, result, newMat, newMat);

    //set the rotated coordinates to result
    result.set(newMat.m03, newMat.m13, newMat.m23);

    result
  }
  /**
   * Calculate center of gravity
   */
  private def calculateCenterOfGravity() : Unit = {
    // Unweighted mean of the first step's coordinates, subtracted from every step so that the view
    // centers on where the molecule starts: atoms at (0,0,0) and (2,0,0) give cog (1,0,0) and
    // become (-1,0,0) and (1,0,0). An empty trajectory throws on head, and an empty first step
    // divides by zero, giving NaN. cog starts from its current value, so a second call would add
    // to the old center.
    var sumOfWeight:Double = 0.0
    for (atom <- trajectory.head) {
      cog = new Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    }
    sumOfWeight = trajectory.head.size

    cog = new Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)

    trajectory = trajectory.map(p => p.map(p => (p._1, p._2 - cog)))
  }
  
  /**
   * Clears every bInited flag, so playback waits for each step to be rendered again.
   */
  def updateChainFilter(newFilter : String) ={
    bInited = Array.fill(bInited.length){false}
  }
  
  def handleDisplayResize(){}
  
  /**
   * Rebuilds the projection with Float division for the aspect (960 by 720 gives 1.333) and a far
   * plane of 100, and sets the viewport to the new size. The closing translate is replaced by
   * drawBuffer's glLoadIdentity on the next frame.
   */
  def resize(width: Float, height: Float) {
    canvas.setSize(width.toInt, height.toInt)
    GL11.glViewport(0, 0, width.toInt, height.toInt)
    GL11.glMatrixMode(GL11.GL_PROJECTION)
    GL11.glLoadIdentity()
    val aspect = width / height
    val zNear = 0.1f
    val zFar = 100.0f
    val fovy = 45.0f
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0)
    GLU.gluPerspective(fovy, aspect, zNear, zFar)
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
            GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST)
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
    GL11.glTranslatef(0.0f, 0.0f, -zScale)
  }

  /**
   * Toggles between a stereo and a mono canvas, but only when canUseStereo is true. The old canvas
   * is disposed and a new one is built with glData.stereo set, at the same bounds and with the
   * same layout data. The mouse and resize listeners and the framebuffer belonged to the old
   * canvas and its context, so each branch adds them again, reruns initDepth and clears bInited.
   */
  def goToStereoMode() {
    if (canUseStereo && !isStereo){
      glData.stereo = true
      val bound = canvas.getBounds
       // Only the canvas among the group's children is disposed.
       for( p <-group.getChildren; if (p == canvas)) {
         p.dispose
      }
      canvas = new GLCanvas(group, SWT.NONE, glData)
      canvas.setSize(bound.width,bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x,bound.y,bound.width,bound.height)
      canvas.setCurrent
      canvas.update
      GLContext.useContext(canvas)
      initDepth
      GL11.glViewport(0, 0, bound.width, bound.height)
      
      initMouseEvent(canvas)
      
      canvas.addListener(SWT.Resize, new Listener {
      def handleEvent(e: Event): Unit = {
      val bounds = canvas.getBounds
      resize(bounds.width, bounds.height)
      }
    })
      
      
      //mark every step as not yet drawn
      bInited = Array.fill(bInited.length){false}
      resize(bound.width, bound.height);
      isStereo = true
    }else if (canUseStereo && isStereo) {
       glData.stereo = false
       val bound = canvas.getBounds
       for( p <-group.getChildren; if (p == canvas)) {
         p.dispose
       }
       canvas = new GLCanvas(group, SWT.NONE, glData)
       canvas.setSize(bound.width,bound.height)
       canvas.setLayoutData(gridDataForGLCanvas)
       canvas.setBounds(bound.x,bound.y,bound.width,bound.height)
       canvas.setCurrent
       canvas.update
       GLContext.useContext(canvas)
       initDepth
       
       initMouseEvent(canvas)
       
       canvas.addListener(SWT.Resize, new Listener {
      def handleEvent(e: Event): Unit = {
      val bounds = canvas.getBounds
      resize(bounds.width, bounds.height)
      }
    })
       //mark every step as not yet drawn
      bInited = Array.fill(bInited.length){false}
       resize(bound.width, bound.height);
       isStereo = false
    } else{
      println("Can not use Stereo Mode!!")
    }
  }
  
  /**
   * Captures only after every step has been rendered. For an undrawn step it reads the named
   * buffer, adds an opaque RGB frame to the movie, writes test_<step>.png for steps 0 to 9 and
   * marks the step drawn; once all steps are drawn, a later call finishes the movie.
   */
  def readBuffer(bufferNumber:Int) = {
    if(bInited.reduceLeft(_&&_) && !bDrawn(stepIndex)){

    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height
    val bpp = 4 // Assuming a 32-bit display with a byte each for red, green, blue, and alpha.
    val buffer: ByteBuffer = BufferUtils.createByteBuffer(width * height * bpp)
    GL11.glReadBuffer(bufferNumber)
    // The buffer holds width*height RGBA bytes, bottom row first.
    GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer )

    val file: File = new File("test_"+stepIndex+".png") // The file to save to.
    val format: String = "PNG" // Example: "PNG" or "JPG"
    val image: BufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    
    val maxIndex = width*height
    for (y <- 0 until height){
      for (x <- 0 until width){
        // Pixel (x,y) starts at byte (x + width*y)*4, so on a canvas 960 wide pixel (2,1) starts
        // at 3848. Alpha is dropped.
        val i = (x + width * y) * bpp
        val iNew = x + width * (height-y-1)
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i+1) & 0xFF
        val b = buffer.get(i+2) & 0xFF
        // rows are read bottom-up, so flip vertically
        image.setRGB(x, height-(y+1), (0xFF << 24) | (r << 16) | (g << 8) | b);
      }
    }
    encodeMovie(image)
    if (stepIndex<10)
      ImageIO.write(image, format, file);
    bDrawn(stepIndex) = true
    }else if (bDrawn.reduceLeft(_&&_) && !endEncoding){
      finishEncoding
    }
  }
  /**
   * The caller sets bDrawn for the current step only after this returns, so the check here is
   * false for the frame that completes the set. The caller's else branch finishes the movie on a
   * later visit, or start does when the window closes.
   */
  def encodeMovie(image : BufferedImage){
    enc.encodeImage(image)
    if (bDrawn.reduceLeft(_&&_) && !endEncoding){
      finishEncoding
    }
  }
  /**
   * Sets the flag before finishing, so the all-drawn checks and start do not finish the encoder
   * again.
   */
  def finishEncoding(){
    println("Finished encoding")
    endEncoding = true
    enc.finish
  }
  /**
   * Works like readBuffer, but it captures whenever the current step is undrawn, without waiting
   * for all steps, and it reads GL_COLOR_ATTACHMENT0_EXT. drawBuffer calls it on each mono frame,
   * so the movie records steps in the order they are first shown.
   */
  def readBuffer2(bufferNumber:Int) = {
    
    if(!bDrawn(stepIndex)){

    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height
    val bpp = 4 // Assuming a 32-bit display with a byte each for red, green, blue, and alpha.
    val buffer: ByteBuffer = BufferUtils.createByteBuffer(width * height * bpp)
    GL11.glReadBuffer(EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT)
    GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer )

    val file: File = new File("test_"+stepIndex+".png") // The file to save to.
    val format: String = "PNG" // Example: "PNG" or "JPG"
    val image: BufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    
    val maxIndex = width*height
    for (y <- 0 until height){
      for (x <- 0 until width){
        val i = (x + width * y) * bpp
        val iNew = x + width * (height-y-1)
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i+1) & 0xFF
        val b = buffer.get(i+2) & 0xFF
        // rows are read bottom-up, so flip vertically
        image.setRGB(x, height-(y+1), (0xFF << 24) | (r << 16) | (g << 8) | b);
      }
    }
    encodeMovie(image)
    if (stepIndex<10)
      ImageIO.write(image, format, file);
    bDrawn(stepIndex) = true
    }else if (bDrawn.reduceLeft(_&&_) && !endEncoding){
      finishEncoding
    }
  }
  
  /**
   * Lets the viewer run on its own thread; start blocks until the shell closes.
   */
  override def run(){
    start()
  }
  
  /**
   * group holds the canvas, the slider and group2; group2 holds the step text and the button.
   */
  var group : org.eclipse.swt.widgets.Group = null
  var group2 : org.eclipse.swt.widgets.Group = null
  /**
   * Toggled by the Start/Stop button. While it is true, drawBuffer advances the steps and the step
   * text listener ignores edits.
   */
  var runningTrajectory = false
  
  /**
   * GL names made by initDepth for the texture, the framebuffer and the multisampled color
   * renderbuffer; each run of initDepth replaces them.
   */
  private var vboID : Int = 0
  private var fboID : Int = 0
  private var drbID : Int = 0
  }
