/*
 * Plays back a molecular trajectory, one map from atom index to coordinate per step, in an SWT
 * window with an LWJGL OpenGL canvas, and can record a chosen step range to an MP4 file through
 * JCodec. run calls start, which builds the viewer and a separate Options window, sets the
 * projection, depth and multisample state, initialises the shader program and uploads one vertex
 * array holding a unit sphere, a cylinder and a half-sphere cap. A 16 ms timer then keeps syncing
 * the step count, drawing the current step and advancing it. Atoms and bonds are drawn by scaling,
 * rotating and translating those shared meshes, so the offsets in the render methods must match
 * the upload order in constructVertexArrayObject. Mouse drags rotate the model matrix or shift the
 * view matrix, the wheel moves the view along Z, and resize rebuilds the projection. The widget
 * listeners and the timer callback run on the SWT display thread and share the mutable fields
 * below.
 */
package raltanix.amber.analysis.visual

/**
 * A trajectory viewer using multisampling and stereo buffer
 */
import raltanix.tinker.gui.storage.InfoContainer
import raltanix.tinker.visual.storage.AtomInfo
import org.eclipse.swt.SWT
import org.eclipse.swt.widgets._
import org.eclipse.swt.opengl.{ GLCanvas, GLData }
import org.eclipse.swt.layout._
import org.eclipse.swt.events._

import org.lwjgl.opengl.{ EXTFramebufferMultisample, GL11, GL13, GL15, GL20, GL30, GLContext }
import org.lwjgl.opengl.GL11._
import org.lwjgl.opengl.EXTFramebufferObject._
import org.lwjgl.util.glu.GLU._
import org.lwjgl.BufferUtils

import org.lwjgl.util.vector.{ Matrix4f, Vector3f }

import scala.math._

import java.awt.image.BufferedImage
import java.nio.FloatBuffer
import java.io.File

import org.jcodec.api.awt.AWTSequenceEncoder8Bit

import raltanix.amber.analysis.types.crd._

/**
 * @param _trajectory trajectory information, one map from atom index to coordinate per step
 * @param _pName name of this project
 */
class TrajectoryRenderer_MultiSampled3(_trajectory: Array[Map[Int, Crd]], _pName: String, atomNumber: Int,
  atomNames: Map[Int, String] = Map.empty[Int, String], bonds: Array[Tuple2[Int, Int]] = Array.empty[Tuple2[Int, Int]],
  _iContainer: InfoContainer = null, _disp: Display = null) extends Runnable with ImplicitFunction {
  /**
   * The array index is the 0-based step. Every key of a step must also be a key of atomNames, and
   * every index used in bonds must be a key of each step, because the draw methods look them up
   * with Map.apply, which throws on a missing key.
   */
  type Trajectory = Array[Map[Int, Crd]]
  val pName = _pName
  /**
   * Only ever reassigned, by appendTrajectory and calculateCenterOfGravity; updateTrajectoryInfo
   * compares its length with maxStep on each timer tick to pick up new steps.
   */
  var trajectory: Trajectory = _trajectory
  var imageBufferArray = Array.fill[BufferedImage](trajectory.length)(null)
  val iContainer = _iContainer
  /**
   * Centroid subtracted from every coordinate, so rotations of the model matrix turn the molecule
   * about its centre. It starts at the origin, and the centroid methods add onto its current
   * value, so they expect it still to be zero.
   */
  var cog = new Crd(0.0, 0.0, 0.0)

  //LWJGL Light Parameters 
  var mapSpecular: FloatBuffer = null
  var lightPosition: FloatBuffer = null
  var whiteLight: FloatBuffer = null
  var diffuseLight: FloatBuffer = null
  var lModelAmbient: FloatBuffer = null
  /**
   * Length scale read only by initLightArray, where it sets the fixed-function light position.
   */
  var zScale = 30.0f //Ad hoc length scale of the molecule/system=======<CAUTION>=======
  /**
   * One flag per step, set by readBuffer once that step's frame has gone to the encoder, so a step
   * reached twice during one recording is written once. The encoding button refills it with false
   * for the current maxStep.
   */
  var bDrawn = Array.fill[Boolean](trajectory.length)(false) //Buffer writing done or not

  //ViewerOption
  var renderMode = 0
  /**
   * renderMode indexes this array and follows modeCombo's order (0 mono, 1 right eye, 2 left eye);
   * the chosen name becomes part of the movie file name.
   */
  var renderModeNames = Array("Mono", "Stereo_Right", "Stereo_Left")
  /**
   * Selects the drawing in render: 0 vdW spheres, 1 ball and stick, 2 capped sticks. It is kept
   * equal to representationCombo's selection index.
   */
  var representationMode = 2 //stick
  //video encording
  var encoder: AWTSequenceEncoder8Bit = null
  /**
   * True while frames are being captured. drawBuffer then reads back each rendered step, and the
   * timer skips swapBuffers; finishEncoding clears it.
   */
  var isEncoding = false
  /**
   * Set by finishEncoding. It guards the automatic finish in encodeMovie and readBuffer and the
   * finish that start performs when the window closes.
   */
  var endEncoding = false
  //Projection parameter
  val zNear = 0.10f
  /**
   * Near and far clip distances passed to gluPerspective in both initDisplay and resize; geometry
   * nearer than 0.1 or farther than 300 units along the view axis is clipped.
   */
  val zFar = 300.0f
  /**
   * Pointer tracking for initMouseEvent: lastX/lastY hold the previous position, each move uses
   * the pixel delta divided by 20, and rotX/rotY/transX/transY keep the latest delta until the
   * button is released, when they return to zero.
   */
  var mouseX = 0
  var mouseY = 0
  var lastX = 0
  var lastY = 0
  var isHoldingLeftButton = false
  var isHoldingWheel = false
  var lastEventTime: Long = 0
  var rotX = 0.0
  var rotY = 0.0
  var transX = 0.0
  var transY = 0.0

  // Transformation matrices
  var projectionMatrix = new Matrix4f()
  /**
   * The shader receives pvm = projection * view * model * per-object transform. viewMatrix
   * collects eye shifts from the stereo mode combo, middle-button drags and the wheel; modelMatrix
   * collects drag rotations; projectionMatrix is copied from GL after gluPerspective.
   */
  var viewMatrix = new Matrix4f()
  var modelMatrix = new Matrix4f()
  // Shader Settings
  //Locations of the uniform variables within the shader program.
  var uLoc_vmMatrix = 0
  /**
   * Filled by initUniformLocation. A name the linked shader lacks yields -1, and GL silently
   * ignores uploads to location -1.
   */
  var uLoc_pvmMatrix = 0
  var uLoc_lColor = 0
  var uLoc_lDirection = 0
  var uLoc_ambColor = 0
  var uLoc_albDifAmb = 0
  var uLoc_albSpec = 0
  /**
   * Each of these buffers is rewound after filling because put leaves the position at the end, and
   * LWJGL's glUniform calls read from the current position and size the upload by the remaining
   * elements. This one is sent as lDirection.
   */
  var lightPositionBuffer = BufferUtils.createFloatBuffer(3)
  lightPositionBuffer.put(1.0f).put(1.0f).put(1.0f) //directional light
  lightPositionBuffer.rewind
  var lightColorBuffer = BufferUtils.createFloatBuffer(3)
  lightColorBuffer.put(1.0f).put(1.0f).put(1.0f) //R,G,B
  lightColorBuffer.rewind()
  var ambBuffer = BufferUtils.createFloatBuffer(3)
  ambBuffer.put(0.8f).put(0.8f).put(0.8f)
  ambBuffer.rewind
  /**
   * Two values uploaded together to albSpec through glUniform2.
   */
  var specBuffer = BufferUtils.createFloatBuffer(2)
  specBuffer.put(0.60f).put(20.0f)
  specBuffer.rewind
  //GL Settings
  var cylinderWidth = 0.2
  /**
   * Mesh resolution: the sphere has divisionNumber + 1 bands, and the cylinder has slices + 1
   * panels of stacks + 1 rings. The meshes are built once in constructVertexArrayObject and the
   * render methods recompute their offsets from these same values, so they must not change
   * afterwards.
   */
  var divisionNumber: Int = 16 //division number in creating sphere/cylinder
  var slices: Int = divisionNumber //slice in creating cylinder
  var stacks: Int = 2 //stack in creating cylinder
  val shader = new ShaderProgram()

  /**
   * getenv returns null when ST_HOME is unset, and string interpolation then yields shader paths
   * starting with "null".
   */
  val stHome = System.getenv("ST_HOME")
  val vertexShaderPath = s"$stHome/conf/shader/gouraud.vertex"
  val fragmentShaderPath = s"$stHome/conf/shader/gouraud.fragment"

  //Vertex Array Object
  var vaoHandle = 0

  //Eye separation
  var eyeSeparation = 0.1

  // Check stereo available graphics driver
  val stereoRendererPattern = "Quadro".r
  /**
   * Filled from GL_RENDERER in initDisplay. canUseStereo becomes true when stereoRendererPattern
   * occurs anywhere in that string, and isStereo tracks which kind of canvas goToStereoMode last
   * built.
   */
  var rendererName = ""
  var canUseStereo = false
  var isStereo = false

  //Disposed
  var disposed = false

  //Shell
  var shell: Shell = null
  /**
   * When the constructor gets no Display, initDisplay creates one and start disposes it on exit; a
   * Display passed in is left open for its owner.
   */
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null
  var childShell: Shell = null
  var eyeSeparationText: Text = null
  var slider: Slider = null
  var text: Text = null
  var modeCombo: Combo = null
  var representationCombo: Combo = null
  var resolutionCombo: Combo = null
  var beginIndexText: Text = null
  var endIndexText: Text = null
  var finalStepLabel: Label = null
  var encodingButton: Button = null

  //GridDatas
  val gridDataForTopGroup = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  val gridDataForLeftPanel = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  val gridDataForRightPanel = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  val gridDataForGLCanvas = new GridData()
  val gridDataForSliderGroup = new GridData()
  val gridDataForSlider = new GridData()
  val gridDataForFinalStepLabel = new GridData()
  val gridDataForStepText = new GridData()
  val gridDataForStepTextGroup = new GridData()
  val gridDataForStep = new GridData()
  val gridDataForTrajectoryButtonGroup = new GridData()
  val gridDataForTrajectoryButton = new GridData()
  val gridDataForEncoding = new GridData()
  val gridDataForEncoding_Range = new GridData()
  val gridDataForEncoding_RangeText = new GridData()
  val gridDataForEncodingOption = new GridData()

  var topGroup: Group = null
  var leftPanelGroup: Group = null
  var rightPanelGroup: Group = null
  var stepGroup: Group = null
  var stepTextGroup: Group = null
  var sliderGroup: Group = null
  var resolutionGroup: Group = null
  var modeGroup: Group = null
  var buttonGroup: Group = null
  var encodingGroup: Group = null
  var encodingOptionGroup: Group = null

  //Animation related
  var runningTrajectory = false
  /**
   * stepIndex is the 0-based step being drawn and is shown 1-based in the step field. beginIndex
   * is the 0-based first step to encode and endIndex the 1-based last one, so encoding covers
   * 0-based steps beginIndex to endIndex - 1. maxStep caches trajectory.length.
   */
  var stepIndex = 0
  var beginIndex = 0
  var endIndex = 0
  var maxStep = trajectory.length
  var lastAtom: AtomInfo = null

  //Multisample
  var vboID = 0
  /**
   * vboID holds a texture name from glGenTextures, fboID the framebuffer and drbID its
   * multisampled colour renderbuffer, all created in initFBO.
   */
  var fboID = 0
  var drbID = 0

  /**
   * Blocks until the main shell is closed, so the calling thread creates and drives the SWT
   * Display; SWT allows its widgets to be used only from that thread.
   */
  override def run() {
    start
  }

  /**
   * Depth is cleared to 1.0, the far end of the default range, and LEQUAL lets a fragment at equal
   * depth overwrite the stored one. Called from initDisplay and again from goToStereoMode for each
   * new canvas, since each canvas has its own GL context.
   */
  def initDepth() {
    glClearDepth(1.0f); // Depth Buffer Setup
    glEnable(GL13.GL_MULTISAMPLE)
    glEnable(GL_DEPTH_TEST); //Enables Depth Testing
    glDepthFunc(GL_LEQUAL); // The Type Of Depth Testing To Do
    //FBO
    initFBO
  }

  def initFBO() {
    // The sizes come from the canvas bounds at this moment, so the renderbuffer does not follow
    // later resize calls.
    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height

    // create a new frame buffer and a multisampled render buffer
    vboID = glGenTextures()
    fboID = glGenFramebuffersEXT()
    drbID = glGenRenderbuffersEXT()
    glBindRenderbufferEXT(GL_RENDERBUFFER_EXT, drbID)

    val sampleNumber = 4
    EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT(GL_RENDERBUFFER_EXT, sampleNumber, GL_RGBA8, width, height)

    glBindFramebufferEXT(GL_FRAMEBUFFER_EXT, fboID)
    glFramebufferRenderbufferEXT(GL_FRAMEBUFFER_EXT, GL_COLOR_ATTACHMENT0_EXT, GL_RENDERBUFFER_EXT, drbID)
    // Unbinding returns drawing to the window's default framebuffer, so ordinary frames are not
    // rendered into this FBO.
    glBindFramebufferEXT(GL_FRAMEBUFFER_EXT, 0)
  }

  /**
   * Needs a current GL context, which initDisplay makes before calling this. The shader must be
   * initialised first because the locations are looked up by name in its program, and the VAO is
   * built here too, so the mesh data exists before the first frame.
   */
  def initUniformLocation() {
    // Activeate the shader
    shader.init(vertexShaderPath, fragmentShaderPath)
    // Create Vertex Array Object
    vaoHandle = constructVertexArrayObject

    // Get the locations of the uniform variables from the shader program.
    uLoc_vmMatrix = GL20.glGetUniformLocation(shader.getProgramID, "vmMatrix")
    uLoc_pvmMatrix = GL20.glGetUniformLocation(shader.getProgramID, "pvmMatrix")
    uLoc_lColor = GL20.glGetUniformLocation(shader.getProgramID, "lColor")
    uLoc_lDirection = GL20.glGetUniformLocation(shader.getProgramID, "lDirection")
    uLoc_ambColor = GL20.glGetUniformLocation(shader.getProgramID, "ambColor")
    uLoc_albDifAmb = GL20.glGetUniformLocation(shader.getProgramID, "albDifAmb")
    uLoc_albSpec = GL20.glGetUniformLocation(shader.getProgramID, "albSpec")
  }

  def initShortCut(shell: Shell) {
  }

  /**
   * Runs the whole viewer on the calling thread: it builds the windows, pumps events until the
   * main shell is disposed, then tears down in the order below.
   */
  def start() {
    //Display
    initDisplay
    //Peform the drawing action while the shell is alive
    while (!shell.isDisposed) {
      // readAndDispatch also runs due timerExec callbacks, which is how the 16 ms draw loop gets
      // its turns; sleep waits for the next event when nothing is pending.
      if (!display.readAndDispatch) display.sleep
    }

    // An unfinished recording is closed here so the encoder completes the MP4. finishEncoding
    // writes to the encoding button, which lives in childShell, so it must run before childShell
    // is disposed.
    if (iContainer != null) iContainer.removeModelViwer
    if (isEncoding && !endEncoding) finishEncoding
    println("Disposed GL Display!!")
    childShell.dispose()
    shell.dispose()
    if (_disp == null) display.dispose()
    disposed = true
  }

  /**
   * Called on every timer tick. It draws the current step, passes the frame to the encoder while a
   * recording is active, then moves stepIndex forward if the trajectory is running, wrapping to 0
   * after the last step.
   */
  def drawBuffer() {
    //render
    if (canUseStereo && isStereo) {}
    else {
      glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
      initLight2
      render(stepIndex)
      glFlush()

      //(Re-)Encording movie
      if (isEncoding) {
        // Frames are captured while stepIndex < endIndex. With at least 6 steps, From 3 and To 5
        // give beginIndex 2 and endIndex 5, so steps 2, 3 and 4 are read; when step 5 is drawn,
        // the recording is closed without capturing it.
        if (stepIndex < endIndex) readBuffer
        else {
          finishEncoding
          openMessageBox("Finished encoding!!")
        }
      }
    }
    //Increment stepIndex
    if (runningTrajectory) {
      if (stepIndex < maxStep - 1) stepIndex += 1
      else {
        stepIndex = 0
        // When To equals the last step, stepIndex never reaches endIndex because it wraps first.
        // For example, with 10 steps and To 10, step 9 is captured, stepIndex wraps to 0 and this
        // branch closes the recording.
        if (isEncoding && endIndex == maxStep) {
          finishEncoding
          openMessageBox("Finished encoding!!")
        }
      }
      // Shown 1-based. Setting the text fires the step field's modify listener, which ignores it
      // while running; the slider mirrors the same value.
      text.setText((stepIndex + 1).toString)
      slider.setSelection(stepIndex + 1)
    }
  }

  /**
   * MessageBox.open blocks until the user dismisses the box.
   */
  def openMessageBox(message: String) {
    val messageBox = new MessageBox(shell, SWT.NONE)
    messageBox.setMessage(message)
    messageBox.open()
  }

  /**
   * Builds both shells and all widgets, makes the canvas's GL context current, then sets the
   * projection, depth, multisample and shader state, opens the windows and starts the draw timer.
   * Every GL call here depends on the context made current when the canvas is created, so widget
   * and GL setup must keep this order.
   */
  def initDisplay() {
    //Display
    if (display == null) display = new Display

    //Shell & Composit
    shell = new Shell(display)
    shell.setLayout(new FillLayout())
    shell.setText(_pName)
    shell.setSize(730, 550)

    childShell = new Shell(display)
    childShell.setLayout(new FillLayout())
    childShell.setText("Options")
    childShell.setSize(480, 600)
    // Closing the Options window is vetoed, so it stays open until start disposes it after the
    // main shell closes.
    childShell.addListener(SWT.Close, new Listener() { def handleEvent(e: Event) { e.doit = false } })

    comp = new Composite(shell, SWT.NONE)
    comp.setLayout(new FillLayout())

    //GLData
    glData = new GLData()
    glData.doubleBuffer = true
    glData.depthSize = 24 // a depth buffer, or spheres overlap in drawing order
    glData.stereo = false
    glData.accumAlphaSize = 1
    glData.alphaSize = 1
    glData.stencilSize = 0 //Stencil buffer is not used now

    //Caution here the method uses "function2XXX" is implicit. See ImplicitFunction.scala for implementation.

    //Top group
    val topGroupLayout = new GridLayout()
    topGroupLayout.makeColumnsEqualWidth = false
    topGroupLayout.numColumns = 2
    topGroupLayout.marginRight = 0
    topGroupLayout.marginHeight = 0
    gridDataForTopGroup.widthHint = 1280
    gridDataForTopGroup.heightHint = 960
    topGroup = new Group(comp, SWT.LEFT | SWT.BORDER)
    topGroup.setLayout(topGroupLayout)
    topGroup.setLayoutData(gridDataForTopGroup)

    //Left panel
    val leftPanelLayout = new GridLayout()
    leftPanelLayout.numColumns = 1
    leftPanelLayout.makeColumnsEqualWidth = false
    leftPanelLayout.marginRight = 0
    leftPanelLayout.marginHeight = 0
    gridDataForLeftPanel.widthHint = 730
    gridDataForLeftPanel.heightHint = 560
    leftPanelGroup = new Group(topGroup, SWT.NONE)
    leftPanelGroup.setLayout(leftPanelLayout)
    leftPanelGroup.setLayoutData(gridDataForLeftPanel)

    //GLCanvas
    gridDataForGLCanvas.widthHint = 720
    gridDataForGLCanvas.heightHint = 540
    gridDataForGLCanvas.verticalSpan = 1
    // Creating the canvas and making its context current for both SWT and LWJGL must come before
    // any GL call; glGetString, gluPerspective and the shader setup below all rely on it.
    canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData)
    canvas.setLayoutData(gridDataForGLCanvas)
    canvas.setSize(720, 540)
    canvas.setCurrent
    GLContext.useContext(canvas)

    //Right panel
    val rightPanelLayout = new GridLayout()
    rightPanelLayout.numColumns = 1
    rightPanelLayout.marginRight = 0
    rightPanelLayout.marginHeight = 0
    // The right panel goes into the separate Options shell, not into the viewer shell.
    rightPanelGroup = new Group(childShell, SWT.BORDER | SWT.MULTI)
    rightPanelGroup.setLayout(rightPanelLayout)
    rightPanelGroup.setText("Options")
    gridDataForRightPanel.widthHint = 480
    gridDataForRightPanel.heightHint = 540
    rightPanelGroup.setLayoutData(gridDataForRightPanel)

    //Mode combo for stereo display
    val modeLayout = new GridLayout()
    modeLayout.numColumns = 2
    modeLayout.marginRight = 0
    modeLayout.marginHeight = 0
    modeGroup = new Group(rightPanelGroup, SWT.MULTI)
    modeGroup.setLayout(modeLayout)
    modeGroup.setText("Rendering mode")
    val representationLabel = new Label(modeGroup, SWT.HORIZONTAL)
    representationLabel.setText("Representation:")
    //Representation
    representationCombo = new Combo(modeGroup, SWT.DROP_DOWN)
    // The item order must match the cases in render, since the listener stores the selection index
    // directly as representationMode.
    representationCombo.add("vdW", 0)
    representationCombo.add("ball & stick", 1)
    representationCombo.add("stick", 2)
    representationCombo.select(2)
    representationCombo.addSelectionListener((e: SelectionEvent) => {
      e.widget match {
        case combo: Combo => {
          representationMode = combo.getSelectionIndex
        }
        case _ => {}
      }
    })
    //Rendermode
    val modeLabel = new Label(modeGroup, SWT.HORIZONTAL)
    modeLabel.setText("Mode:")
    modeCombo = new Combo(modeGroup, SWT.DROP_DOWN)
    modeCombo.add("Mono", 0)
    modeCombo.add("Stereo right", 1)
    modeCombo.add("Stereo left", 2)
    modeCombo.select(0)
    // The eye shift is relative: each eye mode sits half an eyeSeparation from mono, so a mode
    // change moves the view by the difference. With 0.1, mono to right shifts +0.05, right to left
    // shifts -0.1, and left back to mono shifts +0.05, returning to the start.
    val modeComboFunc = (e: SelectionEvent) => {
      e.widget match {
        case combo: Combo => {
          val pattern = renderMode -> combo.getSelectionIndex
          renderMode = combo.getSelectionIndex
          pattern match {
            case (0, 1) => {
              translateEyePosition((eyeSeparation * 0.5).toFloat)
            }
            case (0, 2) => {
              translateEyePosition((-eyeSeparation * 0.5).toFloat)
            }
            case (1, 2) => {
              translateEyePosition((-eyeSeparation).toFloat)
            }
            case (2, 1) => {
              translateEyePosition((eyeSeparation).toFloat)
            }
            case (1, 0) => {
              translateEyePosition((-eyeSeparation * 0.5).toFloat)
            }
            case (2, 0) => {
              translateEyePosition((eyeSeparation * 0.5).toFloat)
            }
            // Picking the mode that is already active leaves the view unchanged.
            case _ => {}
          }
        }
        case _ => {}
      }
    }
    modeCombo.addSelectionListener(modeComboFunc)
    //Eye separation
    val eyeSepLabel = new Label(modeGroup, SWT.HORIZONTAL)
    eyeSepLabel.setText("Eye separation:")
    // A new value takes effect only at the next mode change; the shift already in viewMatrix is
    // not recomputed.
    eyeSeparationText = new Text(modeGroup, SWT.NONE)
    eyeSeparationText.setText(eyeSeparation.toString)
    //Key listener to update eye separation
    val emptyKeyReleaseFunc = (e: KeyEvent) => {
    }
    val keyReleaseFunc = (e: KeyEvent) => {
      e.keyCode match {
        case 13 => { //13 is ENTER; empty or non-numeric text keeps the old value
          eyeSeparation = try { eyeSeparationText.getText.toDouble } catch { case _: NumberFormatException => eyeSeparation }
        }
        case _ => {}
      }
    }
    val keyFuncTuple = (emptyKeyReleaseFunc, keyReleaseFunc)
    eyeSeparationText.addKeyListener(keyFuncTuple)

    //Resolution option group

    val resolutionLayout = new GridLayout()
    resolutionLayout.numColumns = 2
    resolutionLayout.marginRight = 0
    resolutionLayout.marginHeight = 0
    resolutionGroup = new Group(rightPanelGroup, SWT.MULTI)
    resolutionGroup.setLayout(resolutionLayout)
    val gridDataForResolutionGroup = new GridData(GridData.FILL_HORIZONTAL)
    gridDataForResolutionGroup.widthHint = 480
    gridDataForResolutionGroup.heightHint = 40
    resolutionGroup.setLayoutData(gridDataForResolutionGroup)
    resolutionGroup.setText("Resolution")
    //Resolution
    val resolutionLabel = new Label(resolutionGroup, SWT.HORIZONTAL)
    resolutionLabel.setText("Resolution:")
    resolutionCombo = new Combo(resolutionGroup, SWT.DROP_DOWN)
    resolutionCombo.add("480x360", 0)
    resolutionCombo.add("720x540", 1)
    resolutionCombo.add("960x720", 2)
    resolutionCombo.add("1024x768", 3)
    resolutionCombo.add("1280x960", 4)
    resolutionCombo.add("1280x720 (16:9)", 5)
    resolutionCombo.add("1600x1200", 6)
    resolutionCombo.add("1600x900 (16:9)", 7)
    resolutionCombo.add("1920x1080 (16:9)", 8)
    resolutionCombo.addSelectionListener((e: SelectionEvent) => {
      e.widget match {
        case combo: Combo => {
          // The size is parsed from the label: "1280x720 (16:9)" loses "(16:9)", splits at x into
          // "1280" and "720 ", and toFloat trims the trailing space, giving resize(1280, 720).
          val resolutionString = combo.getText.replace("(16:9)", "")
          val resolutionArray = resolutionString.split("x").map(_.toFloat)
          resize(resolutionArray(0), resolutionArray(1))
        }
        case _ => {}
      }
    })
    // Combo.select does not fire selection listeners, so this only sets the item shown; the canvas
    // gets its size from the resize call near the end of initDisplay.
    resolutionCombo.select(0)

    //Step(Trajectory) group
    gridDataForStep.widthHint = 480
    gridDataForStep.heightHint = 180
    gridDataForStep.verticalSpan = 1
    val stepLayout = new GridLayout()
    stepLayout.numColumns = 1
    stepLayout.marginRight = 0
    stepLayout.marginHeight = 0
    stepGroup = new Group(rightPanelGroup, SWT.MULTI)
    stepGroup.setLayout(stepLayout)
    stepGroup.setLayoutData(gridDataForStep)
    stepGroup.setText("Trajectory")

    //stepText group
    val stepTextLayout = new GridLayout()
    stepTextLayout.numColumns = 1
    stepTextLayout.marginRight = 5
    stepTextLayout.marginHeight = 0
    stepTextLayout.marginBottom = 5
    gridDataForStepTextGroup.widthHint = 480
    gridDataForStepTextGroup.heightHint = 30
    gridDataForStepTextGroup.verticalSpan = 1
    stepTextGroup = new Group(stepGroup, SWT.MULTI)
    stepTextGroup.setLayout(stepTextLayout)
    stepTextGroup.setLayoutData(gridDataForStepTextGroup)

    gridDataForStepText.widthHint = 100
    gridDataForStepText.heightHint = 30
    gridDataForStepText.verticalSpan = 1
    // Step field, 1-based. The slider writes into it, and its modify listener moves stepIndex.
    text = new Text(stepTextGroup, SWT.NONE)
    text.setLayoutData(gridDataForStepText)
    text.setText((stepIndex + 1).toString)
    text.addModifyListener(new ModifyListener {
      def modifyText(e: ModifyEvent) {
        // The listener is ignored while animation or encoding drives stepIndex, because drawBuffer
        // rewrites this field on every running frame. Input is a 1-based step clamped to [1,
        // maxStep]. Empty or non-numeric text is ignored.
        if (!runningTrajectory && !isEncoding) {
          val value = try { text.getText.toInt - 1 } catch { case _: NumberFormatException => return }
          val newValue = min(maxStep - 1, max(0, value))
          stepIndex = max(0, newValue)
        }
      }
    })

    //Slider group
    val sliderGroupLayout = new GridLayout()
    sliderGroupLayout.numColumns = 3
    sliderGroupLayout.marginRight = 0
    sliderGroupLayout.marginHeight = 0
    gridDataForSliderGroup.widthHint = 420
    gridDataForSliderGroup.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    sliderGroup = new Group(stepGroup, SWT.MULTI)
    sliderGroup.setLayout(sliderGroupLayout)
    sliderGroup.setLayoutData(gridDataForSliderGroup)

    val firstStepLabel = new Label(sliderGroup, SWT.HORIZONTAL)
    firstStepLabel.setText("1")

    gridDataForSlider.widthHint = 320
    gridDataForSlider.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    slider = new Slider(sliderGroup, SWT.HORIZONTAL)
    // An SWT Slider can select only up to its maximum minus the thumb size, which defaults to 10,
    // so maxStep + 10 lets the user reach step maxStep.
    slider.setMinimum(1)
    slider.setMaximum(maxStep + 10)
    slider.setIncrement(1)
    slider.setLayoutData(gridDataForSlider)
    slider.addSelectionListener(
      new SelectionAdapter() {
        // Copying the selection into the step field triggers its modify listener, which clamps the
        // value and sets stepIndex; a slider value of 5 gives stepIndex 4. That listener ignores
        // it while running or encoding.
        override def widgetSelected(e: SelectionEvent) {
          text.setText(slider.getSelection.toString)
        }
      }
    )

    gridDataForFinalStepLabel.widthHint = 60
    gridDataForFinalStepLabel.heightHint = 20
    finalStepLabel = new Label(sliderGroup, SWT.HORIZONTAL)
    // Shows the current step count; updateTrajectoryInfo rewrites it as steps arrive.
    finalStepLabel.setText(trajectory.length.toString)
    finalStepLabel.setSize(60, 20)
    finalStepLabel.setLayoutData(gridDataForFinalStepLabel)

    //Trajectory button
    gridDataForTrajectoryButtonGroup.widthHint = 380
    gridDataForTrajectoryButtonGroup.heightHint = 30
    gridDataForTrajectoryButtonGroup.verticalSpan = 1
    val buttonLayout = new GridLayout()
    buttonLayout.numColumns = 1
    buttonLayout.marginRight = 0
    buttonLayout.marginHeight = 0
    buttonGroup = new Group(stepGroup, SWT.MULTI)
    buttonGroup.setLayout(buttonLayout)
    buttonGroup.setLayoutData(gridDataForTrajectoryButtonGroup)

    gridDataForTrajectoryButton.widthHint = 240
    gridDataForTrajectoryButton.heightHint = 20
    gridDataForTrajectoryButton.verticalSpan = 1
    val button = new Button(buttonGroup, SWT.HORIZONTAL)
    button.setText("Run trajectory")
    button.setLayoutData(gridDataForTrajectoryButton)

    button.addSelectionListener(
      new SelectionAdapter() {
        override def widgetSelected(e: SelectionEvent) {
          // The label names the action the next click performs; drawBuffer advances steps only
          // while runningTrajectory is true.
          if (runningTrajectory) button.setText("Run trajectory")
          else button.setText("Stop running trajectory")

          runningTrajectory = !runningTrajectory
        }
      }
    )

    //Encoding
    gridDataForEncoding_Range.widthHint = 480
    gridDataForEncoding_Range.heightHint = 50
    gridDataForEncoding_RangeText.widthHint = 160
    gridDataForEncoding_RangeText.heightHint = 30
    gridDataForEncoding.widthHint = 480
    gridDataForEncoding.heightHint = 200
    //Encoding option and button
    val encodingLayout = new GridLayout()
    encodingLayout.numColumns = 1
    encodingLayout.marginRight = 0
    encodingLayout.marginHeight = 0
    encodingGroup = new Group(rightPanelGroup, SWT.MULTI)
    encodingGroup.setLayout(encodingLayout)
    encodingGroup.setLayoutData(gridDataForEncoding)
    encodingGroup.setText("Encoding option")
    //Encoding option group
    val encodingOptionLayout = new GridLayout()
    encodingOptionLayout.numColumns = 2
    encodingOptionLayout.marginRight = 0
    encodingOptionLayout.marginHeight = 0
    gridDataForEncodingOption.widthHint = 480
    gridDataForEncodingOption.heightHint = 80
    encodingOptionGroup = new Group(encodingGroup, SWT.MULTI)
    encodingOptionGroup.setLayout(encodingOptionLayout)
    encodingOptionGroup.setLayoutData(gridDataForEncodingOption)

    val beginIndexLabel = new Label(encodingOptionGroup, SWT.HORIZONTAL)
    beginIndexLabel.setText("From:")
    beginIndexText = new Text(encodingOptionGroup, SWT.NONE)
    beginIndexText.setLayoutData(gridDataForEncoding_RangeText)
    beginIndexText.setText("1")

    val endIndexLabel = new Label(encodingOptionGroup, SWT.HORIZONTAL)
    endIndexLabel.setText("To:")
    endIndexText = new Text(encodingOptionGroup, SWT.NONE)
    endIndexText.setLayoutData(gridDataForEncoding_RangeText)
    endIndexText.setText(maxStep.toString)

    //Encoding button
    encodingButton = new Button(encodingGroup, SWT.HORIZONTAL)
    encodingButton.setText("Begin encoding")
    // A click during a recording closes the file. Otherwise the From and To fields are read,
    // clamped and written back; a valid range starts the run at From with fresh bDrawn flags and a
    // new encoder, and drawBuffer then captures the frames.
    val encodingFunction = (e: SelectionEvent) => {
      if (isEncoding) {
        encodingButton.setText("Begin encoding")
        finishEncoding
        openMessageBox("Finished encoding!!")
      } else {
        // From is 1-based and clamped to 1..maxStep: with 100 steps, "0" becomes index 0 and is
        // shown as 1, while "250" becomes index 99. Text that isn't an integer makes toInt throw
        // out of the listener.
        beginIndex = beginIndexText.getText.toInt - 1
        beginIndex = min(beginIndex, maxStep - 1)
        beginIndex = max(beginIndex, 0)
        beginIndexText.setText((beginIndex + 1).toString)
        // To is clamped to 1..maxStep, so "150" with 100 steps becomes 100.
        endIndex = endIndexText.getText.toInt
        endIndex = min(endIndex, maxStep)
        endIndex = max(endIndex, 1)
        endIndexText.setText(endIndex.toString)
        // Needs From <= To after clamping: From 5 To 5 gives beginIndex 4 < endIndex 5 and records
        // one step, while From 6 To 5 is rejected.
        if (beginIndex < endIndex) {
          stepIndex = beginIndex
          runningTrajectory = true
          bDrawn = Array.fill[Boolean](maxStep)(false)
          // The file is created in the working directory, named after the current render mode, for
          // example test_Mono.mp4, at 30 frames per second.
          val movieFile = new File("test_" + renderModeNames(renderMode) + ".mp4")
          encoder = AWTSequenceEncoder8Bit.createSequenceEncoder8Bit(movieFile, 30)
          encodingButton.setText("End encoding")
        } else {
          val strBuffer = new StringBuffer()
          strBuffer.append("[Invalid range!!]")
          strBuffer.append("From ")
          strBuffer.append((beginIndex + 1).toString)
          strBuffer.append(" to ")
          strBuffer.append(endIndex.toString)
          strBuffer.append(".")
          openMessageBox(strBuffer.toString)
          // This flip and the one after the if cancel out, so after an invalid range isEncoding
          // keeps its previous value; after a valid range only the second flip applies and it
          // becomes true.
          isEncoding = !isEncoding
        }
        isEncoding = !isEncoding
      }
    }

    encodingButton.addSelectionListener(encodingFunction)

    //initShortCut
    initShortCut(shell)
    //Initialize mouse event
    initMouseEvent(canvas)

    //Check wheather you can use stereo drawing mode or not.
    rendererName = glGetString(GL_RENDERER)
    // Only the presence of the pattern in the renderer string decides canUseStereo; the string is
    // also printed.
    val option = stereoRendererPattern findFirstIn rendererName
    canUseStereo = option.isDefined
    println(rendererName)

    //Switch Matrix Mode
    //Load Projection Matrix
    glMatrixMode(GL_PROJECTION)
    glLoadIdentity
    val fovy = 45.0f
    val bound = canvas.getBounds
    // Integer division: bounds of 720 by 540 give 1 before toFloat. The resize(720, 540) call
    // below rebuilds this projection with the float ratio 1.333.
    val aspect = (bound.width / bound.height).toFloat
    gluPerspective(fovy, aspect, zNear, zFar)
    val projBuffer = BufferUtils.createFloatBuffer(16)
    // The shader takes the projection as a uniform, so GL's result is copied into
    // projectionMatrix, and the GL projection stack is then reset to identity.
    glGetFloat(GL_PROJECTION_MATRIX, projBuffer)
    projBuffer.rewind
    projectionMatrix.load(projBuffer)

    glLoadIdentity

    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)

    //Enable depth test
    initDepth

    //Initialize UniformLocation and others
    initUniformLocation

    //Show Shell
    shell.open
    childShell.open

    //Resize canvas
    resize(720.0f, 540.0f)

    //Recursive function for drawing buffer and its update for animation
    display.timerExec(16, new Runnable { //60FPS => 1000/60 = 16.6666..
      // Reschedules itself every 16 ms, about 60 frames per second, until the canvas is disposed;
      // then the chain stops because no new timer is set.
      def run { //Runnable should have 'run' method
        if (!canvas.isDisposed) {
          // Runs before drawing, so a step count grown by appendTrajectory reaches maxStep and the
          // widgets before stepIndex is advanced.
          updateTrajectoryInfo
          drawBuffer
          canvas.update
          if (!isEncoding) canvas.swapBuffers
          //Reschedule itself
          display.timerExec(16, this)
        }
      }
    })

  }

  /**
   * Picks up steps added by appendTrajectory. If the To field shows 100 and 120 steps are now
   * loaded, To becomes 120, the end label reads 120 and the slider maximum is set to 120.
   */
  def updateTrajectoryInfo() {
    if (trajectory.length != maxStep) {
      // the encoder's "To" follows the steps read, unless the user has changed it
      if (endIndexText.getText == maxStep.toString) endIndexText.setText(trajectory.length.toString)
      maxStep = trajectory.length
      finalStepLabel.setText(maxStep.toString)
      slider.setMaximum(maxStep)
    }
  }

  /**
   * Shifts the eye along view-space X by premultiplying a translation: viewMatrix becomes T *
   * oldView, so the shift is in eye coordinates whatever rotation the model has. A copy of the old
   * view is the right operand while viewMatrix receives the product.
   */
  def translateEyePosition(transX: Float) {
    //Translation of the eye position
    val tVector = new Vector3f(transX, 0.0f, 0.0f)
    val tMatrix = new Matrix4f()
    tMatrix.translate(tVector)
    val newVMatrix = new Matrix4f()
    newVMatrix.load(viewMatrix)
    viewMatrix = Matrix4f.mul(tMatrix, newVMatrix, viewMatrix)
  }

  /**
   * Same as the Float form for any view-space vector; used by middle-button drags and by
   * scaleView.
   */
  def translateEyePosition(tVector: Vector3f) {
    //Translation of the eye position
    val tMatrix = new Matrix4f()
    tMatrix.translate(tVector)
    val newVMatrix = new Matrix4f()
    newVMatrix.load(viewMatrix)
    viewMatrix = Matrix4f.mul(tMatrix, newVMatrix, viewMatrix)
  }

  /**
   * Premultiplies a rotation: modelMatrix becomes R * oldModel, so each drag turns the molecule
   * about the model origin, which the centroid shift places at the molecule's centre. The angle is
   * in radians, as Matrix4f.rotate takes it.
   */
  def rotateModel(angle: Float, axis: Vector3f) {
    val rMatrix = new Matrix4f()
    rMatrix.rotate(angle, axis)
    val newModelMatrix = new Matrix4f()
    newModelMatrix.load(modelMatrix)
    modelMatrix = Matrix4f.mul(rMatrix, newModelMatrix, new Matrix4f())
  }

  /**
   * Returns a function that, given any value, draws through a fixed chain of timerExec calls 32 ms
   * apart, each handed over through function2Runnable. updateFunction4 draws once through
   * updateFunction3 and schedules updateFunction3 again, and each updateFunction3 draws and
   * schedules one updateFunction1, so the chain ends after four draws instead of repeating.
   */
  def createLoopFunction(): Function1[Any, Unit] = {
    val updateFunction1 = (no: Any) => {
      if (!canvas.isDisposed) {
        drawBuffer
        canvas.update
        canvas.swapBuffers
        println("Update!!")
      }
    }

    val updateFunction2 = (no: Any) => {
      if (!canvas.isDisposed) {
        display.timerExec(32, function2Runnable(updateFunction1))
      }
    }

    val updateFunction3 = updateFunction1 andThen updateFunction2
    val updateFunction4 = (no: Any) => {
      if (!canvas.isDisposed) {
        updateFunction3("Any")
        display.timerExec(32, function2Runnable(updateFunction3))
      }
    }

    val updateFunction = (no: Any) => {
      if (!canvas.isDisposed) {
        display.timerExec(32, function2Runnable(updateFunction4))
      }
    }

    updateFunction
  }

  /**
   * Fills the fixed-function lighting buffers that initLight passes to GL; each is rewound so GL
   * reads all four values. This must run before initLight, whose buffers are null until then.
   */
  def initLightArray() {
    mapSpecular = BufferUtils.createFloatBuffer(4)
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f).rewind

    lightPosition = BufferUtils.createFloatBuffer(4)
    // With zScale 30, the homogeneous position (0, 0, -15, 30) equals the point (0, 0, -0.5).
    lightPosition.put(0.0f).put(0.0f).put(-zScale / 2.0f).put(zScale).rewind

    whiteLight = BufferUtils.createFloatBuffer(4)
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f).rewind

    diffuseLight = BufferUtils.createFloatBuffer(4)
    diffuseLight.put(1.0f).put(1.0f).put(1.0f).put(0.0f).rewind

    lModelAmbient = BufferUtils.createFloatBuffer(4)
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f).put(1.0f).rewind
  }

  /**
   * Fixed-function lighting, material and culling setup for drawing with glColor. Back faces are
   * culled, so meshes drawn with it need the front-face winding. It expects initLightArray to have
   * filled the buffers.
   */
  def initLight() {

    //Set shading model
    glShadeModel(GL_SMOOTH)

    //Set material
    glMaterial(GL_FRONT, GL_SPECULAR, mapSpecular)
    glMaterialf(GL_FRONT, GL_SHININESS, 10.0f)

    //Set light
    glLight(GL_LIGHT0, GL_POSITION, lightPosition)
    glLight(GL_LIGHT0, GL_SPECULAR, whiteLight)
    glLight(GL_LIGHT0, GL_DIFFUSE, diffuseLight)
    glLightModel(GL_LIGHT_MODEL_AMBIENT, lModelAmbient)

    //Enable light&color material
    glEnable(GL_LIGHTING)
    glEnable(GL_LIGHT0)
    glEnable(GL_COLOR_MATERIAL)
    glColorMaterial(GL_FRONT, GL_AMBIENT_AND_DIFFUSE)

    //Culling
    glEnable(GL_CULL_FACE)
    glCullFace(GL_BACK) // CCW is the default front face orientation

    //Normals and smoothing
    glEnable(GL_NORMALIZE)
    glEnable(GL_AUTO_NORMAL)
    glEnable(GL_POLYGON_SMOOTH)
    glEnable(GL_LINE_SMOOTH)
  }

  /**
   * Repeats the depth and multisample state from initDepth at the start of each frame, without
   * touching the framebuffer objects.
   */
  def initLight2() {
    glClearDepth(1.0f); // Depth Buffer Setup
    glEnable(GL13.GL_MULTISAMPLE)
    glEnable(GL_DEPTH_TEST); //Enables Depth Testing
    glDepthFunc(GL_LEQUAL); // The Type Of Depth Testing To Do
  }

  /**
   * Dispatches on representationMode; a value outside 0 to 2 draws nothing, leaving only the
   * cleared background.
   */
  def render(stepIndex: Int) {
    representationMode match {
      case 0 => drawAtomSphere(stepIndex)
      case 1 => drawAtomBallAndStick(stepIndex)
      case 2 => drawAtomStick(stepIndex)
      case _ => {}
    }
  }

  /**
   * vdW spheres: each atom is the unit sphere scaled by its getRadius2 radius and moved to its
   * coordinate. The shared lighting uniforms are set once; then, for each atom, the colour and the
   * two matrices are set.
   */
  def drawAtomSphere(index: Int) {

    GL20.glUseProgram(shader.getProgramID)

    // Bind the VAO
    GL30.glBindVertexArray(vaoHandle)

    // Enable the vertex attribute arrays.
    // In this program the position is attribute index zero, and the normal is attribute index one.
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    // Load the uniform values.
    GL20.glUniform3(uLoc_lDirection, lightPositionBuffer)
    GL20.glUniform3(uLoc_lColor, lightColorBuffer)
    GL20.glUniform3(uLoc_ambColor, ambBuffer)
    GL20.glUniform2(uLoc_albSpec, specBuffer)

    //Create ModelVIewProjection Matrix
    val modelMatrix = this.modelMatrix
    val viewMatrix = this.viewMatrix
    val projectionMatrix = this.projectionMatrix

    val traj = trajectory(index)
    traj.keys.foreach { i =>
      //Create ModelView Matrix
      val transMatrix = new Matrix4f()
      // The local transform is translate * scale, so the unit sphere is scaled about its own
      // centre before it is placed; the other order would also scale the position.
      transMatrix.translate(traj(i).toVector3f)
      // An atom name unknown to getRadius2 gets radius 0, which shrinks its sphere to a point.
      val scale = getRadius2(atomNames(i))
      val scaleVec = new Vector3f(scale, scale, scale)
      val scaleMatrix = new Matrix4f()
      scaleMatrix.scale(scaleVec)
      val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f())
      val transformMatrix = Matrix4f.mul(modelMatrix, transformMatrixTmp, new Matrix4f())
      //Calculate AtomColor
      val colorBuffer = getColor(atomNames(i))
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
      val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix, new Matrix4f())
      val vmBuffer = createFloatBufferFor(vmMatrix)
      val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
      val pvmBuffer = createFloatBufferFor(pvmMatrix)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
      renderSphere
    }
  }

  /**
   * Bonds are drawn first as cylinders of radius cylinderWidth, then every atom as a sphere with
   * its ball-and-stick radius. The cylinder mesh runs from z 0 to 1 along +Z, so each bond scales
   * it along Z, turns +Z onto the bond direction and moves it to the first atom.
   */
  def drawAtomBallAndStick(index: Int) {

    GL20.glUseProgram(shader.getProgramID)

    // Bind the VAO
    GL30.glBindVertexArray(vaoHandle)

    // Enable the vertex attribute arrays.
    // In this program the position is attribute index zero, and the normal is attribute index one.
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    // Load the uniform values.
    GL20.glUniform3(uLoc_lDirection, lightPositionBuffer)
    GL20.glUniform3(uLoc_lColor, lightColorBuffer)
    GL20.glUniform3(uLoc_ambColor, ambBuffer)
    GL20.glUniform2(uLoc_albSpec, specBuffer)

    //Get ModelviewProjection Matrices
    val modelMatrix = this.modelMatrix
    val viewMatrix = this.viewMatrix
    val projectionMatrix = this.projectionMatrix

    val traj = trajectory(index)

    //Draw stick
    bonds.foreach { bond =>
      // Worked example: atoms at (0, 0, 0) and (2, 0, 0). newZaxis is (1, 0, 0), theta is the
      // right angle between +Z and it, and the axis Z × X is (0, 1, 0), so the rotation carries +Z
      // onto +X. midPoint is (1, 0, 0) and height is 1, half the bond length.
      val from = bond._1
      val to = bond._2
      val crd1 = traj(from)
      val crd2 = traj(to)
      //Define new cylinder axis 
      val zAxis = new Crd(0.0, 0.0, 1.0)
      val zAxisInv = zAxis.getInverse
      val newZaxis = (crd2 - crd1).getNormal
      //Operation for 1st half cylinder
      //as for forwards rotation
      val theta = zAxis.getAngleWith(newZaxis)
      val crossProduct = zAxis.getCrossProductWith(newZaxis).getNormal
      val rotationAxis = crossProduct.toVector3f
      //as for backwards rotation
      val phi = zAxisInv.getAngleWith(newZaxis)
      val crossProductInv = zAxisInv.getCrossProductWith(newZaxis).getNormal
      val rotationAxisInv = crossProductInv.toVector3f
      //General operation
      //Coordinate of the mid point
      val midPoint = crd2.getMidPointWith(crd1)
      //Distance between midpoint and terminal atom
      val height = crd2.distFrom(midPoint)
      //AtomColor
      val colorBuffer = getColor(atomNames(from))
      val colorBuffer2 = getColor(atomNames(to))

      //Check whether 2atoms are the same type or not
      val sameAtomType = colorBuffer.compareTo(colorBuffer2)

      // The first-half matrix is rot * scale: the unit cylinder is stretched along its own Z to
      // half the bond length and then turned; scaling after the rotation would stretch a world
      // axis instead.
      val scale = height
      val scaleVec = new Vector3f(1.0f, 1.0f, scale.toFloat)
      val scaleMatrix = new Matrix4f()
      scaleMatrix.scale(scaleVec)
      val rotMatrix = new Matrix4f()
      rotMatrix.rotate(theta.toFloat, rotationAxis)

      // compareTo returns 0 when the two rewound colour buffers hold the same three values. In
      // that case one cylinder scaled to 2 × height, the whole bond, is drawn in that colour;
      // otherwise two halves are drawn, each in its own atom's colour.
      if (sameAtomType == 0) {
        //One stick through the whole bond
        val scaleVec2 = new Vector3f(1.0f, 1.0f, scale.toFloat * 2.0f)
        val scaleMatrix2 = new Matrix4f()
        scaleMatrix2.scale(scaleVec2)
        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix2, new Matrix4f())
        val transMatrix = new Matrix4f()
        transMatrix.translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f())
        val transformMatrix2 = Matrix4f.mul(modelMatrix, transformMatrix, new Matrix4f())
        val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix2, new Matrix4f())
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
        renderCylinder2
      } else {
        //first half of the stick
        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix, new Matrix4f())
        val transMatrix = new Matrix4f()
        transMatrix.translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f())
        val transformMatrix2 = Matrix4f.mul(modelMatrix, transformMatrix, new Matrix4f())
        val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix2, new Matrix4f())
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
        renderCylinder2

        //Last half of the stick
        val transMatrix2 = new Matrix4f()
        // The second half reuses the same rotation and scale but starts at the midpoint, so in the
        // example it spans (1, 0, 0) to (2, 0, 0).
        transMatrix2.translate(midPoint.toVector3f)
        val transformMatrix3 = Matrix4f.mul(transMatrix2, transformMatrixTmp, new Matrix4f())
        val transformMatrix4 = Matrix4f.mul(modelMatrix, transformMatrix3, new Matrix4f())
        val vmMatrix2 = Matrix4f.mul(viewMatrix, transformMatrix4, new Matrix4f())
        val vmBuffer2 = createFloatBufferFor(vmMatrix2)
        val pvmMatrix2 = Matrix4f.mul(projectionMatrix, vmMatrix2, new Matrix4f())
        val pvmBuffer2 = createFloatBufferFor(pvmMatrix2)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer2)
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer2)
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer2)
        renderCylinder2
      }
    }

    //Draw balls
    traj.keys.foreach { i =>
      //Create ModelView Matrix
      val transMatrix = new Matrix4f()
      // Ball radii come from getRadiusForBallAndStick and are smaller than the vdW ones (carbon
      // 0.5 against 1.70 in getRadius2). The balls are drawn after the sticks, and the depth test
      // resolves where they overlap.
      transMatrix.translate(traj(i).toVector3f)
      val scale = getRadiusForBallAndStick(atomNames(i))
      val scaleVec = new Vector3f(scale, scale, scale)
      val scaleMatrix = new Matrix4f()
      scaleMatrix.scale(scaleVec)
      val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f())
      val transformMatrix = Matrix4f.mul(modelMatrix, transformMatrixTmp, new Matrix4f())
      //Calculate AtomColor
      val colorBuffer = getColor(atomNames(i))
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
      val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix, new Matrix4f())
      val vmBuffer = createFloatBufferFor(vmMatrix)
      val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
      val pvmBuffer = createFloatBufferFor(pvmMatrix)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
      renderSphere
    }
  }

  /**
   * Capped sticks: every bond gets a half-sphere cap at each atom, with radius cylinderWidth like
   * the cylinder, and one or two cylinder pieces between them in the atoms' colours. Atoms appear
   * only as these caps; no full spheres are drawn.
   */
  def drawAtomStick(index: Int) {

    GL20.glUseProgram(shader.getProgramID)

    // Bind the VAO
    GL30.glBindVertexArray(vaoHandle)

    // Enable the vertex attribute arrays.
    // In this program the position is attribute index zero, and the normal is attribute index one.
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    // Load the uniform values.
    GL20.glUniform3(uLoc_lDirection, lightPositionBuffer)
    GL20.glUniform3(uLoc_lColor, lightColorBuffer)
    GL20.glUniform3(uLoc_ambColor, ambBuffer)
    GL20.glUniform2(uLoc_albSpec, specBuffer)

    //Get ModelviewProjection Matrices
    val modelMatrix = this.modelMatrix
    val viewMatrix = this.viewMatrix
    val projectionMatrix = this.projectionMatrix

    val traj = trajectory(index)

    //Draw stick
    bonds.foreach { bond =>
      val from = bond._1
      val to = bond._2
      val crd1 = traj(from)
      val crd2 = traj(to)
      //Define new cylinder axis 
      val zAxis = new Crd(0.0, 0.0, 1.0)
      val zAxisInv = zAxis.getInverse
      val newZaxis = (crd2 - crd1).getNormal
      //Operation for 1st half cylinder
      //as for forwards rotation
      val theta = zAxis.getAngleWith(newZaxis)
      val crossProduct = zAxis.getCrossProductWith(newZaxis).getNormal
      val rotationAxis = crossProduct.toVector3f
      //as for backwards rotation
      val phi = zAxisInv.getAngleWith(newZaxis)
      // phi and its axis turn -Z onto the bond direction, so after this rotation the cap's +Z side
      // points away from the second atom.
      val crossProductInv = zAxisInv.getCrossProductWith(newZaxis).getNormal
      val rotationAxisInv = crossProductInv.toVector3f
      //General operation
      //Coordinate of the mid point
      val midPoint = crd2.getMidPointWith(crd1)
      //Distance between midpoint and terminal atom
      val height = crd2.distFrom(midPoint)
      //AtomColor
      val colorBuffer = getColor(atomNames(from))
      val colorBuffer2 = getColor(atomNames(to))

      //Check whether 2atoms are the same type or not
      val sameAtomType = colorBuffer.compareTo(colorBuffer2)

      val scale = height
      val scaleVec = new Vector3f(1.0f, 1.0f, scale.toFloat)
      val scaleMatrix = new Matrix4f()
      scaleMatrix.scale(scaleVec)
      val rotMatrix = new Matrix4f()
      rotMatrix.rotate(theta.toFloat, rotationAxis)

      //Draw first half spehre
      val transMatrixSphere = new Matrix4f()
      // The cap mesh bulges toward +Z, so the first cap uses the inverse rotation to face outward
      // past crd1, in the first atom's colour.
      transMatrixSphere.translate(crd1.toVector3f)
      val rotMatrixInv = new Matrix4f()
      rotMatrixInv.rotate(phi.toFloat, rotationAxisInv)
      val transformMatrixSphereTmp = Matrix4f.mul(transMatrixSphere, rotMatrixInv, new Matrix4f())
      val transformMatrixSphere = Matrix4f.mul(modelMatrix, transformMatrixSphereTmp, new Matrix4f())
      val vmMatrixSphere = Matrix4f.mul(viewMatrix, transformMatrixSphere, new Matrix4f())
      val vmBufferSphere = createFloatBufferFor(vmMatrixSphere)
      val pvmMatrixSphere = Matrix4f.mul(projectionMatrix, vmMatrixSphere, new Matrix4f())
      val pvmBufferSphere = createFloatBufferFor(pvmMatrixSphere)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBufferSphere)
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBufferSphere)
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
      renderHalfSphere2

      // Same single-or-split rule as in drawAtomBallAndStick.
      if (sameAtomType == 0) {
        //One stick through the whole bond
        val scaleVec2 = new Vector3f(1.0f, 1.0f, scale.toFloat * 2.0f)
        val scaleMatrix2 = new Matrix4f()
        scaleMatrix2.scale(scaleVec2)
        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix2, new Matrix4f())
        val transMatrix = new Matrix4f()
        transMatrix.translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f())
        val transformMatrix2 = Matrix4f.mul(modelMatrix, transformMatrix, new Matrix4f())
        val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix2, new Matrix4f())
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
        renderCylinder2
      } else {
        //first half of the stick
        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix, new Matrix4f())
        val transMatrix = new Matrix4f()
        transMatrix.translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f())
        val transformMatrix2 = Matrix4f.mul(modelMatrix, transformMatrix, new Matrix4f())
        val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix2, new Matrix4f())
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer)
        renderCylinder2

        //Last half of the stick
        val transMatrix2 = new Matrix4f()
        transMatrix2.translate(midPoint.toVector3f)
        val transformMatrix3 = Matrix4f.mul(transMatrix2, transformMatrixTmp, new Matrix4f())
        val transformMatrix4 = Matrix4f.mul(modelMatrix, transformMatrix3, new Matrix4f())
        val vmMatrix2 = Matrix4f.mul(viewMatrix, transformMatrix4, new Matrix4f())
        val vmBuffer2 = createFloatBufferFor(vmMatrix2)
        val pvmMatrix2 = Matrix4f.mul(projectionMatrix, vmMatrix2, new Matrix4f())
        val pvmBuffer2 = createFloatBufferFor(pvmMatrix2)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer2)
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer2)
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer2)
        renderCylinder2
      }

      //Draw second half spehre
      val transMatrixSphere2 = new Matrix4f()
      transMatrixSphere2.translate(crd2.toVector3f)
      // The second cap uses the forward rotation, so its bulge points along the bond, outward past
      // crd2, in the second atom's colour.
      val transformMatrixSphereTmp2 = Matrix4f.mul(transMatrixSphere2, rotMatrix, new Matrix4f())
      val transformMatrixSphere2 = Matrix4f.mul(modelMatrix, transformMatrixSphereTmp2, new Matrix4f())
      val vmMatrixSphere2 = Matrix4f.mul(viewMatrix, transformMatrixSphere2, new Matrix4f())
      val vmBufferSphere2 = createFloatBufferFor(vmMatrixSphere2)
      val pvmMatrixSphere2 = Matrix4f.mul(projectionMatrix, vmMatrixSphere2, new Matrix4f())
      val pvmBufferSphere2 = createFloatBufferFor(pvmMatrixSphere2)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBufferSphere2)
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBufferSphere2)
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer2)
      renderHalfSphere2

    }

  }

  /**
   * Stores the matrix into a new 16-float buffer and rewinds it so glUniformMatrix4 reads all 16
   * values with transpose false. A fresh direct buffer is made on every call, several per atom and
   * per bond in each frame.
   */
  def createFloatBufferFor(matrix: Matrix4f): FloatBuffer = {
    val newBuffer = BufferUtils.createFloatBuffer(16)
    matrix.store(newBuffer)
    newBuffer.rewind
    newBuffer
  }

  /**
   * Matches whole names, anchored with ^ and $, in the order of the cases and returns 0 for
   * anything unmatched. For example, "CA" gives 1.70 and "HB2" gives 1.00; here sodium is only the
   * literal "Na".
   */
  def getRadius(atomSymbol: String): Float = {
    val carbonPattern = "(^C[A-Z]{0,1}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}$)".r
    val vChargePattern = "(^EP[12]$)".r
    atomSymbol match {
      case carbonPattern(c) => 1.70f
      case hydrogenPattern(h) => 1.00f
      case vChargePattern(v) => 1.0f
      case oxygenPattern(o) => 1.52f
      case oxygenPattern2(o) => 1.52f
      case "N" => 1.55f
      case "MG" => 1.73f
      case "P" => 1.80f
      case "S" => 1.80f
      case "Na" => 2.27f
      case others =>
        0.0f //Unknown pattern
    }
  }

  /**
   * Radii for vdW spheres, matched in the order of the cases, and the order matters. "NA" fails
   * nitrogenPattern, whose second-letter range B-Z excludes A, and reaches sodiumPattern for 2.27,
   * while "CL" already fits carbonPattern and gets 1.70, so only forms like "Cl" or "CL-" reach
   * chloridePattern. "C1'" fits carbonPattern. Anything unmatched is printed and gets 0.
   */
  def getRadius2(atomSymbol: String): Float = {
    val carbonPattern = "(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val nitrogenPattern = "(^N[B-Z]{0,1}[1-9]{0,2}$)".r
    val sulfidePattern = "(^S[A-Z]{0,1}[1-9]{0,2}$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val hydrogenPattern2 = "(^H[1-9]{0,2}[']{0,2}[1-9]{0,2}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val oxygenPattern3 = "(^O[1-3]{0,1}P$)".r
    val vChargePattern = "(^EP[12]$)".r
    val magnesiumPattern = "(^MG[2]{0,1}$)".r
    val sodiumPattern = "(^NA[+]{0,1}$)".r
    val chloridePattern = "(^C[lL][-]{0,1}$)".r
    atomSymbol match {
      //Amino acid
      case carbonPattern(c) => 1.70f
      case oxygenPattern(o) => 1.52f
      case oxygenPattern2(o) => 1.52f
      case oxygenPattern3(o) => 1.52f
      case nitrogenPattern(n) => 1.55f
      //Dummy Ion
      case magnesiumPattern(m) => 1.73f
      case "P" => 1.80f //Atomic radius used
      case sulfidePattern(s) => 1.80f
      case sodiumPattern(n) => 2.27f
      case chloridePattern(c) => 1.75f
      case hydrogenPattern(h) => 1.00f
      case hydrogenPattern2(h) => 1.00f
      case vChargePattern(v) => 1.0f
      case others => {
        println("getRadius2: Unknown pattern: " + atomSymbol)
        0.0f //Unknown pattern
      }
    }
  }

  /**
   * Same patterns and order as getRadius2, with smaller ball-and-stick radii; an unmatched name is
   * printed and gets 0.
   */
  def getRadiusForBallAndStick(atomSymbol: String): Float = {
    val carbonPattern = "(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val nitrogenPattern = "(^N[B-Z]{0,1}[1-9]{0,2}$)".r
    val sulfidePattern = "(^S[A-Z]{0,1}[1-9]{0,2}$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val hydrogenPattern2 = "(^H[1-9]{0,2}[']{0,2}[1-9]{0,2}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val oxygenPattern3 = "(^O[1-3]{0,1}P$)".r
    val vChargePattern = "(^EP[12]$)".r
    val magnesiumPattern = "(^MG[2]{0,1}$)".r
    val sodiumPattern = "(^NA[+]{0,1}$)".r
    val chloridePattern = "(^C[lL][-]{0,1}$)".r
    atomSymbol match {
      //Amino acid
      case carbonPattern(c) => 0.5f
      case oxygenPattern(o) => 0.4f
      case oxygenPattern2(o) => 0.4f
      case oxygenPattern3(o) => 0.4f
      case nitrogenPattern(n) => 0.5f
      //Dummy Ion
      case magnesiumPattern(m) => 0.3f
      case "P" => 0.5f
      case sulfidePattern(s) => 0.5f
      case sodiumPattern(n) => 0.6f
      case chloridePattern(c) => 0.6f
      case hydrogenPattern(h) => 0.3f
      case hydrogenPattern2(h) => 0.3f
      case vChargePattern(v) => 0.3f
      case others => {
        println("getRadius2: Unknown pattern: " + atomSymbol)
        0.0f //Unknown pattern
      }
    }
  }

  /**
   * Fixed-function variant: it sets the current glColor instead of returning a buffer and has its
   * own case list; unmatched names get (0.3, 0.5, 0.5) and are printed.
   */
  def setColor(atomSymbol: String) {
    val carbonPattern = "(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val nitrogenPattern = "(^N[B-Z]{0,1}[1-9]{0,2}$)".r
    val sulfidePattern = "(^S[A-Z]{0,1}[1-9]{0,2}$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val oxygenPattern3 = "(^O[1-3]{0,1}P$)".r
    val vChargePattern = "(^EP[12]$)".r
    val magnesiumPattern = "(^MG[2]{0,1}$)".r
    val sodiumPattern = "(^NA[+]{0,1}$)".r
    val chloridePattern = "(^C[lL][-]{0,1}$)".r
    atomSymbol match {
      case carbonPattern(c) => GL11.glColor3f(0.20f, 0.20f, 0.20f)
      case oxygenPattern(o) => GL11.glColor3f(0.80f, 0.00f, 0.00f)
      case oxygenPattern2(o) => GL11.glColor3f(0.80f, 0.00f, 0.00f)
      case nitrogenPattern(n) => GL11.glColor3f(0.10f, 0.10f, 0.80f)
      case sodiumPattern(n) => GL11.glColor3f(0.00f, 0.00f, 0.50f)
      case magnesiumPattern(m) => GL11.glColor3f(0.00f, 0.39f, 0.00f)
      case chloridePattern(c) => GL11.glColor3f(0.90f, 0.19f, 0.60f)
      case "P" => GL11.glColor3f(0.80f, 0.41f, 0.12f)
      case sulfidePattern(s) => GL11.glColor3f(1.00f, 1.00f, 0.00f)
      case hydrogenPattern(h) => GL11.glColor3f(1.00f, 1.00f, 1.00f)
      case vChargePattern(v) => GL11.glColor3f(1.00f, 0.40f, 1.00f)
      case others => {
        GL11.glColor3f(0.3f, 0.5f, 0.5f)
        println("setColor:" + atomSymbol)
      }
    }
  }

  /**
   * Returns the shader colour for an atom name as a new, rewound 3-float buffer. Its table differs
   * from the radius methods: magnesium, phosphorus and sodium match only the literals "MG", "P"
   * and "Na". Unmatched names get (0.3, 0.5, 0.5) and are printed on each call.
   */
  def getColor(atomSymbol: String): FloatBuffer = {
    val colorBuffer = BufferUtils.createFloatBuffer(3)
    val carbonPattern = "(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val nitrogenPattern = "(^N[B-Z]{0,1}[1-9]{0,2}$)".r
    val sulfidePattern = "(^S[A-Z]{0,1}[1-9]{0,2}$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)".r
    val hydrogenPattern2 = "(^H[1-9]{0,2}[']{0,2}[1-9]{0,2}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val oxygenPattern3 = "(^O[1-3]{0,1}P$)".r
    val vChargePattern = "(^EP[12]$)".r
    atomSymbol match {
      case carbonPattern(c) => colorBuffer.put(0.20f).put(0.20f).put(0.20f)
      case oxygenPattern(o) => colorBuffer.put(0.80f).put(0.00f).put(0.00f)
      case oxygenPattern2(o) => colorBuffer.put(0.80f).put(0.00f).put(0.00f)
      case oxygenPattern3(o) => colorBuffer.put(0.80f).put(0.00f).put(0.00f)
      case nitrogenPattern(n) => colorBuffer.put(0.10f).put(0.10f).put(0.80f)
      case "MG" => colorBuffer.put(0.00f).put(0.39f).put(0.00f)
      case "P" => colorBuffer.put(0.80f).put(0.41f).put(0.12f)
      case sulfidePattern(s) => colorBuffer.put(1.00f).put(1.00f).put(0.00f)
      case "Na" => colorBuffer.put(0.00f).put(0.00f).put(0.50f)
      case hydrogenPattern(h) => colorBuffer.put(1.00f).put(1.00f).put(1.00f)
      case hydrogenPattern2(h) => colorBuffer.put(1.00f).put(1.00f).put(1.00f)
      case vChargePattern(v) => colorBuffer.put(1.00f).put(0.40f).put(1.00f)
      case others => {
        colorBuffer.put(0.3f).put(0.5f).put(0.5f)
        println("setColor:" + atomSymbol)
      }
    }
    // Rewinding makes the three values visible to glUniform3 and to compareTo in the bond code.
    colorBuffer.rewind
    colorBuffer
  }

  /**
   * Sets a fixed-function colour by residue name, ignoring case: LYS, ARG and HIS share one
   * colour, ASP and GLU another, SER and TYR another, CYS and MET another, and other names get
   * grey 0.4. An empty or null id leaves the current colour, because a typed pattern never matches
   * null.
   */
  def setColorAAWise(compID: String) {
    compID match {
      case compID: String if compID != "" => {
        compID.toUpperCase match {
          case "LYS" | "ARG" | "HIS" => GL11.glColor3f(0.3f, 0.3f, 0.8f)
          case "ASP" | "GLU" => GL11.glColor3f(0.8f, 0.3f, 0.3f)
          case "SER" | "TYR" => GL11.glColor3f(0.68f, 1.00f, 0.18f)
          case "CYS" | "MET" => GL11.glColor3f(0.70f, 0.70f, 0.20f)
          case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f)
        }
      }
      case _ => {}
    }
  }

  /**
   * Same scheme by chain id: A to F each have a colour, other ids get grey 0.4, and an empty or
   * null id leaves the colour unchanged.
   */
  def setColorAsymmetryWise(asymID: String) {
    asymID match {
      case asymID: String if asymID != "" => {
        asymID.toUpperCase match {
          case "A" => GL11.glColor3f(0.6f, 0.1f, 0.1f)
          case "B" => GL11.glColor3f(0.1f, 0.3f, 0.6f)
          case "C" => GL11.glColor3f(0.2f, 0.6f, 0.1f)
          case "D" => GL11.glColor3f(0.5f, 0.5f, 0.1f)
          case "E" => GL11.glColor3f(0.0f, 0.2f, 0.2f)
          case "F" => GL11.glColor3f(0.2f, 0.0f, 0.2f)
          case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f)
        }
      }
      case _ => {}
    }
  }

  /**
   * Registers mouse listeners on the given canvas; goToStereoMode calls it again for each new
   * canvas. A button 1 drag rotates the model, a button 2 drag shifts the view, and the wheel
   * moves the view along Z.
   */
  def initMouseEvent(canvas: GLCanvas) {
    //Unit function
    val mouseUpFunction = (e: MouseEvent) => {
      // A release resets the latest delta and ends the drag only for the button that started it.
      e.button match {
        case 1 => if (isHoldingLeftButton) {
          rotX = 0.0; rotY = 0.0; isHoldingLeftButton = false
        }
        case 2 => if (isHoldingWheel) {
          transX = 0.0; transY = 0.0; isHoldingWheel = false
        }
        case _ => {}
      }
    }
    // A press records the start point; lastEventTime is stamped only for button 1.
    val mouseDownFunction = (e: MouseEvent) => {
      e.button match {
        case 1 => if (!isHoldingLeftButton) {
          isHoldingLeftButton = true
          lastX = e.x; lastY = e.y
          lastEventTime = System.currentTimeMillis
        }
        case 2 => if (!isHoldingWheel) {
          lastX = e.x; lastY = e.y
          isHoldingWheel = true
        }
        case _ => {}
      }
    }
    val mouseFunctionTuple = (mouseUpFunction, mouseDownFunction)
    canvas.addMouseListener(mouseFunctionTuple)
    // Each wheel notch in the count moves the view by 0.1 units through scaleView; a count of 0
    // does nothing.
    val mouseWheelFunction = (e: MouseEvent) => {
      e.count match {
        case 0 => {}
        case others => scaleView((0.1 * e.count).toFloat)
      }
    }
    //Add wheel event for scaling view
    canvas.addMouseWheelListener(mouseWheelFunction)
    val mouseMoveFunction = (e: MouseEvent) => {
      if (isHoldingLeftButton) {
        mouseX = e.x; mouseY = e.y
        //Rotation around Y axis
        Math.abs(mouseX - lastX) match {
          case 0 => rotY = 0.0
          case others => {
            // With a 5-pixel move to the right, rotY is 0.25 and the model turns 0.25 radians
            // about Y; the position is then stored, so the next event uses only the new movement.
            rotY = (mouseX - lastX) / 20.0f
            rotateModel(rotY.toFloat, new Vector3f(0.0f, 1.0f, 0.0f))
          }
        }
        //Rotation around X axis
        Math.abs(mouseY - lastY) match {
          case 0 => rotX = 0.0
          case others => {
            rotX = (mouseY - lastY) / 20.0f
            rotateModel(rotX.toFloat, new Vector3f(1.0f, 0.0f, 0.0f))
          }
        }
        lastX = mouseX; lastY = mouseY
      } else if (isHoldingWheel) {
        mouseX = e.x; mouseY = e.y
        //Translation along X axis
        Math.abs(mouseX - lastX) match {
          case 0 => transX = 0.0
          case others => {
            // Middle drag: 10 pixels to the right shifts the view by +0.5 on X, and 10 pixels down
            // gives transY 0.5 and a shift of -0.5 on Y, because screen Y grows downward while
            // view Y grows upward.
            transX = (mouseX - lastX) / 20.0f
            val tVector = new Vector3f(transX.toFloat, 0.0f, 0.0f)
            translateEyePosition(tVector);
          }
        }
        //Translation along Y axis
        Math.abs(mouseY - lastY) match {
          case 0 => transY = 0.0
          case others => {
            transY = (mouseY - lastY) / 20.0f
            val tVector = new Vector3f(0.0f, -transY.toFloat, 0.0f)
            translateEyePosition(tVector);
          }
        }
        lastX = mouseX; lastY = mouseY
      }
    }
    canvas.addMouseMoveListener(mouseMoveFunction)
  }

  /**
   * Moves the view along Z by -zoomDeg: a wheel count of 3 shifts everything by -0.3 in view
   * space, away from a camera looking down -Z.
   */
  def scaleView(zoomDeg: Float) {
    val tVector = new Vector3f(0.0f, 0.0f, -zoomDeg)
    translateEyePosition(tVector);
  }

  /**
   * Takes the plain, unweighted mean of the first step's coordinates and subtracts it from every
   * step. For example, atoms at (0, 0, 0) and (2, 4, 6) give cog (1, 2, 3) and become (-1, -2, -3)
   * and (1, 2, 3). An empty trajectory makes head throw, and an empty first step divides 0 by 0,
   * giving NaN.
   */
  def calculateCenterOfGravity() {
    var sumOfWeight = 0.0
    trajectory.head.foreach {
      atom =>
        cog = new Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    }
    sumOfWeight = trajectory.head.size

    cog = new Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)

    // Every step is shifted by the same first-step centroid, so motion of the whole system between
    // steps stays visible.
    trajectory = trajectory.map { step =>
      step.map { p =>
        p._1 -> (p._2 - cog)
      }
    }
  }

  /**
   * Same mean as calculateCenterOfGravity for a single step, stored in cog without shifting
   * anything; appendTrajectory calls it only for the first step.
   */
  def calculateCenterOfGravityFor(trajOneStep: Map[Int, Crd]) {
    var sumOfWeight = 0.0
    trajOneStep.foreach {
      atom =>
        cog = new Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    }
    sumOfWeight = trajOneStep.size

    cog = new Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)
  }

  /**
   * Sets the canvas to the requested size, the shell 20 wider and 80 taller, the left panel 10
   * wider and 20 taller and the viewport to match the canvas, then rebuilds the projection. For
   * example, 960 × 720 gives a 980 × 800 shell, a 970 × 740 panel and aspect 960 / 720 = 1.333.
   */
  def resize(width: Float, height: Float) {

    val newShellWidth = width.toInt + 20
    val newShellHeight = height.toInt + 80
    gridDataForTopGroup.widthHint = newShellWidth
    gridDataForTopGroup.heightHint = newShellHeight
    topGroup.setSize(newShellWidth, newShellHeight)
    shell.setSize(newShellWidth, newShellHeight)

    gridDataForLeftPanel.widthHint = width.toInt + 10
    gridDataForLeftPanel.heightHint = height.toInt + 20
    leftPanelGroup.setSize(width.toInt + 10, height.toInt + 20)
    leftPanelGroup.getBounds

    gridDataForGLCanvas.widthHint = width.toInt
    gridDataForGLCanvas.heightHint = height.toInt
    canvas.setSize(width.toInt, height.toInt)

    glViewport(0, 0, width.toInt, height.toInt)

    //Switch Matrix Mode
    //Load Projection Matrix
    glMatrixMode(GL_PROJECTION)
    glLoadIdentity
    val aspect = width / height
    val fovy = 45.0f
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    gluPerspective(fovy, aspect, zNear, zFar)

    //Preserve the projection matrix
    val projBuffer = BufferUtils.createFloatBuffer(16)
    // As in initDisplay, GL's projection is copied into projectionMatrix for the shader, and the
    // GL stack is reset.
    glGetFloat(GL_PROJECTION_MATRIX, projBuffer)
    projBuffer.rewind
    projectionMatrix.load(projBuffer)

    glLoadIdentity
  }

  /**
   * Toggles between a mono and a stereo canvas when the renderer allows it. The current canvas is
   * disposed and a new one is created in its place with the same bounds and the stereo flag; then
   * its context, depth and multisample state, framebuffer, mouse listeners and projection are set
   * again. Without a matching renderer it only prints a message.
   */
  def goToStereoMode() {
    if (canUseStereo && !isStereo) {
      glData.stereo = true
      val bound = canvas.getBounds
      leftPanelGroup.getChildren.filter(_ == canvas).foreach(_.dispose)
      canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent
      canvas.update()
      GLContext.useContext(canvas)
      initDepth
      glViewport(0, 0, bound.width, bound.height)
      initMouseEvent(canvas)
      resize(bound.width, bound.height)
      isStereo = true
    } else if (canUseStereo && isStereo) {
      glData.stereo = false
      val bound = canvas.getBounds
      leftPanelGroup.getChildren.filter(_ == canvas).foreach(_.dispose)
      canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent
      canvas.update()
      GLContext.useContext(canvas)
      initDepth
      initMouseEvent(canvas)
      resize(bound.width, bound.height)
      isStereo = false
    } else {
      println("Can not use Stereo Mode!!")
    }
  }

  /**
   * Hands one frame to the encoder, then closes the recording once every step's bDrawn flag is
   * true and it has not been closed yet.
   */
  def encodeMovie(image: BufferedImage) {
    encoder.encodeImage(image)
    if (bDrawn.reduceLeft(_ && _) && !endEncoding) finishEncoding
  }

  /**
   * Stops the run, clears isEncoding and sets endEncoding; finish then completes the MP4 file. The
   * encoder exists once a valid range has started a recording.
   */
  def finishEncoding() {
    println("Finished encoding")
    if (runningTrajectory) runningTrajectory = false
    isEncoding = false
    endEncoding = true
    //JCodec
    encoder.finish()
    encodingButton.setText("Begin encoding")
  }

  /**
   * Captures the current step once: a step already flagged is skipped, though it may close the
   * recording if all steps are flagged. Otherwise it reads RGBA bytes at the canvas size, flips
   * them into a BufferedImage, encodes it and flags the step.
   */
  def readBuffer() {
    if (bDrawn(stepIndex)) {
      if (bDrawn.reduceLeft(_ && _) && !endEncoding) finishEncoding
      return
    }
    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height
    val bpp = 4 // Assuming a 32-bit display with a byte each for red, green, blue, and alpha.
    // Four bytes per pixel, so 720 × 540 needs 1,555,200 bytes per frame.
    val buffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(GL_COLOR_ATTACHMENT0_EXT)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    var i = 0
    var iNew = 0
    var r = 0
    var g = 0
    var b = 0
    //Copy the pixels upside down, since GL rows start at the bottom
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        // Byte offset of pixel (x, y) in GL's bottom-up rows: with width 480, pixel (2, 1) starts
        // at (2 + 480) × 4 = 1928.
        i = (x + (width * y)) * bpp
        iNew = x + (width * (height - y - 1))
        // & 0xFF turns Java's signed bytes into values from 0 to 255.
        r = buffer.get(i) & 0xFF
        g = buffer.get(i + 1) & 0xFF
        b = buffer.get(i + 2) & 0xFF
        // GL row y goes to image row height - y - 1, so row 0 of a 360-high frame lands in row
        // 359, because BufferedImage rows start at the top. Alpha is forced opaque.
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }

    encodeMovie(image)
    // The flag is set after encoding, so a step is recorded at most once per recording.
    bDrawn(stepIndex) = true
  }

  /**
   * Uploads all meshes into two buffers, positions and normals, and records their layout in one
   * VAO. The vertex order is sphere (578 vertices with the defaults), cylinder (102) and half
   * sphere (306), so the cylinder starts at 578 and the cap at 680; the render methods draw by
   * those offsets.
   */
  def constructVertexArrayObject(): Int = {
    //Initialize object positions and normals
    val verticesAndNormals = initSphere
    val verticesAndNormals2 = initCylinder
    val verticesAndNormals3 = initHalfSphere2

    val positionData: Array[Float] = verticesAndNormals(0) ++ verticesAndNormals2(0) ++ verticesAndNormals3(0)
    val normalData: Array[Float] = verticesAndNormals(1) ++ verticesAndNormals2(1) ++ verticesAndNormals3(1)
    val positionBuffer = BufferUtils.createFloatBuffer(positionData.length)
    positionBuffer.put(positionData)
    positionBuffer.rewind

    val normalBuffer = BufferUtils.createFloatBuffer(normalData.length)
    normalBuffer.put(normalData)
    normalBuffer.rewind

    // Create a new Vertex Buffer Object in memory and select it (bind)
    val positionBufferHandle = GL15.glGenBuffers
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, positionBufferHandle)
    // Put the position coordinates in the buffer
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, positionBuffer, GL15.GL_STATIC_DRAW)

    // Create a new VBO for the normals and select it (bind)
    val normalBufferHandle = GL15.glGenBuffers
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalBufferHandle)
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, normalBuffer, GL15.GL_STATIC_DRAW)

    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0)

    // Create a new Vertex Array Object in memory and select it (bind)
    val vaoHandle = GL30.glGenVertexArrays
    // Both attributes are three tightly packed floats per vertex (stride 0, offset 0). The VAO
    // records the buffer bound when each glVertexAttribPointer runs, so the array buffer can be
    // unbound afterwards.
    GL30.glBindVertexArray(vaoHandle)

    // Enable the vertex attribute arrays.
    // In this program the position is attribute index zero, and the normal is attribute index one.
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    // Choose the position buffer and describe it to the vertex attribute array
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, positionBufferHandle)
    // Vertex Position
    GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L)

    // Choose the buffer that contains the normals
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalBufferHandle)
    // Object Normal
    GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 0, 0L)

    // Good housekeeping - unbind the VBO.
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0)
    vaoHandle
  }

  //Method for generating trajectory
  def appendTrajectory(trajOneStep: Map[Int, Crd]) {

    //Calculate center of gravity
    //calculate at the initialization
    if (trajectory.length == 0) calculateCenterOfGravityFor(trajOneStep)
    // Only the first step sets cog; every later step is shifted by that same centroid. :+= builds
    // a new array each time, and updateTrajectoryInfo picks it up by its length.
    trajectory :+= trajOneStep.map { p => p._1 -> (p._2 - cog) }
  }

  //Methods for generating objects
  def initSphere(): Array[Array[Float]] = {
    // Unit sphere with Y as the pole axis. Band i pairs latitude phi, starting at +π/2 for i = 0
    // and dropping by π/divisionNumber per band, with the next latitude phi2, at each of
    // divisionNumber + 1 longitudes. With 16 divisions this gives 17 bands of 34 vertices, 578 in
    // all.
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val DIMENSION = 3

    val vertices = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)
    val normals = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)

    for (i <- 0 to divisionNumber) {
      val phi: Double = Pi * (0.5 - i.toDouble / divisionNumber)
      val phi2: Double = Pi * (0.5 - (i + 1).toDouble / divisionNumber)
      for (j <- 0 to divisionNumber) {
        // Each longitude writes two consecutive vertices, one on each latitude, so a band forms
        // one triangle strip. For example, i = 8 (phi 0) and j = 4 (theta a quarter turn) give the
        // vertex (1, 0, 0).
        val index: Int = (i * NUM_VERT_ONEBAND + 2 * j) * DIMENSION
        val index2: Int = index + DIMENSION
        val theta: Double = 2.0 * Pi * (j.toDouble / divisionNumber)
        vertices(index) = sin(theta) * cos(phi)
        // On a unit sphere the normal equals the position.
        normals(index) = vertices(index)
        vertices(index2) = sin(theta) * cos(phi2)
        normals(index2) = vertices(index2)
        vertices(index + 1) = sin(phi)
        normals(index + 1) = vertices(index + 1)
        vertices(index2 + 1) = sin(phi2)
        normals(index2 + 1) = vertices(index2 + 1)
        vertices(index + 2) = cos(theta) * cos(phi)
        normals(index + 2) = vertices(index + 2)
        vertices(index2 + 2) = cos(theta) * cos(phi2)
        normals(index2 + 2) = vertices(index2 + 2)
      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Cap with Z as the pole: 17 bands (divisionNumber + 1) around the axis, each with 18 vertices
   * ((divisionNumber / 2 + 1) × 2) running from the rim at z 0 to the top at z = radius, scaled by
   * cylinderWidth; 306 vertices in all.
   */
  def initHalfSphere(): Array[Array[Float]] = {
    val radius = cylinderWidth
    val radiusInv = (1.0 / radius)

    val NUM_VERT_ONEBAND = (divisionNumber / 2 + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val DIMENSION = 3

    val vertices = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)
    val normals = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)

    for (i <- 0 to divisionNumber) {
      val phi: Double = 2.0 * Pi * (i.toDouble / divisionNumber)
      val phi2: Double = 2.0 * Pi * ((i + 1).toDouble / divisionNumber)
      for (j <- 0 to divisionNumber / 2) {
        val index: Int = (i * NUM_VERT_ONEBAND + 2 * j) * DIMENSION
        val index2: Int = index + DIMENSION
        val theta: Double = Pi * (0.5 - j.toDouble / divisionNumber)
        vertices(index) = sin(theta) * cos(phi) * radius
        normals(index) = vertices(index)
        vertices(index2) = sin(theta) * cos(phi2) * radius
        normals(index2) = vertices(index2)

        vertices(index + 1) = sin(theta) * sin(phi) * radius
        normals(index + 1) = radiusInv * vertices(index + 1)
        vertices(index2 + 1) = sin(theta) * sin(phi2) * radius
        normals(index2 + 1) = radiusInv * vertices(index2 + 2)

        vertices(index + 2) = cos(theta) * radius
        normals(index + 2) = radiusInv * vertices(index + 2)
        vertices(index2 + 2) = cos(theta) * radius
        normals(index2 + 2) = radiusInv * vertices(index2 + 2)

      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * The cap placed in the VAO, with Z as the pole. Band i pairs tilt angles phi and phi2, which
   * step down by π/8 from π at i = 0, and each band sweeps divisionNumber + 1 directions theta. z
   * = sin(phi) × radius, so for phi between 0 and π the cap bulges toward +Z. With the defaults
   * this gives 9 bands of 34 vertices, 306 in all, with radius 0.2.
   */
  def initHalfSphere2(): Array[Array[Float]] = {
    val radius = cylinderWidth
    val radiusInv = (1.0 / radius)

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber / 2 + 1)
    val DIMENSION = 3

    val vertices = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)
    val normals = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)

    for (i <- 0 to divisionNumber / 2) {
      val phi: Double = 2.0 * Pi * (0.5 - i.toDouble / divisionNumber)
      val phi2: Double = 2.0 * Pi * (0.5 - (i + 1).toDouble / divisionNumber)
      for (j <- 0 to divisionNumber) {
        val index: Int = (i * NUM_VERT_ONEBAND + 2 * j) * DIMENSION
        val index2: Int = index + DIMENSION
        val theta: Double = 2.0 * Pi * (j.toDouble / divisionNumber)
        vertices(index) = cos(theta) * cos(phi) * radius
        normals(index) = vertices(index)
        vertices(index2) = cos(theta) * cos(phi2) * radius
        normals(index2) = vertices(index2)

        vertices(index + 1) = sin(theta) * cos(phi) * radius
        normals(index + 1) = vertices(index + 1)
        vertices(index2 + 1) = sin(theta) * cos(phi2) * radius
        normals(index2 + 1) = vertices(index2 + 1)

        vertices(index + 2) = sin(phi) * radius
        normals(index + 2) = vertices(index + 2)
        vertices(index2 + 2) = sin(phi2) * radius
        normals(index2 + 2) = vertices(index2 + 2)

      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Cylinder of radius cylinderWidth and unit length along the Z axis
   */
  def initCylinder(): Array[Array[Float]] = {

    // Vertices are stored slice by slice: slice i holds stacks + 1 pairs, one at angle theta and
    // one at theta2, at heights 0, 1/stacks, ..., 1. With slices 16 and stacks 2 that is 6
    // vertices per slice at z 0, 0.5 and 1, 102 in all, and each slice is one strip forming one
    // wall panel.
    val radius = cylinderWidth
    val sliceNumber: Int = (slices + 1) * 2
    val stackNumber: Int = stacks + 1
    val vertexNumber = sliceNumber * stackNumber
    val DIMENSION = 3

    val vertices = Array.fill[Double](vertexNumber * DIMENSION)(0.0)
    val normals = Array.fill[Double](vertexNumber * DIMENSION)(0.0)

    for (i <- 0 to slices) {
      val theta: Double = 2.0 * Pi * i / (slices)
      val theta2: Double = 2.0 * Pi * (i + 1) / (slices)
      val x: Double = cos(theta) * radius
      val y: Double = sin(theta) * radius
      val x2: Double = cos(theta2) * radius
      val y2: Double = sin(theta2) * radius
      for (j <- 0 to stacks) {
        // index counts floats. With the defaults, slice i and ring j start at vertex 6i + 2j; for
        // example, slice 2, ring 1 is at vertex 14.
        val index: Int = DIMENSION * ((i * stackNumber * 2) + j * 2)
        val index2: Int = index + DIMENSION
        val z: Double = j.toDouble / stacks
        vertices(index) = x
        normals(index) = x
        vertices(index2) = x2
        normals(index2) = x2
        vertices(index + 1) = y
        normals(index + 1) = y
        vertices(index2 + 1) = y2
        normals(index2 + 1) = y2
        vertices(index + 2) = z
        // Normals are radial with zero Z, since the wall runs parallel to the axis; no end caps
        // are built.
        normals(index + 2) = 0.0
        vertices(index2 + 2) = z
        normals(index2 + 2) = 0.0
      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * A sphere of radius cylinderWidth whose +Z half is pushed up by 2 × (0.5 - radius), which is
   * 0.6 for radius 0.2, so the shape spans z from -0.2 to 0.8, a total length of 1. The normals
   * are taken before the shift, so they stay sphere normals. It has the same vertex count as
   * initSphere.
   */
  def initSpheroCylinder(): Array[Array[Float]] = {

    val radius = cylinderWidth
    val cylynderHalfHeight = (0.5 - radius)
    val sliceNumber: Int = (slices + 1) 
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val NUM_VERT_CYLINDER = sliceNumber * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val DIMENSION = 3

    val vertices = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)
    val normals = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)

    for (i <- 0 to divisionNumber) {
      val phi: Double = Pi * (0.5 - i.toDouble / divisionNumber)
      val phi2: Double = Pi * (0.5 - (i + 1).toDouble / divisionNumber)
      for (j <- 0 to divisionNumber) {
        val index: Int = (i * NUM_VERT_ONEBAND + 2 * j) * DIMENSION
        val index2: Int = index + DIMENSION
        val theta: Double = 2.0 * Pi * (j.toDouble / divisionNumber)
        vertices(index) = sin(theta) * cos(phi) * radius
        normals(index) = vertices(index)
        vertices(index2) = sin(theta) * cos(phi2) * radius
        normals(index2) = vertices(index2)
        vertices(index + 1) = sin(phi) * radius
        normals(index + 1) = vertices(index + 1)
        vertices(index2 + 1) = sin(phi2) * radius
        normals(index2 + 1) = vertices(index2 + 1)
        vertices(index + 2) = cos(theta) * cos(phi) * radius
        normals(index + 2) = vertices(index + 2)
        // !(v <= 0) holds only for positive z, so vertices at exactly zero stay on the lower half.
        if (!(vertices(index + 2) <= 0)) vertices(index+2) += cylynderHalfHeight*2
        vertices(index2 + 2) = cos(theta) * cos(phi2) * radius
        normals(index2 + 2) = vertices(index2 + 2)
        if (!(vertices(index2 + 2) <= 0)) vertices(index2+2) += cylynderHalfHeight*2
      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Two vertices, (0, 0, -0.5) and (0, 0, 0.5), forming a unit segment on Z; the normals copy the
   * positions.
   */
  def initLine(): Array[Array[Float]] = {
    val DIMENSION = 3
    val vertices = Array.fill[Double](2 * DIMENSION)(0.0)
    val normals = Array.fill[Double](2 * DIMENSION)(0.0)
    val index: Int = 0
    val index2: Int = DIMENSION
    vertices(index) = 0.0
    normals(index) = vertices(index)
    vertices(index2) = vertices(index)
    normals(index2) = vertices(index)
    vertices(index + 1) = 0.0
    normals(index + 1) = vertices(index + 1)
    vertices(index2 + 1) = vertices(index + 1)
    normals(index2 + 1) = vertices(index + 1)
    vertices(index + 2) = -0.5
    normals(index + 2) = vertices(index + 2)
    vertices(index2 + 2) = 0.5
    normals(index2 + 2) = vertices(index2 + 2)
    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Draws the full sphere at the start of the VAO as divisionNumber + 1 triangle strips, one per
   * band: with the defaults, 17 draws of 34 vertices starting at 0, 34, ..., 544.
   */
  def renderSphere() {

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)

    var currentIndex: Int = 0
    for (i <- 0 until (NUM_VERT / NUM_VERT_ONEBAND)) {
      //glDrawArrays has first argument indicating its primitive type, gl enums are available.
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONEBAND)
      currentIndex += NUM_VERT_ONEBAND
    }
  }

  /**
   * Draws one strip of (slices + 1) × 2 = 34 vertices starting right after the sphere, at vertex
   * 578.
   */
  def renderCylinder() {

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)

    val NUM_VERT_ONELINE = (slices + 1) * 2
    val NUM_VERT_CYLINDER = NUM_VERT_SPHERE + NUM_VERT_ONELINE

    var currentIndex: Int = NUM_VERT_SPHERE

    GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONELINE)
  }

  /**
   * The cylinder starts right after the full sphere in the shared buffer built by
   * constructVertexArrayObject. With divisionNumber 16, slices 16 and stacks 2, the sphere takes
   * 34 * 17 = 578 vertices. initCylinder stores the cylinder slice by slice, so it is then drawn
   * as 17 strips of 6 vertices, one wall panel each, starting at index 578. These formulas must
   * change together with initSphere, initCylinder and the concatenation order.
   */
  def renderCylinder2() {

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)

    val NUM_VERT_ONELINE = (slices + 1) * 2
    val NUM_VERT_CYLINDER = (NUM_VERT_ONELINE) * (stacks + 1)
    val NUM_VERT_ONESLICE = (stacks + 1) * 2

    val NUM_VERT = NUM_VERT_SPHERE + NUM_VERT_CYLINDER 

    var currentIndex: Int = NUM_VERT_SPHERE
    for (i <- 0 until (NUM_VERT_CYLINDER / NUM_VERT_ONESLICE)) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONESLICE)
      currentIndex += NUM_VERT_ONESLICE
    }

  }

  /**
   * Draws from vertex 578 in strips of 34: (2 × 578 - 578) / 34 = 17 strips, reading 578 vertices
   * after the sphere.
   */
  def renderSpheroCylinder() {

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)

    val NUM_VERT = 2 * NUM_VERT_SPHERE

    var currentIndex: Int = NUM_VERT_SPHERE
    for (i <- 0 until ((NUM_VERT - NUM_VERT_SPHERE) / NUM_VERT_ONEBAND)) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONEBAND)
      currentIndex += NUM_VERT_ONEBAND
    }
  }

  /**
   * Draws two vertices as a line starting at 578 + (578 + 32) = 1188 with the defaults.
   */
  def renderLine() {
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val NUM_VERT_ONELINE = (slices) * 2
    val NUM_VERT_CYLINDER = NUM_VERT_SPHERE + NUM_VERT_ONELINE

    val currentIndex: Int = NUM_VERT_SPHERE + NUM_VERT_CYLINDER

    GL11.glDrawArrays(GL11.GL_LINES, currentIndex, 2)
  }

  /**
   * Draws from vertex 680, after the sphere and cylinder, in strips of (divisionNumber / 2 + 1) ×
   * 2 = 18 vertices: 306 / 18 = 17 strips.
   */
  def renderHalfSphere() {

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)

    val NUM_VERT_CYLINDER_ONELINE = (slices + 1) * 2
    val NUM_VERT_CYLINDER = NUM_VERT_CYLINDER_ONELINE * (stacks + 1)

    val NUM_VERT_ONELINE = (slices + 1) * 2

    val NUM_VERT_ONEBAND_HARFSPHERE = (divisionNumber / 2 + 1) * 2
    val NUM_VERT_HALFSPHERE = NUM_VERT_ONEBAND_HARFSPHERE * (divisionNumber + 1)

    val NUM_VERT = NUM_VERT_SPHERE + NUM_VERT_CYLINDER + NUM_VERT_HALFSPHERE

    var currentIndex: Int = NUM_VERT_SPHERE + NUM_VERT_CYLINDER 
    for (i <- 0 until (NUM_VERT_HALFSPHERE / NUM_VERT_ONEBAND_HARFSPHERE)) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONEBAND_HARFSPHERE)
      currentIndex += NUM_VERT_ONEBAND_HARFSPHERE
    }
  }

  /**
   * The half sphere follows the sphere and the cylinder. With the default counts it starts at 578
   * + 102 = 680 and is drawn as 9 strips of (16 + 1) * 2 = 34 vertices. divisionNumber,
   * slices and stacks must not change after the VAO is built, or these offsets no longer match the
   * uploaded data.
   */
  def renderHalfSphere2() {

    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT_SPHERE = NUM_VERT_ONEBAND * (divisionNumber + 1)

    val NUM_VERT_CYLINDER_ONELINE = (slices + 1) * 2
    val NUM_VERT_CYLINDER = NUM_VERT_CYLINDER_ONELINE * (stacks + 1)

    val NUM_VERT_ONEBAND_HARFSPHERE = (divisionNumber + 1) * 2
    val NUM_VERT_HALFSPHERE = NUM_VERT_ONEBAND_HARFSPHERE * (divisionNumber / 2 + 1)

    val NUM_VERT = NUM_VERT_SPHERE + NUM_VERT_CYLINDER + NUM_VERT_HALFSPHERE

    var currentIndex: Int = NUM_VERT_SPHERE + NUM_VERT_CYLINDER 
    for (i <- 0 until (NUM_VERT_HALFSPHERE / NUM_VERT_ONEBAND_HARFSPHERE)) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONEBAND_HARFSPHERE)
      currentIndex += NUM_VERT_ONEBAND_HARFSPHERE
    }
  }

}
