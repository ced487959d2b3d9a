/*
 * Shows an animated molecular trajectory in an SWT window with an LWJGL OpenGL canvas, plus a
 * separate options window for representation, eye offset, resolution, playback and movie encoding.
 * start centres every step on the first step's mean position, builds both windows and the GL state
 * in initDisplay, fills the lighting buffers, then runs the SWT event loop until the main shell
 * closes. A timer that re-arms about every 16 ms calls drawBuffer, which clears, lights, positions
 * the camera, applies the accumulated rotation, renders the current step and advances it while
 * playing. Mouse, wheel and key handlers only write shared fields (rotX, rotY, zScale, renderMode,
 * stereo state) that the next tick reads. While encoding, each new step is read back from GL and
 * appended to an MP4 until the chosen range ends.
 */
package raltanix.amber.analysis.visual

import raltanix.amber.analysis.types.crd.Crd

import org.eclipse.swt.SWT
import org.eclipse.swt.events.KeyEvent
import org.eclipse.swt.events.KeyListener
import org.eclipse.swt.events.MouseEvent
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.opengl.GLCanvas
import org.eclipse.swt.opengl.GLData
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Label
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.MessageBox
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Slider
import org.eclipse.swt.widgets.Text
import org.eclipse.swt.widgets.Event

import org.jcodec.api.awt.AWTSequenceEncoder8Bit
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.EXTFramebufferMultisample
import org.lwjgl.opengl.EXTFramebufferObject
import org.lwjgl.opengl.GLContext
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.util.glu.GLU
import org.lwjgl.util.glu.Sphere
import org.lwjgl.util.glu.Cylinder
import org.lwjgl.util.vector.Matrix4f
import org.lwjgl.util.vector.Vector3f

import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer
import java.nio.FloatBuffer

import javax.imageio.ImageIO
import raltanix.tinker.gui.storage.InfoContainer
import raltanix.tinker.visual.storage.AtomInfo

/**
 * _trajectory is indexed by step, and each map goes from atom index to coordinate. atomNames must
 * hold a name for every atom index that gets drawn, because it is read with apply. bonds are pairs
 * of atom indices that are looked up in each step's map. When _disp is null, initDisplay creates
 * its own Display and start disposes it; a Display that is passed in is left open. A null
 * _iContainer makes initChainID return "" and skips the viewer removal in start.
 */
class TrajectoryRenderer_MultiSampled2(_trajectory: Array[Map[Int, Crd]], _pName: String, atomNames: Map[Int, String] = Map.empty, bonds: Array[Tuple2[Int, Int]] = Array.empty[Tuple2[Int, Int]], _iContainer: InfoContainer = null, _disp : Display = null) extends Runnable with ImplicitFunction {

  // <editor-fold defaultstate="collapsed" desc="Type definitions">
  type Trajectory = Array[Map[Int, Crd]]
  // </editor-fold>
  val pName = _pName

  /**
   * Replaced in calculateCenterOfGravity by a copy in which every coordinate is shifted by cog, so
   * rotations pivot on the first step's centre.
   */
  var trajectory: Trajectory = _trajectory
  var imageBufferArray: Array[BufferedImage] = Array.fill[BufferedImage](trajectory.size) { null }
  val iContainer: InfoContainer = _iContainer
  /**
   * Starts at the origin because calculateCenterOfGravity adds each atom onto it before dividing.
   */
  var cog: Crd = new Crd(0, 0, 0)
  private var mapSpecular: FloatBuffer = null
  private var lightPosition: FloatBuffer = null
  private var whiteLight: FloatBuffer = null
  private var diffuseLight: FloatBuffer = null
  private var lModelAmbient: FloatBuffer = null
  /**
   * Camera distance. drawBuffer translates by -zScale every frame and the wheel changes it through
   * scaleView. The light position copies it only once, when initLightArray runs.
   */
  private var zScale: Float = 15.0f
  /**
   * One capture flag per step. readBuffer sets a flag once that step's frame is encoded, and the
   * encoding button resets all of them when a new movie starts. When every flag is true, encoding
   * is finished.
   */
  private var bDrawn = Array.fill[Boolean](trajectory.size) { false }

  // <editor-fold defaultstate="collapsed" desc="Variable declaration for rendering mode">
  private var renderMode = 0
  /**
   * Indexed by renderMode and used in the movie file name; for example, mode 1 writes
   * test_Stereo_Right.mp4.
   */
  private var renderModeNames = Array("Mono", "Stereo_Right", "Stereo_Left")
  private var representationMode = 0
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Variable declaration for movie encoding">
  private var enc: AWTSequenceEncoder8Bit = null
  /**
   * True while drawBuffer captures frames. The encoding button toggles it, and finishEncoding
   * clears it.
   */
  private var isEncoding = false
  /**
   * Set by finishEncoding and not cleared anywhere in this class, so the completion checks in
   * encodeMovie, readBuffer and start can each trigger finishEncoding only while it is still
   * false.
   */
  private var endEncoding = false
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Variable declaration for mouse control">
  private var mouseX = 0
  private var mouseY = 0
  private var lastX = 0
  private var lastY = 0

  /**
   * Set on left-button press and cleared on release, so the move handler rotates only during a
   * drag.
   */
  private var isHoldingLeftButton = false
  private var lastEventTime: Long = 0

  /**
   * Per-event drag deltas in pixels, which rotateAtom2 uses directly as degrees. They keep their
   * last value until the next move or the release, so holding the button still keeps the model
   * turning by that amount every frame.
   */
  private var rotX: Double = 0.0
  private var rotY: Double = 0.0
  // </editor-fold>  

  var angleX: Double = 0.0;
  var angleY: Double = 0.0;
  var coordinate: Vector3f = new Vector3f()
  var rotationMatrix = new Matrix4f()
  /**
   * Accumulated model rotation in column-major order. A new Matrix4f is the identity, so the first
   * frame starts unrotated. The rewind puts the position back to 0 so that glMultMatrix reads all
   * 16 values.
   */
  var rotationBuffer: FloatBuffer = BufferUtils.createFloatBuffer(16)
  rotationMatrix.store(rotationBuffer)
  rotationBuffer.rewind
  var sphere: Sphere = new Sphere
  sphere.setDrawStyle(GLU.GLU_FILL);
  sphere.setNormals(GLU.GLU_SMOOTH);
  var cylinder: Cylinder = new Cylinder
  sphere.setDrawStyle(GLU.GLU_FILL);
  sphere.setNormals(GLU.GLU_SMOOTH);
  /**
   * Radius of the stick cylinders and of the small joint spheres drawn in drawStick.
   */
  var cylinderWidth: Float = 0.2f

  // <editor-fold defaultstate="collapsed" desc="Variable declaration for representation mode">
  private var currentMode: Byte = 1
  private val mode_test: Byte = 0
  private val mode_spacefill_atom: Byte = 1
  private val mode_spacefill_amino: Byte = 2
  private val mode_spacefill_asym: Byte = 3
  private val mode_line_atom: Byte = 4
  private val mode_line_amino: Byte = 5
  private val mode_line_asym: Byte = 6
  // </editor-fold>

  // <editor-fold defaultstate="collapsed" desc="Variable declaration for display">
  private var slices = 16;
  private var stacks = 16;
  var text: Text = null
  /**
   * Full distance between the two eyes. Each eye is shifted by half of it, so 0.1 gives offsets of
   * +0.05 and -0.05.
   */
  var eyeSeparation = 0.1;
  /**
   * Matched anywhere in the GL renderer string; a match is the only way canUseStereo becomes true.
   */
  val stereoRendererPattern = "Quadro".r

  var rendererName = ""
  var canUseStereo = false;
  var isStereo = false
  var shell: Shell = null
  
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null
  var childShell: Shell = null
  var eyeSeparationText: Text = null
  var slider: Slider = null
  var modeCombo: Combo = null
  var representationCombo: Combo = null
  var resolutionCombo: Combo = null
  var beginIndexText: Text = null
  var endIndexText: Text = null

  val gridDataForTopGroup = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  val gridDataForLeftPanel = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  val gridDataForRightPanel = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  val gridDataForGLCanvas = new GridData()
  val gridDataForSlider = new GridData()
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

  var runningTrajectory = false
  // </editor-fold>

  private var stepIndex: Int = 0
  /**
   * Encoding range. beginIndex is zero-based and inclusive; endIndex is compared with stepIndex <
   * endIndex, so it acts as an exclusive zero-based end. From 1 To 100 gives beginIndex 0 and
   * endIndex 100, so steps 0 to 99 are captured.
   */
  private var beginIndex: Int = 0
  private var endIndex: Int = 0
  /**
   * Fixed at construction. Every clamp in the step text, slider and encoding range uses it.
   */
  private val maxStep = trajectory.size

  private var lastAtom: AtomInfo = null
  /**
   * GL object names for a texture, a framebuffer and that framebuffer's colour renderbuffer.
   * initDepth fills them again on each call.
   */
  private var vboID: Int = 0
  private var fboID: Int = 0
  private var drbID: Int = 0

  /**
   * Sets the depth test (clear to 1.0, LEQUAL) and multisampling, then builds a framebuffer whose
   * colour attachment 0 is a 4-sample RGBA8 renderbuffer sized to the canvas's current bounds. It
   * ends by binding framebuffer 0 again, so ordinary drawing still goes to the window. resize and
   * goToStereoMode call it again so the storage matches the new canvas size; each call generates
   * new names.
   */
  def initDepth(): Unit = {
    GL11.glClearDepth(1.0f)
    GL11.glEnable(GL13.GL_MULTISAMPLE)
    GL11.glEnable(GL11.GL_DEPTH_TEST)
    GL11.glDepthFunc(GL11.GL_LEQUAL);
    var bound = canvas.getBounds()
    var width = bound.width;
    var height = bound.height;

    vboID = GL11.glGenTextures()
    fboID = EXTFramebufferObject.glGenFramebuffersEXT()
    drbID = EXTFramebufferObject.glGenRenderbuffersEXT()

    EXTFramebufferObject.glBindRenderbufferEXT(
      EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID);
    // The storage size is read from the canvas bounds at call time, so a canvas of 720 by 540 gets
    // a 720 by 540 buffer with 4 samples.
    EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT(
      EXTFramebufferObject.GL_RENDERBUFFER_EXT, 4, GL11.GL_RGBA8,
      width, height);
    EXTFramebufferObject.glBindFramebufferEXT(
      EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fboID);
    EXTFramebufferObject.glFramebufferRenderbufferEXT(
      EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT,
      EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID);
    EXTFramebufferObject.glBindFramebufferEXT(
      EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
  }

  /**
   * Returns an empty string when no container was given, and the chain ID unchanged otherwise.
   */
  def initChainID(chainID: String): String = {
    if (iContainer == null) {
      return ""
    } else {
      return chainID
    }
  }

  /**
   * Installs a Display-wide KeyDown filter, so these keys work whichever of the two shells has
   * focus. SWT reports character keys by their character value: 49 is '1' and 105 is 'i'. Each key
   * is ignored while Ctrl is held.
   */
  def initShortCut(shell: Shell): Unit = {
    val shortCutFilter = new Listener() {
      override def handleEvent(e: Event) = {
        e.keyCode match{
          case 49 => {
            if ((e.stateMask & SWT.CTRL) == 0) {
              currentMode = mode_spacefill_atom
            }
          }
          case 105 => {
            if ((e.stateMask & SWT.CTRL) == 0) {
              goToStereoMode
            }
          }
          case _ => {}
        }

      }
    }
    // Removed with the shell, as a Display handed in by the caller outlives it.
    val shortCutDisplay = shell.getDisplay
    shortCutDisplay.addFilter(SWT.KeyDown, shortCutFilter)
    shell.addListener(SWT.Dispose, new Listener() {
      override def handleEvent(e: Event) = shortCutDisplay.removeFilter(SWT.KeyDown, shortCutFilter)
    })
  }
  // <editor-fold defaultstate="collapsed" desc="Start display">
  def start(): Unit = {
    calculateCenterOfGravity
    initDisplay()
    initLightArray
    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    if (iContainer != null) {
      iContainer.removeModelViwer
    }
    // Ends a movie that was cut off by closing the window, so the encoder's file is closed.
    if (isEncoding && !endEncoding) {
      finishEncoding
    }
    println("Disposed GL Display!!")
    childShell.dispose()
    shell.dispose()
    if(_disp == null){
      display.dispose()
    }
  }
  // </editor-fold>

  def drawBuffer(): Unit = {
    if (canUseStereo && isStereo) {
      GL11.glDrawBuffer(GL11.GL_BACK_LEFT);
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      GL11.glLoadIdentity();
      initLight
      // The translation comes after glLoadIdentity and before rotateAtom2, so the eye offset and
      // distance apply in view space while the rotation turns the model about its centred origin.
      GL11.glTranslated(eyeSeparation * 0.5, 0.0, -zScale);
      rotateAtom2

      render(stepIndex)
      GL11.glFlush();

      GL11.glDrawBuffer(GL11.GL_BACK_RIGHT);
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      GL11.glLoadIdentity();
      initLight
      GL11.glTranslated(-eyeSeparation * 0.5, 0.0, -zScale);
      rotateAtom2
      render(stepIndex)
      GL11.glFlush();
    } else {
      GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      GL11.glLoadIdentity();
      initLight

      // Camera adjustment here
      GL11.glTranslatef(0.0f, 0.0f, -zScale);
      // Mono mode with renderMode 1 or 2 reproduces a single eye's view, so that separate right
      // and left movies can be encoded, one run each, on hardware without stereo.
      renderMode match {
        case 1 => GL11.glTranslated(eyeSeparation * 0.5, 0.0, 0.0)
        case 2 => GL11.glTranslated(-eyeSeparation * 0.5, 0.0, 0.0)
        case _ => {}
      }
      rotateAtom2
      render(stepIndex)
      GL11.glFlush();

      // While the current step is below endIndex, the frame is read back. Reaching endIndex
      // finishes the movie. finishEncoding also stops playback, so the stepping block below no
      // longer advances.
      if (isEncoding) {
        if (stepIndex < endIndex) {
          readBuffer(GL11.GL_BACK)
        } else {
          finishEncoding

          var messageBox = new MessageBox(shell, SWT.NULL)
          messageBox.setMessage("Finished encoding!!")
          messageBox.open()
        }
      }
    }

    // <editor-fold defaultstate="collapsed" desc="Stepping trajectory">
    if (runningTrajectory) {
      if (stepIndex < maxStep - 1) {
        stepIndex += 1
      } else {
        stepIndex = 0
        // When the range ends at the last step, stepIndex never reaches endIndex in the capture
        // check above, so the wrap is what ends the movie.
        if (isEncoding && endIndex == maxStep) {
          finishEncoding

          var messageBox = new MessageBox(shell, SWT.NULL)
          messageBox.setMessage("Finished encoding!!")
          messageBox.open()
        }
      }
      // Keeps the widgets 1-based. The text's modify listener ignores this update because playback
      // is running.
      text.setText( (stepIndex + 1).toString)
      slider.setSelection(stepIndex + 1)
    }
    // </editor-fold>
  }

  // <editor-fold defaultstate="collapsed" desc="Initiate display">
  def initDisplay(): Unit = {
    if(display == null){
      display = new Display
    }
    
    shell = new Shell(display)
    shell.setLayout(new FillLayout())
    shell.setText(_pName)
    shell.setSize(1280, 960)

    childShell = new Shell(display)
    childShell.setLayout(new FillLayout())
    childShell.setText("Options")
    childShell.setSize(480, 600)
    // Closing the options window is vetoed, as the timer writes to its widgets. start disposes it
    // after the main shell closes.
    childShell.addListener(SWT.Close, new Listener() { def handleEvent(e: Event) { e.doit = false } })

    comp = new Composite(shell, SWT.NONE)
    comp.setLayout(new FillLayout())
    glData = new GLData()
    // Stereo starts off. goToStereoMode flips this flag and builds a new canvas, because a canvas
    // takes its GLData only when it is created.
    glData.doubleBuffer = true
    glData.stereo = false
    glData.accumAlphaSize = 1
    glData.alphaSize = 1
    glData.stencilSize = 0

    val topGroupLayout = new GridLayout()
    topGroupLayout.makeColumnsEqualWidth = false
    topGroupLayout.numColumns = 2
    topGroupLayout.marginRight = 0
    topGroupLayout.marginHeight = 0
    gridDataForGLCanvas.widthHint = 720
    gridDataForGLCanvas.heightHint = 540
    gridDataForGLCanvas.verticalSpan = 1

    gridDataForTopGroup.widthHint = 1280
    gridDataForTopGroup.heightHint = 960
    topGroup = new Group(comp, SWT.LEFT | SWT.BORDER)
    topGroup.setLayout(topGroupLayout)
    topGroup.setLayoutData(gridDataForTopGroup)

    val leftPanelLayout = new GridLayout()
    leftPanelLayout.numColumns = 1
    leftPanelLayout.makeColumnsEqualWidth = false
    leftPanelLayout.marginRight = 0
    leftPanelLayout.marginHeight = 0
    gridDataForLeftPanel.widthHint = 720
    gridDataForLeftPanel.heightHint = 540
    leftPanelGroup = new Group(topGroup, SWT.NONE)
    leftPanelGroup.setLayout(leftPanelLayout)
    leftPanelGroup.setLayoutData(gridDataForLeftPanel)

    canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData)
    canvas.setLayoutData(gridDataForGLCanvas)
    canvas.setSize(720, 540)
    canvas.setCurrent()

    GLContext.useContext(canvas)
    
    val rightPanelLayout = new GridLayout()
    rightPanelLayout.numColumns = 1
    rightPanelLayout.marginRight = 0
    rightPanelLayout.marginHeight = 0
    rightPanelGroup = new Group(childShell, SWT.MULTI | SWT.BORDER)
    rightPanelGroup.setLayout(rightPanelLayout)
    rightPanelGroup.setText("Options")
    gridDataForRightPanel.widthHint = 480
    gridDataForRightPanel.heightHint = 540
    rightPanelGroup.setLayoutData(gridDataForRightPanel)

    //Controller group
    //Rendering mode
    val modeLayout = new GridLayout()
    modeLayout.numColumns = 2
    modeLayout.marginRight = 0
    modeLayout.marginHeight = 0
    modeGroup = new Group(rightPanelGroup, SWT.MULTI)
    modeGroup.setLayout(modeLayout)
    modeGroup.setText("Rendering mode")

    val representationLabel = new Label(modeGroup, SWT.HORIZONTAL)
    representationLabel.setText("Representation:")
    representationCombo = new Combo(modeGroup, SWT.DROP_DOWN)
    representationCombo.add("vdW", 0)
    representationCombo.add("wire", 1)
    representationCombo.add("stick", 2)
    representationCombo.select(0)
    // The selection index feeds render directly: 0 draws spheres, 1 draws wire bonds and 2 draws
    // sticks.
    representationCombo.addSelectionListener( (e: SelectionEvent) => {
      e.widget match {
        case _: Combo => representationMode = e.widget.asInstanceOf[Combo].getSelectionIndex
        case _ => {}
      }
    })

    var modeLabel = new Label(modeGroup, SWT.HORIZONTAL)
    modeLabel.setText("Mode:")
    modeCombo = new Combo(modeGroup, SWT.DROP_DOWN)
    modeCombo.add("Mono", 0)
    modeCombo.add("Stereo right", 1)
    modeCombo.add("Stereo left", 2)
    modeCombo.select(0)
    // The index matches both renderModeNames and the eye-offset match in drawBuffer.
    modeCombo.addSelectionListener((e: SelectionEvent) => {
      e.widget match {
        case _: Combo => {
          renderMode = e.widget.asInstanceOf[Combo].getSelectionIndex
        }
        case _ => {}
      }
    })

    val eyeSepLabel = new Label(modeGroup, SWT.HORIZONTAL)
    eyeSepLabel.setText("Eye separation:")
    eyeSeparationText = new Text(modeGroup, SWT.NULL)
    eyeSeparationText.setText(eyeSeparation.toString)
    eyeSeparationText.addKeyListener(new KeyListener() {
      override def keyPressed(e: KeyEvent) = {
      }

      override def keyReleased(e: KeyEvent) = {
        e.keyCode match {
          case 13 => {
            // Enter (key code 13) commits the value; empty or non-numeric text keeps the old one.
            eyeSeparation = try { eyeSeparationText.getText().toDouble } catch { case _: NumberFormatException => eyeSeparation }
          }
          case _ => {}
        }
      }
    })

    //Resolution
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

    val resolutionLabel = new Label(resolutionGroup, SWT.HORIZONTAL)
    resolutionLabel.setText("Resolution:")
    resolutionCombo = new Combo(resolutionGroup, SWT.DROP_DOWN)
    resolutionCombo.add("480x360", 0)
    resolutionCombo.add("720x540", 1)
    resolutionCombo.add("960x720", 2)
    resolutionCombo.add("1024x768", 3)
    resolutionCombo.add("1280x960", 4)
    resolutionCombo.add("1280x720 (16:9)", 5)
    resolutionCombo.add("1600x900 (16:9)", 6)
    resolutionCombo.add("1600x1200", 7)
    resolutionCombo.add("1920x1080 (16:9)", 8)
    // Parses the chosen label into width and height. "1280x720 (16:9)" loses "(16:9)", then splits
    // into "1280" and "720 ". toFloat trims the trailing space, so resize receives 1280 and 720.
    resolutionCombo.addSelectionListener((e: SelectionEvent) => {
      e.widget match {
        case _: Combo => {
          var rawString = e.widget.asInstanceOf[Combo].getText()
          rawString = rawString.replace("(16:9)", "")
          val resolutionArray = rawString.split("x").map(x => x.toFloat)
          resize(resolutionArray(0), resolutionArray(1))
        }
        case _ => {}
      }
    })

    // select sends no selection event in SWT, so the canvas keeps its initial 720 by 540 until the
    // user picks a size.
    resolutionCombo.select(0)
    
    //Trajectory group
    gridDataForStep.widthHint = 480
    gridDataForStep.heightHint = 180
    gridDataForStep.verticalSpan = 1

    var stepLayout = new GridLayout()
    stepLayout.numColumns = 1
    stepLayout.marginRight = 0
    stepLayout.marginHeight = 0

    stepGroup = new Group(rightPanelGroup, SWT.MULTI)
    stepGroup.setLayout(stepLayout)
    stepGroup.setLayoutData(gridDataForStep)
    stepGroup.setText("Trajectory")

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
    text = new Text(stepTextGroup, SWT.NULL)
    text.setLayoutData(gridDataForStepText)
    text.setText( (stepIndex + 1).toString)
    text.addModifyListener(new ModifyListener() {
      override def modifyText(e: ModifyEvent): Unit = {
        // Only edits made while stopped move the step; setText during playback or encoding is
        // ignored. The text is 1-based and clamped: with 100 steps "0" gives step 0 and "999"
        // gives step 99. Empty or non-numeric text is ignored.
        if (!runningTrajectory && !isEncoding) {
          var value = try { text.getText().toInt - 1 } catch { case _: NumberFormatException => return }
          var newValue: Int = Math.min(maxStep - 1, Math.max(0, value))

          stepIndex = Math.max(0, newValue)
        }
      }
    })

    val sliderGroupLayout = new GridLayout()
    sliderGroupLayout.numColumns = 3
    sliderGroupLayout.marginRight = 0
    sliderGroupLayout.marginHeight = 0
    sliderGroup = new Group(stepGroup, SWT.MULTI)
    sliderGroup.setLayout(sliderGroupLayout)

    var firstStepLabel = new Label(sliderGroup, SWT.HORIZONTAL)
    firstStepLabel.setText("1")

    gridDataForSlider.widthHint = 320
    gridDataForSlider.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    // SWT's highest selectable value is the maximum minus the thumb, which defaults to 10. With
    // 100 steps, the maximum is 110 and the selection runs from 1 to 100.
    slider = new Slider(sliderGroup, SWT.HORIZONTAL)
    slider.setMinimum(1)
    slider.setMaximum(maxStep + 10)
    slider.setIncrement(1)
    slider.setLayoutData(gridDataForSlider)
    // The slider only writes the text. The text's modify listener turns that into stepIndex, so
    // dragging moves the view only while playback and encoding are stopped.
    slider.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) = {
        text.setText(slider.getSelection().toString)
      }
    })

    var finalStepLabel = new Label(sliderGroup, SWT.HORIZONTAL)
    finalStepLabel.setText(trajectory.size.toString)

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
    // Toggles playback. drawBuffer reads runningTrajectory on its next tick, and the label shows
    // the action the next click will take.
    button.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) = {
        if (runningTrajectory) {
          button.setText("Run trajectory")
        } else {
          button.setText("Stop running trajectory")
        }
        runningTrajectory = !runningTrajectory
      }
    })

    //Encoding group
    gridDataForEncoding_Range.widthHint = 480
    gridDataForEncoding_Range.heightHint = 50
    gridDataForEncoding_RangeText.widthHint = 160
    gridDataForEncoding_RangeText.heightHint = 30

    gridDataForEncoding.widthHint = 480
    gridDataForEncoding.heightHint = 200

    val encodingLayout = new GridLayout()
    encodingLayout.numColumns = 1
    encodingLayout.marginRight = 0
    encodingLayout.marginHeight = 0
    encodingGroup = new Group(rightPanelGroup, SWT.MULTI)
    encodingGroup.setLayout(encodingLayout)
    encodingGroup.setLayoutData(gridDataForEncoding)
    encodingGroup.setText("Encoding option")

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
    beginIndexText = new Text(encodingOptionGroup, SWT.NULL)
    beginIndexText.setLayoutData(gridDataForEncoding_RangeText)
    beginIndexText.setText("1") //Default value      

    val endIndexLabel = new Label(encodingOptionGroup, SWT.HORIZONTAL)
    endIndexLabel.setText("To:")
    endIndexText = new Text(encodingOptionGroup, SWT.NULL)
    endIndexText.setLayoutData(gridDataForEncoding_RangeText)
    endIndexText.setText(maxStep.toString)

    val encodingButton = new Button(encodingGroup, SWT.HORIZONTAL)
    encodingButton.setText("Begin encoding")
    // Both branches rely on the final toggle. Stopping goes finishEncoding (false), then the inner
    // toggle (true), then the final toggle (false). An invalid range goes inner toggle (true),
    // then final toggle (false). A valid range ends with only the final toggle, which turns
    // encoding on.
    encodingButton.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) = {
        if (isEncoding) {
          encodingButton.setText("Begin encoding")
          finishEncoding
          // finishEncoding turns isEncoding off; the toggle below must leave it off.
          isEncoding = (!isEncoding)
        } else {
          // Converts the 1-based From value to a zero-based index and clamps it to the available
          // steps; "0" becomes 0 and is shown as "1".
          beginIndex = beginIndexText.getText().toInt - 1
          beginIndex = Math.min(beginIndex, maxStep - 1)
          beginIndex = Math.max(beginIndex, 0)
          beginIndexText.setText((beginIndex + 1).toString)

          // The To value stays 1-based and is clamped to the range 1 to maxStep; with 100 steps,
          // "500" becomes 100.
          endIndex = endIndexText.getText().toInt
          endIndex = Math.min(endIndex, maxStep)
          endIndex = Math.max(endIndex, 1)
          endIndexText.setText(endIndex.toString)
          if (beginIndex < endIndex) {
            // A valid range restarts playback at its first step, clears every capture flag and
            // opens a 30 fps MP4 in the working directory.
            stepIndex = beginIndex
            runningTrajectory = true
            bDrawn = Array.fill[Boolean](maxStep) { false }
            val movieFile = new File("test_" + renderModeNames(renderMode) + ".mp4")
            enc = AWTSequenceEncoder8Bit.createSequenceEncoder8Bit(movieFile, 30)
            encodingButton.setText("Begin encoding")
          } else {
            var messageBox = new MessageBox(shell, SWT.NULL)
            var strBuffer = new StringBuffer()
            strBuffer.append("[Invalid range!!]").append("From ").append((beginIndex + 1).toString).append(" to ").append(endIndex.toString).append(".")
            messageBox.setMessage(strBuffer.toString())
            messageBox.open()
            isEncoding = (!isEncoding)
          }
        }
        isEncoding = (!isEncoding)
      }
    })

    initShortCut(shell)
    initMouseEvent(canvas)
    rendererName = GL11.glGetString(GL11.GL_RENDERER);

    // Quad-buffered stereo is offered only when the renderer string contains the pattern.
    // Otherwise goToStereoMode just prints a notice.
    var option = stereoRendererPattern.findFirstIn(rendererName)
    canUseStereo = (option != None)

    println(rendererName)

    GL11.glMatrixMode(GL11.GL_PROJECTION);

    var fovy: Float = 45
    var bound = canvas.getBounds()
    var aspect: Float = bound.width.toFloat / bound.height
    var zNear: Float = 0.1f
    var zFar: Float = 100.0f

    // Uses a 45 degree field of view, the canvas aspect ratio, and clipping planes at 0.1 and 100.
    // The starting zScale of 15 places the centred model well inside that range.
    GLU.gluPerspective(fovy, aspect, zNear, zFar);
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);
    initDepth

    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);

    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    GL11.glLoadIdentity();

    shell.open()
    childShell.open()

    // 1000 / 60 is 16 in integer arithmetic, so about 60 ticks per second. The runnable re-arms
    // itself only while the canvas exists, and it reads the canvas field on every tick, so it
    // follows a canvas replaced by goToStereoMode. While encoding, buffers are not swapped.
    display.timerExec(1000 / 60, new Runnable() {
      def run() = {
        if (!canvas.isDisposed()) {
          drawBuffer
          canvas.update()
          if (!isEncoding)
            canvas.swapBuffers()
          display.timerExec(1000 / 60, this)
        }
      }
    })
  }

  // </editor-fold>

  def createLoopFunction(): Any => Unit = {
    val updateFunction1 = (no: Any) => {
      if (!canvas.isDisposed) {
        drawBuffer
        canvas.update()
        canvas.swapBuffers

        println("Update!!")
      }
    }: Unit

    val updateFunction2 = (no: Any) => {
      if (!canvas.isDisposed) {
        display.timerExec(32, updateFunction1)
      }
    }: Unit

    val updateFunction3 = updateFunction1 andThen (updateFunction2)

    val updateFunction4 = (no: Any) => {
      if (!canvas.isDisposed) {
        updateFunction3.apply("Any")
        display.timerExec(32, updateFunction3)
      }
    }: Unit
    
    val updateFunction = (no: Any) => {
      if (!canvas.isDisposed) {
        display.timerExec(32, updateFunction4)
      }
    }: Unit
    
    return updateFunction
  }

  /**
   * Creates direct buffers for lighting and flips each one so that GL reads four values from
   * position 0. lightPosition has a non-zero w, which makes a positional light. With zScale 15 it
   * is (0, 0, -7.5, 15), the same point as (0, 0, -0.5, 1).
   */
  def initLightArray(): Unit = {
    mapSpecular = BufferUtils.createFloatBuffer(4)
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f).flip

    lightPosition = BufferUtils.createFloatBuffer(4)
    lightPosition.put(0.0f).put(0.0f).put(-zScale / 2).put(zScale).flip

    whiteLight = BufferUtils.createFloatBuffer(4)
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f).flip

    diffuseLight = BufferUtils.createFloatBuffer(4)
    diffuseLight.put(1.0f).put(1.0f).put(1.0f).put(0.0f).flip

    lModelAmbient = BufferUtils.createFloatBuffer(4)
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f).put(1.0f).flip
  }

  /**
   * Runs every frame straight after glLoadIdentity, so the light position is taken in eye space
   * and stays fixed relative to the camera while the model rotates. Colour material lets the
   * glColor3f calls in setColor drive the ambient and diffuse colours. It also switches culling
   * and lighting back on after wire mode turns them off.
   */
  private def initLight(): Unit = {
    GL11.glShadeModel(GL11.GL_SMOOTH);

    GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, mapSpecular);
    GL11.glMaterialf(GL11.GL_FRONT, GL11.GL_SHININESS, 10.0f);

    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition);
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_SPECULAR, whiteLight);
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuseLight);
    GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, lModelAmbient);

    GL11.glEnable(GL11.GL_LIGHTING);
    GL11.glEnable(GL11.GL_LIGHT0);

    GL11.glEnable(GL11.GL_COLOR_MATERIAL);
    GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE);

    GL11.glEnable(GL11.GL_CULL_FACE);

    GL11.glCullFace(GL11.GL_BACK);
    GL11.glEnable(GL11.GL_NORMALIZE);
    GL11.glEnable(GL11.GL_AUTO_NORMAL);
    GL11.glEnable(GL11.GL_POLYGON_SMOOTH);
    GL11.glEnable(GL11.GL_LINE_SMOOTH)
  }

  /**
   * Draws one atom as a sphere at its coordinate, coloured and sized by its name. Names that
   * getRadius does not recognise get radius 0 and draw nothing visible. A missing index in
   * atomNames throws.
   */
  private[this] val drawAtom: (Crd, Int) => Unit = (crd, index) => {
    GL11.glPushMatrix();
    GL11.glTranslated(crd.x, crd.y, crd.z);
    setColor(atomNames(index))
    sphere.draw(getRadius(atomNames(index)), 32, 32)
    GL11.glPopMatrix();
  }

  /**
   * Draws a bond as two line segments meeting at the midpoint. Each half takes the colour of its
   * own atom, so a C-O bond is dark grey on the carbon side and red on the oxygen side.
   */
  private[this] val drawWire: (Tuple2[Crd, Crd], Tuple2[Int, Int]) => Unit = (crds, indices) => {
    val crd1 = crds._1
    val crd2 = crds._2
    val midPoint = crd2.getMidPointWith(crd1)
    val index1 = indices._1
    val index2 = indices._2

    GL11.glBegin(GL11.GL_LINE_STRIP);
    GL11.glPushMatrix();
    setColor(atomNames(index1))
    GL11.glVertex3d(crd1.x, crd1.y, crd1.z)
    GL11.glVertex3d(midPoint.x, midPoint.y, midPoint.z)
    setColor(atomNames(index2))
    GL11.glVertex3d(midPoint.x, midPoint.y, midPoint.z)
    GL11.glVertex3d(crd2.x, crd2.y, crd2.z)
    GL11.glPopMatrix();
    GL11.glEnd();
  }

  /**
   * A GLU cylinder runs along +z from the origin. It is turned onto the bond direction by the
   * angle between z and that direction, about their cross product. Each half bond is a cylinder of
   * half the bond length, starting at crd1 or at the midpoint, coloured after its nearer atom,
   * with a small sphere rounding each end. For a bond from (0,0,0) to (0,0,2), the angle is 0 and
   * the two cylinders of length 1 start at z 0 and z 1.
   */
  private[this] val drawStick: (Tuple2[Crd, Crd], Tuple2[Int, Int]) => Unit = (crds, indices) => {
    val crd1 = crds._1
    val crd2 = crds._2
    var normalVector = (crd2 - crd1).getNormal()
    var zAxis = new Crd(0, 0, 1)
    var theta = zAxis.getAngleWith(normalVector)
    var thetaInDegree = Math.toDegrees(theta)
    var crossProduct = zAxis.getCrossProductWith(normalVector)
    val midPoint = crd2.getMidPointWith(crd1)
    var height = crd2.distFrom(crd1) * 0.5
    val index1 = indices._1
    val index2 = indices._2

    //CHAIN 1
    GL11.glPushMatrix();
    setColor(atomNames(index1))
    GL11.glTranslated(crd1.x, crd1.y, crd1.z)
    GL11.glRotated(thetaInDegree, crossProduct.x, crossProduct.y, crossProduct.z)
    cylinder.draw(cylinderWidth, cylinderWidth, height.toFloat, slices, stacks)
    GL11.glPopMatrix();
    GL11.glPushMatrix();
    setColor(atomNames(index1))
    GL11.glTranslated(crd1.x, crd1.y, crd1.z)
    sphere.draw(cylinderWidth, slices, stacks)
    GL11.glPopMatrix();

    //CHAIN 2
    GL11.glPushMatrix();
    setColor(atomNames(index2))
    GL11.glTranslated(midPoint.x, midPoint.y, midPoint.z)
    GL11.glRotated(thetaInDegree, crossProduct.x, crossProduct.y, crossProduct.z)
    
    cylinder.draw(cylinderWidth, cylinderWidth, height.toFloat, slices, stacks)
    GL11.glPopMatrix();
    GL11.glPushMatrix();
    setColor(atomNames(index2))
    GL11.glTranslated(crd2.x, crd2.y, crd2.z)
    sphere.draw(cylinderWidth, slices, stacks)
    GL11.glPopMatrix();
  }

  /**
   * Dispatches on representationMode; any other value draws nothing for the frame.
   */
  private def render(stepIndex: Int): Unit = {
    representationMode match {
      case 0 => drawAtomSphere(stepIndex)
      case 1 => drawAtomWire(stepIndex)
      case 2 => drawAtomStick(stepIndex)
      case _ => {}
    }
  }

  /**
   * Draws every atom present in the given step's map.
   */
  private def drawAtomSphere(index: Int): Unit = {
    trajectory(index).foreach( x => drawAtom(x._2, x._1))
  }

  private def drawAtomLine(index: Int): Unit = {
    lastAtom = null
    
    GL11.glLineWidth(5.0f);
    GL11.glBegin(GL11.GL_LINE_SMOOTH);

    GL11.glEnd();
    GL11.glEndList();
  }

  /**
   * Line colours only show when lighting is off, so wire mode turns lighting and culling off for
   * this frame; initLight turns them on again at the start of the next frame. Each bond looks up
   * both atoms in the step's map, which throws if either is missing.
   */
  private def drawAtomWire(index: Int): Unit = {
    GL11.glDisable(GL11.GL_CULL_FACE)
    GL11.glDisable(GL11.GL_LIGHTING)
    GL11.glDisable(GL11.GL_LIGHT0)
    
    GL11.glLineWidth(5.0f);
    
    val traj = trajectory(index)
    
    bonds.map(bond => {
      (traj(bond._1), traj(bond._2)) -> (bond._1, bond._2)
    }).foreach(x => drawWire(x._1, x._2))
    
  }

  /**
   * Draws every bond of the step as sticks, keeping lighting on. As in wire mode, both bond atoms
   * must be present in the step.
   */
  private def drawAtomStick(index: Int): Unit = {
    val traj = trajectory(index)
    
    bonds.map(bond => {
      (traj(bond._1), traj(bond._2)) -> (bond._1, bond._2)
    }).foreach(x => drawStick(x._1, x._2))
    
  }

  /**
   * Gives a radius by atom name; the first pattern that matches wins. "CA" and "HB" match carbon
   * and hydrogen. "OXT" fails the first oxygen pattern, because T is not a digit, and matches the
   * second. The plain strings are exact and case-sensitive. Names such as "C1", "NZ" or "NA" match
   * nothing and get 0.
   */
  private def getRadius(atomSymbol: String): Float = {
    val carbonPattern = "(^C[A-Z]{0,1}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}$)".r
    val vChargePattern = "(^EP[12]$)".r

    atomSymbol match {
      case carbonPattern(_*) => 1.7f / 1.0f //Carbon
      case hydrogenPattern(_*) => 1.0f / 1.0f //Hydrogen
      case vChargePattern(_*) => 1.0f / 1.0f //Virtual charges
      case oxygenPattern(_*) => 1.52f / 1.0f //Oxygen
      case oxygenPattern2(_*) => 1.52f / 1.0f //Oxygen of terminal
      case "N" => 1.55f / 1.0f //Nitrogen
      case "MG" => 1.73f / 1.0f //Magnesium
      case "P" => 1.8f / 1.0f //Phosphorus
      case "S" => 1.8f / 1.0f //Sulfur
      case "Na" => 2.27f / 1.0f //Sodium
      case _ => 0.0f
    }
  }

  /**
   * Sets the GL colour by atom name; the first matching case wins. Nitrogen's second letter
   * excludes A, so "NA" matches none of the patterns. Sodium is only the exact string "Na". "SD"
   * matches the sulfide pattern. Unmatched names get a grey-teal colour and are printed on every
   * draw.
   */
  private def setColor(atomSymbol: String) {
    val carbonPattern = "(^C[A-Z]{0,1}[1-9]{0,2}$)".r
    val nitrogenPattern = "(^N[B-Z]{0,1}[1-9]{0,2}$)".r
    val sulfidePattern = "(^S[A-Z]{0,1}[1-9]{0,2}$)".r
    val hydrogenPattern = "(^H[A-Z]{0,1}[1-9]{0,2}$)".r
    val oxygenPattern = "(^O[A-Z]{0,1}[1-9]{0,1}$)".r
    val oxygenPattern2 = "(^OXT$)".r
    val vChargePattern = "(^EP[12]$)".r

    atomSymbol match {
      case carbonPattern(_*) => GL11.glColor3f(0.2f, 0.2f, 0.2f);
      case oxygenPattern(_*) => GL11.glColor3f(0.8f, 0.0f, 0.0f);
      case oxygenPattern2(_*) => GL11.glColor3f(0.8f, 0.0f, 0.0f);
      case nitrogenPattern(_*) => GL11.glColor3f(0.1f, 0.1f, 0.8f);
      case "MG" => GL11.glColor3f(0.0f, 0.39f, 0.0f); //Magnesium dark green
      case "P" => GL11.glColor3f(0.8f, 0.41f, 0.12f); //Phosphorus Cholate
      case sulfidePattern(_*) => GL11.glColor3f(1.0f, 1.0f, 0.0f); //Sulfide yellow
      case "Na" => GL11.glColor3f(0.0f, 0.0f, 0.5f); //Sodium navy
      case hydrogenPattern(_*) => GL11.glColor3f(1.0f, 1.0f, 1.0f);
      case vChargePattern(_*) => GL11.glColor3f(1.0f, 0.4f, 1.0f); //Virtual charge magenta       
      case _ => {
        GL11.glColor3f(0.3f, 0.5f, 0.5f);
        println("setColor:" + atomSymbol)
      }
    }

  }

  /**
   * Colours by residue name, ignoring case. A null or empty ID leaves the current colour
   * unchanged, and residues not listed get grey.
   */
  private def setColorAAWise(compID: String) {
    if (compID != null && compID != "") {
      compID.toUpperCase() match {
        case "LYS" | "ARG" | "HIS" => GL11.glColor3f(0.3f, 0.3f, 0.8f); //Positive amino acids --> Blue       
        case "ASP" | "GLU" => GL11.glColor3f(0.8f, 0.3f, 0.3f); //Negative amino acids --> Red
        case "SER" | "TYR" => GL11.glColor3f(0.68f, 1.0f, 0.18f); //Polar amino acids --> Green
        case "CYS" | "MET" => GL11.glColor3f(0.7f, 0.7f, 0.2f); //Sulfide amino aicds (cystein and methionine) --> yellow-ish          
        case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f); //Hydrophobic amino acids --> Gray
      }
    }
  }

  /**
   * Colours chains A to F, ignoring case, and gives every other chain grey. A null or empty ID
   * leaves the current colour unchanged.
   */
  private def setColorAsymmetryWise(asymID: String) {
    if (asymID != null && asymID != "") {
      asymID.toUpperCase() match {
        case "A" => GL11.glColor3f(0.6f, 0.1f, 0.1f);
        case "B" => GL11.glColor3f(0.1f, 0.3f, 0.6f);
        case "C" => GL11.glColor3f(0.2f, 0.6f, 0.1f);
        case "D" => GL11.glColor3f(0.5f, 0.5f, 0.1f);
        case "E" => GL11.glColor3f(0.0f, 0.2f, 0.2f);
        case "F" => GL11.glColor3f(0.2f, 0.0f, 0.2f);
        case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f); //Gray
      }
    }
  }

  /**
   * Wires left-button drag rotation and wheel zoom onto the given canvas. goToStereoMode calls it
   * again for each new canvas, because the listeners go away with the disposed one.
   */
  private def initMouseEvent(canvas: GLCanvas): Unit = {
    // Releasing the left button zeroes both deltas, which stops the per-frame turning in
    // rotateAtom2.
    val mouseUpFunction = (e: MouseEvent) => {
      e.button match {
        case 1 => {
          if (isHoldingLeftButton) {
            rotX = 0
            rotY = 0

            isHoldingLeftButton = false
          }
        }
        case _ => {}
      }
    }: Unit

    // Records where the drag starts, so the first move measures its delta from the press point.
    val mouseDownFunction = (e: MouseEvent) => {
      e.button match {
        case 1 => {
          if (!isHoldingLeftButton) {
            isHoldingLeftButton = true
            lastX = e.x; lastY = e.y
            lastEventTime = System.currentTimeMillis()
          }
        }
        case _ => {}
      }
    }: Unit

    val mouseFunctionTuple = new Tuple2(mouseUpFunction, mouseDownFunction)
    canvas.addMouseListener(mouseFunctionTuple)

    // Each wheel unit moves the camera 0.5 closer: a count of 3 takes zScale from 15 to 13.5. A
    // count of 0 is ignored.
    val mouseWheelFunction = (e: MouseEvent) => {
      e.count match {
        case 0 => {}
        case _ => {
          scaleView((0.5 * e.count).toFloat)
        }
      }
    }: Unit
    canvas.addMouseWheelListener(mouseWheelFunction)

    // Stores the movement since the last event; moving 5 pixels right gives rotY 5, which turns
    // the model 5 degrees about the screen y axis on the next frame. Updating lastX and lastY
    // makes each event's delta relative to the previous event.
    val mouseMoveFunction = (e: MouseEvent) => {
      if (isHoldingLeftButton) {
        mouseX = e.x
        mouseY = e.y

        Math.abs(mouseX - lastX) match {
          case 0 => rotY = 0
          case _ => rotY = (mouseX - lastX)
        }

        Math.abs(mouseY - lastY) match {
          case 0 => rotX = 0
          case _ => rotX = (mouseY - lastY)
        }

        lastX = mouseX
        lastY = mouseY
      }
    }: Unit
    canvas.addMouseMoveListener(mouseMoveFunction)
  }
  
  /**
   * Subtracts the amount from the camera distance, with no limits applied.
   */
  private def scaleView(zoomDeg: Float): Unit = {
    zScale = (zScale - (zoomDeg))
  }
  
  private def rotateAtom(): Unit = {
    if (Math.abs(rotX) > 0) {
      if (Math.abs(angleX + Math.PI * rotX / 180) == 360) {
        angleX += -angleX;
      } else {
        angleX += Math.PI * rotX / 180;
      }
    }

    if (Math.abs(rotY) > 0) {
      if (Math.abs(angleY + Math.PI * rotY / 180) == 360) {
        angleY += -angleY;
      } else {
        angleY += Math.PI * rotY / 180;
      }
    }

    if (rotX > 0) {
      GL11.glRotated(angleX, rotX, 0, 0);
    } else {
      GL11.glRotated(angleX, 1, 0, 0);
    }

    if (rotY > 0) {
      GL11.glRotated(angleY, 0, rotY, 0);
    } else {
      GL11.glRotated(angleY, 0, 1, 0);
    }
  }

  /**
   * Composes the new drag rotation with the stored orientation on an identity matrix, reads the
   * product back into rotationBuffer, then restores the camera transform and multiplies the stored
   * orientation onto it. The new rotation is applied on the left, so drags always turn the model
   * about screen axes whatever its current orientation. The rewinds are needed because glGetFloat
   * and glMultMatrix read from the buffer's current position.
   */
  private def rotateAtom2(): Unit = {
    GL11.glPushMatrix();
    GL11.glLoadIdentity();
    GL11.glRotated(rotX, 1.0, 0.0, 0.0);
    GL11.glRotated(rotY, 0.0, 1.0, 0.0);
    GL11.glMultMatrix(rotationBuffer)
    rotationBuffer.rewind()
    GL11.glGetFloat(GL11.GL_MODELVIEW_MATRIX, rotationBuffer);
    rotationBuffer.rewind()
    GL11.glPopMatrix();
    GL11.glMultMatrix(rotationBuffer)
  }

  private def getNormalVector(originalVec: Vector3f): Vector3f = {
    val result = new Vector3f(1.0f, 0.0f, 0.0f)
    val newMat = new Matrix4f()

    newMat.m03 = originalVec.x
    newMat.m13 = originalVec.y
    newMat.m23 = originalVec.z

    Matrix4f.rotate(Math.toRadians(angleX).toFloat, result, newMat, newMat)
    result.set(0.0f, 1.0f, 0.0f)
    Matrix4f.rotate(Math.toRadians(angleY).toFloat, result, newMat, newMat)

    result.set(newMat.m03, newMat.m13, newMat.m23)
    return result
  }
  
  /**
   * Takes the unweighted mean of the first step's coordinates and subtracts it from every step.
   * For atoms at (0,0,0) and (2,4,6), cog is (1,2,3) and they move to (-1,-2,-3) and (1,2,3). An
   * empty first step makes 0/0, so every coordinate becomes NaN. An empty trajectory makes head
   * throw.
   */
  private def calculateCenterOfGravity(): Unit = {
    var sumOfWeight = 0.0
    trajectory.head.foreach(atom => {
      cog = new Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    })
    
    sumOfWeight = trajectory.head.size
    cog = new Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)
    
    trajectory = trajectory.map{ step => step.map(p => p._1 -> (p._2 - cog))}
  }

  def updateChainFilter(newFilter: String): Unit = {

  }

  def handleDisplayResize(): Unit = {

  }

  /**
   * Sizes the shell 20 pixels wider and 80 taller than the canvas, and the left panel 10 wider and
   * 20 taller. It then resets the viewport and projection for the new aspect ratio and rebuilds
   * the multisample storage. For example, 1280 by 720 gives a shell of 1300 by 800 and an aspect
   * of about 1.78.
   */
  def resize(width: Float, height: Float): Unit = {
    //Resize widgets**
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

    GL11.glViewport(0, 0, width.toInt, height.toInt)

    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity

    var aspect = (width) / (height)
    var zNear: Float = 0.1f
    var zFar: Float = 100.0f
    var fovy: Float = 45

    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f);
    GLU.gluPerspective(fovy, aspect, zNear, zFar);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glLoadIdentity

    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    GL11.glTranslatef(0.0f, 0.0f, -zScale);

    initDepth
  }

  /**
   * Switches between mono and stereo by disposing the canvas and creating a new one at the same
   * bounds with the new GLData stereo flag. The new context is made current before initDepth and
   * resize issue GL calls. The accumulated rotation lives in a client-side buffer, so the
   * orientation carries over to the new context.
   */
  def goToStereoMode(): Unit = {
    if (canUseStereo && !isStereo) {
      glData.stereo = true
      var bound = canvas.getBounds

      leftPanelGroup.getChildren().filter(_ == canvas).foreach(p => p.dispose())

      canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)

      initDepth

      GL11.glViewport(0, 0, bound.width, bound.height)

      initMouseEvent(canvas)
      resize(bound.width, bound.height)

      isStereo = true
    } else if (canUseStereo && isStereo) {
      glData.stereo = false
      var bound = canvas.getBounds

      leftPanelGroup.getChildren().filter(_ == canvas).foreach(p => p.dispose())

      canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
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
   * Appends one frame to the open movie. If every step has already been captured and the movie is
   * still open, the movie is closed.
   */
  def encodeMovie(image: BufferedImage): Unit = {
    enc.encodeImage(image)
    if (bDrawn.reduceLeft((x, y) => (x && y)) && !endEncoding) {
      finishEncoding      
    }
  }

  /**
   * Stops playback, clears isEncoding, latches endEncoding and closes the encoder. Closing the
   * encoder finalises the MP4 file.
   */
  def finishEncoding(): Unit = {
    println("Finished encoding")
    if (runningTrajectory)
      runningTrajectory = false
    isEncoding = false
    endEncoding = true
    enc.finish
  }

  /**
   * Captures the current step only once per movie, so a wrap-around does not add duplicate frames.
   * It reads width × height × 4 RGBA bytes; 720 by 540 needs 1,555,200 bytes. GL rows start at the
   * bottom, so GL row y goes to image row height - 1 - y: with a height of 540, row 0 becomes row
   * 539. Alpha is dropped and every pixel is written fully opaque.
   */
  def readBuffer(bufferNumber: Int): Unit = {
    if (!bDrawn(stepIndex)) {
      var buffer: ByteBuffer = null
      var width = 0;
      var height = 0;
      var bpp = 4;

      var bound = canvas.getBounds()
      width = bound.width
      height = bound.height
      buffer = BufferUtils.createByteBuffer(width * height * bpp);
      GL11.glReadBuffer(EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT);
      GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
      val file = new File("test_" + stepIndex + ".png")
      val format = "PNG"
      val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

      var r = 0; var g = 0; var b = 0;
      var iNew = 0;
      var maxIndex = width * height

      for (y <- 0 until height) {
        for (x <- 0 until width) {
          var i = (x + (width * y)) * bpp;
          iNew = x + (width * (height - y - 1))
          r = buffer.get(i) & 0xFF;
          g = buffer.get(i + 1) & 0xFF;
          b = buffer.get(i + 2) & 0xFF;

          image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b);
        }
      }      

      encodeMovie(image)
      // Steps 0 to 9 are also saved as test_<step>.png in the working directory, alongside the
      // movie.
      if(stepIndex < 10)
      ImageIO.write(image, format, file);
      bDrawn(stepIndex) = true;
    } else {
      if (bDrawn.reduceLeft((x, y) => (x && y)) && !endEncoding) {
        finishEncoding
      }
    }
  }
  
  /**
   * Runs start on whichever thread calls it. The event loop blocks that thread until the main
   * shell closes.
   */
  override def run(): Unit = start
}
