/*
 * Shows a trajectory of atoms, one map from atom index to coordinate per step, on an SWT OpenGL
 * canvas driven through LWJGL, and can encode a range of steps to MP4 or save a frame as PNG.
 * initDisplay builds a main shell and an options shell, makes the canvas current and sets the
 * projection. It then uploads one vertex array holding a sphere, a cylinder and a half sphere, and
 * arms a 16 ms timer that calls updateTrajectoryInfo and drawBuffer. Each frame passes through
 * drawBuffer, render and render_Mono to a draw method that combines the shared projectionMatrix,
 * viewMatrix and modelMatrix for each atom or bond. Mouse and combo handlers change those matrices
 * between frames.
 */
package raltanix.amber.analysis.visual

import java.awt.image.BufferedImage
import java.io.File
import java.nio.FloatBuffer

import scala.collection.immutable.Map

import org.eclipse.swt.SWT
import org.eclipse.swt.events.KeyEvent
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.MouseEvent
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.opengl.GLCanvas
import org.eclipse.swt.opengl.GLData
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Combo
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.FileDialog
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
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GL15
import org.lwjgl.opengl.GL20
import org.lwjgl.opengl.GL30
import org.lwjgl.opengl.GLContext
import org.lwjgl.util.glu.GLU
import org.lwjgl.util.vector.Matrix4f
import org.lwjgl.util.vector.Vector3f

import javax.imageio.ImageIO
import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.gui.storage.InfoContainer
import raltanix.tinker.visual.storage.AtomInfo

/**
 * _trajectory holds one map per step from atom index to coordinate. Every index drawn needs an
 * entry in atomNames, and every bond end needs an entry in each step map, because both are read
 * with Map apply, which throws NoSuchElementException on a missing key. When _disp is null,
 * initDisplay creates a Display that start disposes at the end; a given Display is reused and left
 * alive.
 */
class TrajectoryRenderer_MultiSampled4(_trajectory: Array[Map[Int, Crd]], _pName: String, atomNumber: Int, atomNames: Map[Int, String] = Map(), bonds: Array[Tuple2[Int, Int]] = Array(), _iContainer: InfoContainer = null, _disp: Display = null) extends Runnable with ImplicitFunction {

  type Trajectory = Array[Map[Int, Crd]]

  val pName = _pName
  /**
   * Replaced as a whole by appendTrajectory and calculateCenterOfGravity. On its next tick the
   * timer's updateTrajectoryInfo notices a changed length and updates maxStep, the slider and the
   * labels.
   */
  var trajectory: Trajectory = _trajectory
  var imageBufferArray = Array.fill[BufferedImage](trajectory.length)(null)
  val iContainer = _iContainer
  /**
   * Centre subtracted from coordinates. calculateCenterOfGravity and calculateCenterOfGravityFor
   * add each atom onto the current value before dividing, so cog must still be the origin when
   * either of them runs.
   */
  var cog = Crd(0, 0, 0)
  var mapSpecular: FloatBuffer = null
  var lightPosition: FloatBuffer = null
  var whiteLight: FloatBuffer = null
  var diffuseLight: FloatBuffer = null
  var lModelAmbient: FloatBuffer = null
  var zScale = 30.0f
  /**
   * One flag per step, set by readBuffer once that step's frame has gone to the encoder. A step
   * already flagged is not encoded again, and the encoding button resets the array to maxStep
   * false values before each run.
   */
  var bDrawn = Array.fill[Boolean](trajectory.length)(false)
  var renderMode = 0 // 0:Mono, 1: Stereo_right, 2: Stereo_left, 3: wall-eye, 4: cross-eye
  var renderModeNames = Array("Mono", "Stereo_Right", "Stereo_Left", "Wall_Eye", "Cross_Eye")
  var representationMode = 2 // 0:CPK, 1: Ball & Stick, 2: Stick
  /**
   * Parsed by the resolution combo. The aspect suffix is removed and the rest is split on x, so
   * 1280x720 (16:9) becomes 1280 and 720, since Float parsing trims the trailing space, and those
   * two values are passed to resize.
   */
  val resolutionSettings = Array("480x360", "720x540", "960x720", "1024x768", "1280x960", "1280x720 (16:9)", "1280x640 (2:1)", "1600x1200", "1600x900 (16:9)", "1600x800 (2:1)", "1920x1080 (16:9)", "3200x2400", "4000x3000")
  val aspectString = "4x3" // 4x3, 16:9, 2:1
  /**
   * Created for each run by the encoding button at 30 frames a second and finalised by
   * finishEncoding.
   */
  var encoder: AWTSequenceEncoder8Bit = null
  /**
   * isEncoding is true while frames are being captured. endEncoding is set by finishEncoding and
   * checked before the all-steps-captured test finishes a run. start finishes a run that is still
   * open when the window closes, so the file is written out.
   */
  var isEncoding: Boolean = false
  var endEncoding: Boolean = false
  /**
   * callGlFrustum builds its near-plane bounds from these values: half the canvas size in pixels
   * times 0.5 * zNear / focal, which is 0.00025 here. fovy is read only by the gluPerspective
   * fallback in projectWith, for a renderMode outside 0 to 4.
   */
  val zNear = 0.1f
  val zFar = 300.0f
  val fovy = 45.0f
  val focal = 200.0
  var mouseX = 0
  var mouseY = 0
  /**
   * Pointer position at the previous mouse event. The move handler turns the difference to the
   * current position into a rotation or a pan, then stores the current position here.
   */
  var lastX = 0
  var lastY = 0
  var isHoldingLeftButton = false
  var isHoldingWheel = false
  var lastEventTime = 0L
  /**
   * Per-event rotation deltas in radians and pan deltas in view units. The mouse-up handler zeroes
   * them when the button that set them is released.
   */
  var rotX = 0.0
  var rotY = 0.0
  var transX = 0.0
  var transY = 0.0
  /**
   * resetProjection reloads projectionMatrix from OpenGL's projection stack. translateEyePosition
   * moves viewMatrix for eye offsets, panning and zoom, and rotateModel turns modelMatrix. The
   * draw methods build projection * view * model * object transform for each atom or bond.
   */
  var projectionMatrix = new Matrix4f
  var viewMatrix = new Matrix4f
  var modelMatrix = new Matrix4f
  /**
   * Uniform locations in the shader program, queried by initUniformLocation. A name the program
   * lacks gives -1, and OpenGL ignores uniform calls at location -1.
   */
  var uLoc_vmMatrix = 0
  var uLoc_pvmMatrix = 0
  var uLoc_lColor = 0
  var uLoc_lDirection = 0
  var uLoc_ambColor = 0
  var uLoc_albDifAmb = 0
  var uLoc_albSpec = 0
  /**
   * Sent as the lDirection uniform. Each buffer here is rewound after filling, because put
   * advances the position and glUniform reads from the current position.
   */
  var lightPositionBuffer = BufferUtils.createFloatBuffer(3)
  lightPositionBuffer.put(1.0f).put(1.0f).put(1.0f)
  lightPositionBuffer.rewind();

  var lightColorBuffer = BufferUtils.createFloatBuffer(3)
  lightColorBuffer.put(1.0f).put(1.0f).put(1.0f)
  lightColorBuffer.rewind();

  var ambBuffer = BufferUtils.createFloatBuffer(3)
  ambBuffer.put(0.8f).put(0.8f).put(0.8f)
  ambBuffer.rewind();

  /**
   * Two values sent to albSpec with glUniform2.
   */
  var specBuffer = BufferUtils.createFloatBuffer(2)
  specBuffer.put(0.6f).put(20.0f)
  specBuffer.rewind();

  /**
   * Radius of the cylinder and half-sphere meshes. The bond transforms scale only along z, so this
   * stays the drawn bond radius, and the caps in stick mode are not scaled at all.
   */
  var cylinderWidth = 0.2
  /**
   * divisionNumber sets the sphere and half-sphere tessellation; slices and stacks set the
   * cylinder's. The render methods recompute their offsets into the vertex array from these same
   * fields, so the fields must not change after constructVertexArrayObject has uploaded the
   * meshes.
   */
  var divisionNumber = 16
  var slices = divisionNumber
  var stacks = 2
  val shader = new ShaderProgram()
  /**
   * If ST_HOME is unset, getenv returns null and string concatenation makes both shader paths
   * begin with the text null.
   */
  val stHome: String = System.getenv("ST_HOME")
  val vertexShaderPath = stHome + "/conf/shader/gouraud.vertex"
  val fragmentShaderPath = stHome + "/conf/shader/gouraud.fragment"
  var vaoHandle = 0
  /**
   * Distance between the two eye positions in view units. It is updated from its text field on
   * Enter and read by the mode combo, the side-by-side renderers and callGlFrustum.
   */
  var eyeSeparation = 0.1
  /**
   * initDisplay sets canUseStereo when this pattern is found in the GL_RENDERER string. isStereo
   * flips each time goToStereoMode rebuilds the canvas, and drawBuffer draws only when stereo is
   * unavailable or off.
   */
  val stereoRendererPattern = "Quadro".r
  var rendererName = ""
  var canUseStereo = false
  var isStereo = false
  /**
   * Set only at the very end of start, after the shells and any owned Display have been disposed.
   */
  var disposed = false

  var shell: Shell = null
  /**
   * Starts as the constructor's Display, which may be null until initDisplay creates one.
   */
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null
  /**
   * Separate options window that holds rightPanelGroup. Its close listener vetoes closes by the
   * user, so only start disposes it.
   */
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
  var screenshotButton: Button = null

  // GridData
  val gridDataForTopGroup = new GridData(GridData.HORIZONTAL_ALIGN_BEGINNING)
  /**
   * The top group, left panel and canvas GridData are kept as fields because resize rewrites their
   * width and height hints after creation.
   */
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
  val gridDataForScreenshot = new GridData()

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
  var screenshotGroup: Group = null

  /**
   * While runningTrajectory is true, drawBuffer advances stepIndex once per frame. stepIndex is
   * zero-based, while the text field and the slider show stepIndex + 1.
   */
  var runningTrajectory = false
  var stepIndex = 0
  /**
   * Encoding range. beginIndex is the zero-based first step, and endIndex is the one-based To
   * value, which drawBuffer compares with the zero-based stepIndex, so From 1 To 10 captures steps
   * 0 to 9.
   */
  var beginIndex = 0
  var endIndex = 0
  /**
   * Trajectory length as last seen by updateTrajectoryInfo. Playback wraps to step 0 after step
   * maxStep - 1.
   */
  var maxStep = trajectory.length

  var lastAtom: AtomInfo = null
  /**
   * vboID receives a texture name from glGenTextures, fboID a framebuffer and drbID a
   * renderbuffer. initFBO fills all three on each call.
   */
  var vboID, fboID, drbID = 0

  /**
   * Frustum shift sign that projectWith uses for modes 3 and 4. The side-by-side renderers set it
   * to +1 or -1 just before each eye's resetProjection.
   */
  var stereoEyeFlag: Double = 0.0

  val MOVIE_EXTENSIONS = Array("*.mp4")
  val IMAGE_EXTENSIONS = Array("*.png")
  /**
   * Filter of the latest save dialog, reused when checkExistenceOf reopens the dialog after the
   * user declines to overwrite.
   */
  private var lastFileExtensions = MOVIE_EXTENSIONS

  /**
   * Sets the depth clear value, multisampling and a depth test with LEQUAL, so equal depths still
   * pass, then creates a new framebuffer through initFBO. It needs a current context; it runs from
   * initDisplay and again after goToStereoMode recreates the canvas, generating fresh GL names
   * each time.
   */
  def initDepth() {
    GL11.glClearDepth(1.0)
    GL11.glEnable(GL13.GL_MULTISAMPLE)
    GL11.glEnable(GL11.GL_DEPTH_TEST)
    GL11.glDepthFunc(GL11.GL_LEQUAL)
    initFBO
  }

  /**
   * Sizes the storage from the canvas bounds at call time, for example 720 by 540 after
   * initDisplay. It generates a texture, a framebuffer and a renderbuffer name, gives the
   * renderbuffer multisample storage and attaches it to the framebuffer. Finally it binds
   * framebuffer 0 again, so drawing continues into the window's framebuffer.
   */
  def initFBO() {
    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height

    vboID = GL11.glGenTextures
    fboID = EXTFramebufferObject.glGenFramebuffersEXT
    drbID = EXTFramebufferObject.glGenRenderbuffersEXT

    EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID);

    // The queried maximum is only printed; the sample count passed below is fixed at 4.
    val maxSampleNumber = GL11.glGetInteger(EXTFramebufferMultisample.GL_MAX_SAMPLES_EXT)
    println("Max sample number: " + maxSampleNumber)
    val sampleNumber = 4
    EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, sampleNumber, GL30.GL_DEPTH24_STENCIL8, width, height);
    EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fboID);
    EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID);
    EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0);
  }

  /**
   * Needs a current context. It compiles and links the shader from the ST_HOME paths, uploads the
   * meshes, then looks up each uniform by name, so the shader sources must declare those names.
   */
  def initUniformLocation() {
    shader.init(vertexShaderPath, fragmentShaderPath)
    vaoHandle = constructVertexArrayObject
    uLoc_vmMatrix = GL20.glGetUniformLocation(shader.getProgramID, "vmMatrix");
    uLoc_pvmMatrix = GL20.glGetUniformLocation(shader.getProgramID, "pvmMatrix");
    uLoc_lColor = GL20.glGetUniformLocation(shader.getProgramID, "lColor");
    uLoc_lDirection = GL20.glGetUniformLocation(shader.getProgramID, "lDirection");
    uLoc_ambColor = GL20.glGetUniformLocation(shader.getProgramID, "ambColor");
    uLoc_albDifAmb = GL20.glGetUniformLocation(shader.getProgramID, "albDifAmb");
    uLoc_albSpec = GL20.glGetUniformLocation(shader.getProgramID, "albSpec");
  }

  def initShortCut(shell: Shell) {
  }

  /**
   * Builds the windows, then runs the SWT event loop on this thread until the main shell is
   * disposed; the timer from initDisplay draws from inside this loop. Teardown then notifies
   * iContainer, finalises an open encoding, disposes both shells, and disposes the Display only if
   * this object created it.
   */
  def start() {
    initDisplay

    while (!shell.isDisposed()) {
      if (!display.readAndDispatch()) display.sleep();
    }

    if (iContainer != null) { iContainer.removeModelViwer }
    if (isEncoding && !endEncoding) finishEncoding
    println("Disposed GL Display!!")

    // The options shell vetoes closes by the user, so it is still open after the main shell goes
    // and has to be disposed here.
    childShell.dispose()
    shell.dispose()
    if (_disp == null) display.dispose()

    disposed = true

  }

  /**
   * Runnable entry point. start, and every SWT call it makes, must run on the Display's thread.
   */
  override def run() {
    start
  }

  /**
   * Produces one frame per timer tick. It clears to grey, reapplies the depth state, draws the
   * current step and flushes, captures the frame when encoding, then advances the step when
   * playing. When stereo is in use nothing is drawn, but the step still advances.
   */
  def drawBuffer() {
    if (!canUseStereo || !isStereo) {

      GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
      initLight2

      render(stepIndex)

      GL11.glFlush()

      // With From 1 To 10, endIndex is 10. Steps 0 to 9 are captured, and the frame drawn at
      // stepIndex 10 ends the run instead of being encoded.
      if (isEncoding) {
        if (stepIndex < endIndex) {
          readBuffer
        } else {

          finishEncoding
          openMessageBox("Finished encoding!!")
        }

      }
    }

    // Wraps to step 0 after the last step. A run whose To equals the trajectory length never gets
    // stepIndex up to endIndex, so its end is detected here, at the wrap.
    if (runningTrajectory) {
      if (stepIndex < maxStep - 1) {
        stepIndex += 1
      } else {
        stepIndex = 0
        if (isEncoding && endIndex == maxStep) {
          finishEncoding
          openMessageBox("Finished encoding!!")
        }
      }

      // Keeps the shown one-based step and the slider position in line with stepIndex, so
      // stepIndex 0 shows as 1.
      text.setText(String.valueOf(stepIndex + 1))
      slider.setSelection(stepIndex + 1)

    }
  }

  /**
   * Style 0 gives a plain message box owned by the main shell; open returns once the user
   * dismisses it.
   */
  def openMessageBox(message: String) {
    val messageBox = new MessageBox(shell, 0);
    messageBox.setMessage(message);
    messageBox.open()
  }

  /**
   * Builds a unit sphere stored as divisionNumber + 1 latitude bands. Each band is a triangle
   * strip that alternates a vertex on latitude phi with one on phi2 for every longitude step. With
   * divisionNumber 16 that is 17 bands of 34 vertices, 578 vertices or 1734 floats. Returns
   * positions then normals, which are equal because the radius is 1.
   */
  def initSphere(): Array[Array[Float]] = {

    val numVertOneBand = (divisionNumber + 1) * 2

    val numVert = numVertOneBand * (divisionNumber + 1)
    val dimension = 3
    val vertices = Array.fill[Double](numVert * dimension)(0)
    val normals = Array.fill[Double](numVert * dimension)(0)

    (0 to divisionNumber).foreach { i =>
      // phi starts at pi/2, the top where y = 1, for i = 0 and falls by pi/divisionNumber per
      // band, reaching 0 at the equator for i = 8.
      val phi = Math.PI * (0.5 - i.toDouble / divisionNumber)
      val phi2 = Math.PI * (0.5 - (i + 1).toDouble / divisionNumber)
      (0 to divisionNumber).foreach { j =>
        // Band i begins at vertex i * numVertOneBand, and longitude j uses vertices 2j and 2j + 1
        // of that band; the result is multiplied by 3 floats per vertex. For i = 1 and j = 2 this
        // gives (34 + 4) * 3 = 114.
        val index = (i * numVertOneBand + 2 * j) * dimension
        val index2 = index + dimension
        val theta = Math.PI * 2 * (j.toDouble / divisionNumber)
        // y is sin(phi) along the pole axis; x and z go round that axis through sin and cos of
        // theta, scaled by cos(phi).
        vertices(index) = Math.sin(theta) * Math.cos(phi);
        normals(index) = vertices(index);
        vertices(index2) = Math.sin(theta) * Math.cos(phi2);
        normals(index2) = vertices(index2);

        vertices(index + 1) = Math.sin(phi);
        normals(index + 1) = vertices(index + 1);
        vertices(index2 + 1) = Math.sin(phi2);
        normals(index2 + 1) = vertices(index2 + 1);

        vertices(index + 2) = Math.cos(theta) * Math.cos(phi);
        normals(index + 2) = vertices(index + 2);
        vertices(index2 + 2) = Math.cos(theta) * Math.cos(phi2);
        normals(index2 + 2) = vertices(index2 + 2);
      }
    }
    Array(vertices.map(x => x.toFloat), normals.map(x => x.toFloat))
  }

  /**
   * Builds a hemisphere of radius cylinderWidth on the +z side, as divisionNumber + 1 strips
   * around z. Along each strip theta runs from pi/2 at the rim, where z = 0, to 0 at the pole,
   * where z = radius. The defaults give 17 strips of 18 vertices.
   */
  def initHalfSphere(): Array[Array[Float]] = {
    val radius = cylinderWidth
    val radiusInv = 1.0 / radius

    val numVertOneBand = (divisionNumber / 2 + 1) * 2

    val numVert = numVertOneBand * (divisionNumber + 1)
    val dimension = 3
    val vertices = Array.fill(numVert * dimension)(0.toDouble)
    val normals = Array.fill(numVert * dimension)(0.toDouble)

    (0 to divisionNumber).foreach { i =>
      val phi = 2 * Math.PI * (i.toDouble / divisionNumber)
      val phi2 = 2 * Math.PI * ((i + 1).toDouble / divisionNumber)
      (0 to divisionNumber / 2).foreach { j =>
        val index = (i * numVertOneBand + 2 * j) * dimension
        val index2 = index + dimension
        val theta = Math.PI * (0.5 - j.toDouble / divisionNumber)
        vertices(index) = Math.sin(theta) * Math.cos(phi) * radius;
        normals(index) = vertices(index)
        vertices(index2) = Math.sin(theta) * Math.cos(phi2) * radius;
        normals(index2) = vertices(index2)

        vertices(index + 1) = Math.sin(theta) * Math.sin(phi) * radius;
        normals(index + 1) = vertices(index + 1) * radiusInv
        vertices(index2 + 1) = Math.sin(theta) * Math.sin(phi2) * radius;
        normals(index2 + 1) = vertices(index2 + 1) * radiusInv

        vertices(index + 2) = Math.cos(theta) * radius;
        normals(index + 2) = vertices(index + 2) * radiusInv
        vertices(index2 + 2) = Math.cos(theta) * radius;
        normals(index2 + 2) = vertices(index2 + 2) * radiusInv
      }
    }
    Array(vertices.map(x => x.toFloat), normals.map(x => x.toFloat))
  }

  /**
   * Builds a hemisphere of radius cylinderWidth stored as divisionNumber/2 + 1 strips of
   * (divisionNumber + 1) * 2 vertices, 9 strips of 34 (306 vertices) with the defaults;
   * constructVertexArrayObject uploads it after the cylinder. z = radius * sin(phi), and phi steps
   * from pi towards 0, so the rim lies in the xy plane and the pole reaches z = radius at phi =
   * pi/2 (i = 4). The normals are the positions, unscaled.
   */
  def initHalfSphere2(): Array[Array[Float]] = {
    val radius = cylinderWidth
    val radiusInv = 1.0 / radius
    val numVertOneBand = (divisionNumber + 1) * 2

    val numVert = numVertOneBand * (divisionNumber / 2 + 1)
    val dimension = 3
    val vertices = Array.fill(numVert * dimension)(0.toDouble)
    val normals = Array.fill(numVert * dimension)(0.toDouble)

    (0 to divisionNumber / 2).foreach { i =>
      val phi = 2 * Math.PI * (0.5 - i.toDouble / divisionNumber)
      val phi2 = 2 * Math.PI * (0.5 - (i + 1).toDouble / divisionNumber)
      (0 to divisionNumber).foreach { j =>
        val index = (i * numVertOneBand + 2 * j) * dimension
        val index2 = index + dimension
        val theta = Math.PI * 2 * (j.toDouble / divisionNumber)
        vertices(index) = Math.cos(theta) * Math.cos(phi) * radius;
        normals(index) = vertices(index)
        vertices(index2) = Math.cos(theta) * Math.cos(phi2) * radius;
        normals(index2) = vertices(index2)

        vertices(index + 1) = Math.sin(theta) * Math.cos(phi) * radius;
        normals(index + 1) = vertices(index + 1)
        vertices(index2 + 1) = Math.sin(theta) * Math.cos(phi2) * radius;
        normals(index2 + 1) = vertices(index2 + 1)

        vertices(index + 2) = Math.sin(phi) * radius;
        normals(index + 2) = vertices(index + 2)
        vertices(index2 + 2) = Math.sin(phi2) * radius;
        normals(index2 + 2) = vertices(index2 + 2)
      }
    }
    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Builds an open tube of radius cylinderWidth from z = 0 to z = 1, stored slice by slice. For
   * each of slices + 1 steps round the axis there are stacks + 1 pairs of vertices on the edges at
   * theta and theta2, so each slice is a strip up the tube. The defaults give 17 slices of 6
   * vertices, 102 in all. Normals point straight out, with their z set to 0.
   */
  def initCylinder(): Array[Array[Float]] = {

    val radius = cylinderWidth
    val sliceNumber = (slices + 1) * 2
    val stackNumber = stacks + 1
    val vertexNumber = sliceNumber * stackNumber

    val dimension = 3
    val vertices = Array.fill(vertexNumber * dimension)(0.0)
    val normals = Array.fill(vertexNumber * dimension)(0.0)

    for (i <- 0 to slices) {
      val theta = Math.PI * 2 * i / (slices)
      val theta2 = Math.PI * 2 * (i + 1) / (slices)
      val x = Math.cos(theta) * radius
      val y = Math.sin(theta) * radius
      val x2 = Math.cos(theta2) * radius
      val y2 = Math.sin(theta2) * radius
      for (j <- 0 to stacks) {
        val index = (i * stackNumber * 2 + j * 2) * dimension
        val index2 = index + dimension
        // z runs 0, 0.5 and 1 with stacks = 2. The unit length lets the bond code scale z by a
        // bond length and translate the base to the first atom.
        val z = j.toDouble / (stacks)
        vertices(index) = x; normals(index) = x
        vertices(index2) = x2; normals(index2) = x2

        vertices(index + 1) = y; normals(index + 1) = y
        vertices(index2 + 1) = y2; normals(index2 + 1) = y2

        vertices(index + 2) = z; normals(index + 2) = 0
        vertices(index2 + 2) = z; normals(index2 + 2) = 0
      }
    }
    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Builds a capsule from a sphere of radius cylinderWidth. Vertices with positive z are pushed up
   * by 2 * (0.5 - radius), so the strips that cross z = 0 stretch into the straight middle. With
   * radius 0.2 the shift is 0.6, and the shape runs from z = -0.2 to 0.8, one unit long.
   */
  def initSpheroCylinder(): Array[Array[Float]] = {
    val radius = cylinderWidth
    val cylynderHalfHeight = (0.5 - radius);
    val sliceNumber = slices + 1
    val numVertOneBand = (divisionNumber + 1) * 2
    val numVertSphere = numVertOneBand * (divisionNumber + 1)
    val numVertCylinder = sliceNumber * 2
    val numVert = numVertOneBand * (divisionNumber + 1)
    val dimension = 3
    val vertices = Array.fill[Double](numVert * dimension)(0)
    val normals = Array.fill[Double](numVert * dimension)(0)

    (0 to divisionNumber).foreach { i =>
      val phi = Math.PI * (0.5 - i.toDouble / divisionNumber)
      val phi2 = Math.PI * (0.5 - (i + 1).toDouble / divisionNumber)
      (0 to divisionNumber).foreach { j =>
        val index = (i * numVertOneBand + 2 * j) * dimension
        val index2 = index + dimension
        val theta = 2 * Math.PI * (j.toDouble / divisionNumber)

        vertices(index) = Math.sin(theta) * Math.cos(phi) * radius;
        normals(index) = vertices(index);
        vertices(index2) = Math.sin(theta) * Math.cos(phi2) * radius;
        normals(index2) = vertices(index2);

        vertices(index + 1) = Math.sin(phi) * radius;
        normals(index + 1) = vertices(index + 1);
        vertices(index2 + 1) = Math.sin(phi2) * radius;
        normals(index2 + 1) = vertices(index2 + 1);

        vertices(index + 2) = Math.cos(theta) * Math.cos(phi) * radius;
        normals(index + 2) = vertices(index + 2);
        if (vertices(index + 2) > 0) vertices(index + 2) += cylynderHalfHeight * 2

        vertices(index2 + 2) = Math.cos(theta) * Math.cos(phi2) * radius;
        normals(index2 + 2) = vertices(index2 + 2);
        if (vertices(index2 + 2) > 0) vertices(index2 + 2) += cylynderHalfHeight * 2
      }
    }
    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Builds two points, (0, 0, -0.5) and (0, 0, 0.5): a unit segment along z centred on the origin.
   * The normals copy the positions.
   */
  def initLine(): Array[Array[Float]] = {

    val dimension = 3
    val vertices = Array.fill(dimension * 2)(0.toDouble)
    val normals = Array.fill(dimension * 2)(0.toDouble)
    val index = 0
    val index2 = dimension
    vertices(index + 0) = 0; normals(index + 0) = vertices(index)
    vertices(index2 + 0) = vertices(index); normals(index2 + 0) = vertices(index)
    vertices(index + 1) = 0; normals(index + 1) = vertices(index + 1)
    vertices(index2 + 1) = vertices(index + 1); normals(index2 + 1) = vertices(index + 1)

    vertices(index + 2) = -0.5; normals(index + 2) = vertices(index + 2)
    vertices(index2 + 2) = -vertices(index + 2); normals(index2 + 2) = vertices(index2 + 2)

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Draws the sphere region at the start of the vertex array band by band, 17 strips of 34
   * vertices from offsets 0, 34, up to 544 with the defaults. The caller must have bound the
   * program and the vertex array and set the matrix and colour uniforms.
   */
  def renderSphere() {
    val numVertOneBand = (divisionNumber + 1) * 2;

    val numVert = numVertOneBand * (divisionNumber + 1)
    for (currentIndex <- 0 until numVert by numVertOneBand) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, numVertOneBand);
    }
  }

  /**
   * Draws one strip of (slices + 1) * 2 vertices, 34 with the defaults, starting at vertex 578,
   * right after the sphere.
   */
  def renderCylinder() {
    val numVertOneBand = (divisionNumber + 1) * 2;
    val numVertSphere = numVertOneBand * (divisionNumber + 1);
    val numVertOneLine = (slices + 1) * 2
    val numVertCylinder = numVertSphere + numVertOneLine

    val currentIndex = numVertSphere

    GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, numVertOneLine);

  }

  /**
   * Draws the unit-height tube with the matrices and colour that were last set. With the defaults
   * it covers vertices 578 to 679 of the vertex array.
   */
  def renderCylinder2() {
    val numVertOneBand = (divisionNumber + 1) * 2;
    val numVertSphere = numVertOneBand * (divisionNumber + 1);
    val numVertOneLine = (slices + 1) * 2
    val numVertCylinder = numVertOneLine * (stacks + 1)
    val numVert = numVertSphere + numVertCylinder

    // Starts right after the sphere's vertices. initCylinder stores the cylinder slice by slice,
    // so it draws slices+1 strips of (stacks+1)*2 vertices, 17 strips of 6 with the defaults.
    val numVertOneSlice = (stacks + 1) * 2
    for (currentIndex <- numVertSphere until numVert by numVertOneSlice) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, numVertOneSlice);
    }

  }

  def renderSpheroCylinder() {
    val numVertOneBand = (divisionNumber + 1) * 2;
    val numVertSphere = numVertOneBand * (divisionNumber + 1);
    val numVert = 2 * numVertSphere
    for (currentIndex <- numVertSphere until (numVert) by numVertOneBand) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, numVertOneBand)
    }
  }

  def renderLine() {
    val numVertOneBand = (divisionNumber + 1) * 2;
    val numVertSphere = numVertOneBand * (divisionNumber + 1);
    val numVertOneLine = slices * 2
    val numVertCylinder = numVertSphere + numVertOneLine;

    val currentIndex = numVertSphere + numVertCylinder

    GL11.glDrawArrays(GL11.GL_LINES, currentIndex, 2);

  }

  def renderHalfSphere() {
    val numVertOneBand = (divisionNumber + 1) * 2
    val numVertSphere = numVertOneBand * (divisionNumber + 1)
    val numVertCylinderOneLine = (slices + 1) * 2
    val numVertCylinder = numVertCylinderOneLine * (stacks + 1)
    val numVertOneLine = (slices + 1) * 2
    val numVertOneBandHalfSphere = (divisionNumber / 2 + 1) * 2;
    val numVert = numVertSphere + numVertCylinder + numVertOneBandHalfSphere * (divisionNumber + 1);
    for (currentIndex <- (numVertSphere + numVertCylinder) until numVert by numVertOneBandHalfSphere) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, numVertOneBandHalfSphere)
    }

  }

  /**
   * Draws the cap that constructVertexArrayObject uploads last, using the transform and colour the
   * caller set. drawAtomStick places one at each end of every bond.
   */
  def renderHalfSphere2() {
    val numVertOneBand = (divisionNumber + 1) * 2
    val numVertSphere = numVertOneBand * (divisionNumber + 1);

    val numVertCylinderOneLine = (slices + 1) * 2
    val numVertCylinder = numVertCylinderOneLine * (stacks + 1)
    val numVertOneBandHalfSphere = (divisionNumber + 1) * 2;
    val numVert = numVertSphere + numVertCylinder + numVertOneBandHalfSphere * (divisionNumber / 2 + 1)

    // Starts after the sphere and cylinder regions and draws divisionNumber/2+1 strips of
    // (divisionNumber+1)*2 vertices, 9 strips of 34 with the defaults.
    for (currentIndex <- (numVertSphere + numVertCylinder) until numVert by numVertOneBandHalfSphere) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, numVertOneBandHalfSphere)
    }
  }

  /**
   * Order matters here. The canvas is created, made current and bound to LWJGL before the first GL
   * call. Then the renderer name and projection are set, and the depth state, framebuffer, shader
   * and vertex array are created. After that the shells are opened, resize sizes the canvas, and
   * finally the 16 ms timer is armed.
   */
  def initDisplay() {

    // Reuses a given Display; otherwise this object creates one, and start disposes it later.
    if (display == null) {
      display = new Display();
    }
    // Shell 
    shell = new Shell(display);
    shell.setLayout(new FillLayout);
    shell.setText(_pName);
    shell.setSize(730, 550)

    // Option's shell
    childShell = new Shell(display)
    childShell.setLayout(new FillLayout)
    childShell.setText("Options")
    childShell.setSize(480, 600)
    // Setting doit to false cancels the close, so the options window stays while the main window
    // is open.
    childShell.addListener(SWT.Close, new Listener() {
      override def handleEvent(event: Event) {
        event.doit = false
      }
    })

    // Composite for OpenGL
    comp = new Composite(shell, SWT.NONE);
    comp.setLayout(new FillLayout());

    glData = new GLData();
    glData.doubleBuffer = true;
    glData.depthSize = 24; // a depth buffer, or spheres overlap in drawing order
    glData.stereo = false
    glData.accumAlphaSize = 1;
    glData.alphaSize = 1;
    glData.stencilSize = 0;
    // No window visual here has 8 samples ("Unsupported color depth"); the frame buffer object
    // is multisampled itself (initFBO).

    // Layouts for top group
    val topGroupLayout = new GridLayout();
    topGroupLayout.makeColumnsEqualWidth = false;
    topGroupLayout.numColumns = 2;
    topGroupLayout.marginRight = 0
    topGroupLayout.marginHeight = 0

    gridDataForTopGroup.widthHint = 1280
    gridDataForTopGroup.heightHint = 960

    topGroup = new Group(comp, 18432);
    topGroup.setLayout(topGroupLayout);
    topGroup.setLayoutData(gridDataForTopGroup);

    // Layouts for left panel
    val leftPanelLayout = new GridLayout();
    leftPanelLayout.numColumns = 1;
    leftPanelLayout.makeColumnsEqualWidth = false;
    leftPanelLayout.marginRight = 0
    leftPanelLayout.marginHeight = 0

    gridDataForLeftPanel.widthHint = 730;
    gridDataForLeftPanel.heightHint = 560;

    leftPanelGroup = new Group(topGroup, SWT.NONE);
    leftPanelGroup.setLayout(leftPanelLayout);
    leftPanelGroup.setLayoutData(gridDataForLeftPanel)

    // OpenGL
    gridDataForGLCanvas.widthHint = 720
    gridDataForGLCanvas.heightHint = 540
    gridDataForGLCanvas.verticalSpan = 1;
    // The canvas is created with the requested GLData. Every GL call below depends on it being
    // current and attached to LWJGL.
    canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData);
    canvas.setLayoutData(gridDataForGLCanvas);
    canvas.setSize(720, 540)
    canvas.setCurrent() // Need to set current canvas

    GLContext.useContext(canvas); // Need to connect LWJGL with current SWT canvas

    // Layouts for right panel
    val rightPanelLayout = new GridLayout()
    rightPanelLayout.numColumns = 1
    rightPanelLayout.marginRight = 0
    rightPanelLayout.marginHeight = 0

    // The options controls live in the separate childShell, not beside the canvas.
    rightPanelGroup = new Group(childShell, 2050)
    rightPanelGroup.setLayout(rightPanelLayout)
    rightPanelGroup.setText("Options")

    gridDataForRightPanel.widthHint = 480
    gridDataForRightPanel.heightHint = 540
    rightPanelGroup.setLayoutData(gridDataForRightPanel)

    // Rendering Mode
    val modeLayout = new GridLayout
    modeLayout.numColumns = 2
    modeLayout.marginRight = 0
    modeLayout.marginHeight = 0

    modeGroup = new Group(rightPanelGroup, 2)
    modeGroup.setLayout(modeLayout)
    modeGroup.setText("Rendering mode")

    // Representation combo
    val representationLabel = new Label(modeGroup, SWT.HORIZONTAL)
    representationLabel.setText("Representation:")

    representationCombo = new Combo(modeGroup, SWT.DROP_DOWN)
    representationCombo.add("vdW", 0)
    representationCombo.add("ball & stick", 1)
    representationCombo.add("stick", 2)
    representationCombo.select(2)
    // The combo index is used directly as representationMode: 0 spheres, 1 ball and stick, 2
    // sticks, matching the cases of render_Mono.
    representationCombo.addSelectionListener((e: SelectionEvent) => {
      e.widget match {
        case _: Combo => {
          representationMode = e.widget.asInstanceOf[Combo].getSelectionIndex()
        }
        case _ =>
      }
    })
    // Rendering mode combo
    val modeLabel = new Label(modeGroup, SWT.HORIZONTAL)
    modeLabel.setText("Mode:")
    modeCombo = new Combo(modeGroup, SWT.DROP_DOWN);
    renderModeNames.zipWithIndex.foreach(x => modeCombo.add(x._1, x._2))
    modeCombo.select(0)
    val modeComboFunc = (e: SelectionEvent) => {
      e.widget match {
        case _: Combo => {

          val bound = canvas.getBounds()
          val aspect = bound.width / bound.height
          // Taken before renderMode is overwritten, so the pair (old mode, new mode) decides how
          // far to move the eye.
          val pattern = (renderMode, e.widget.asInstanceOf[Combo].getSelectionIndex)

          renderMode = e.widget.asInstanceOf[Combo].getSelectionIndex()
          // Viewport and projection are rebuilt before the eye moves; projectWith reads the new
          // renderMode to choose the frustum shift.
          initGlViewPort
          resetProjection(aspect)
          // Keeps the view centred for modes 0, 3 and 4 and offset by half the eye separation for
          // modes 1 and 2. translateEyePosition(t) moves the scene by -t in x. With separation
          // 0.1, going from 0 to 1 moves it by -0.05, from 1 to 2 by +0.1 (net +0.05), and from 2
          // to 0 by -0.05, back to 0.
          pattern match {
            case (0, 1) => translateEyePosition((eyeSeparation * 0.5).toFloat) // Mono to stereo right
            case (0, 2) => translateEyePosition((-eyeSeparation * 0.5).toFloat) // Mono to stereo left
            case (1, 2) => translateEyePosition((-eyeSeparation).toFloat) // right to left
            case (2, 1) => translateEyePosition((eyeSeparation).toFloat) // left to right
            case (1, 0) => translateEyePosition((-eyeSeparation * 0.5).toFloat) // right to mono
            case (2, 0) => translateEyePosition((eyeSeparation * 0.5).toFloat) // left to mono
            case (0, 3) | (0, 4) => // Mono to Wall or cross eye (no modification)
            case (1, 3) | (1, 4) => translateEyePosition((-eyeSeparation * 0.5).toFloat) // right to wall/cross-eye
            case (2, 3) | (2, 4) => translateEyePosition((eyeSeparation * 0.5).toFloat) // left to wall/cross-eye
            case _ =>
          }
        }
        case _ =>
      }
    }
    modeCombo.addSelectionListener((modeComboFunc))

    // Input for eye separation
    val eyeSepLabel = new Label(modeGroup, SWT.HORIZONTAL)
    eyeSepLabel.setText("Eye separation:")
    eyeSeparationText = new Text(modeGroup, SWT.NONE)
    eyeSeparationText.setText(eyeSeparation.toString)
    val emptyKeyReleaseFunc = (e: KeyEvent) => {}
    // Acts on Enter only, so partial typing does not change the separation. The new value is used
    // by later frames and later mode changes.
    val keyReleaseFunc = (e: KeyEvent) => {
      e.keyCode match {
        case SWT.CR => {
          // Empty or non-numeric text keeps the old value.
          eyeSeparation = try { eyeSeparationText.getText.toDouble } catch { case _: NumberFormatException => eyeSeparation }
        }
        case _ =>
      }

    }
    val keyFuncTuple = (emptyKeyReleaseFunc, keyReleaseFunc)
    eyeSeparationText.addKeyListener(keyFuncTuple)

    val resolutionLayout = new GridLayout
    resolutionLayout.numColumns = 2
    resolutionLayout.marginRight = 0
    resolutionLayout.marginHeight = 0

    resolutionGroup = new Group(rightPanelGroup, 2)
    resolutionGroup.setLayout(resolutionLayout)

    val gridDataForResolutionGroup = new GridData(GridData.FILL_HORIZONTAL)
    gridDataForResolutionGroup.widthHint = 480
    gridDataForResolutionGroup.heightHint = 40
    resolutionGroup.setLayoutData(gridDataForResolutionGroup)
    resolutionGroup.setText("Resolution")

    val resolutionLabel = new Label(resolutionGroup, SWT.HORIZONTAL)
    resolutionLabel.setText("Resolution:")
    resolutionCombo = new Combo(resolutionGroup, SWT.DROP_DOWN);
    resolutionSettings.zipWithIndex.foreach(x => resolutionCombo.add(x._1, x._2))
    // resize takes the parsed width and height in pixels.
    resolutionCombo.addSelectionListener((e: SelectionEvent) => {
      e.widget match {
        case _: Combo => {
          val resolutionString = e.widget.asInstanceOf[Combo].getText().replace("(16:9)", "").replace("(2:1)", "")
          val resolutionArray = resolutionString.split("x").map(x => x.toFloat)
          resize(resolutionArray(0), resolutionArray(1))
        }
        case _ =>
      }
    })
    // A programmatic select does not send a selection event in SWT, so the starting size comes
    // from the resize(720, 540) call further down.
    resolutionCombo.select(0)

    // Group for trajectory
    gridDataForStep.widthHint = 480
    gridDataForStep.heightHint = 180
    gridDataForStep.verticalSpan = 1
    val stepLayout = new GridLayout
    stepLayout.numColumns = 1
    stepLayout.marginRight = 0
    stepLayout.marginHeight = 0
    stepGroup = new Group(rightPanelGroup, 2);
    stepGroup.setLayout(stepLayout);
    stepGroup.setLayoutData(gridDataForStep)
    stepGroup.setText("Trajectory")

    // Slider and text for trajectory group
    val stepTextLayout = new GridLayout
    stepTextLayout.numColumns = 1
    stepTextLayout.marginRight = 5
    stepTextLayout.marginHeight = 0
    stepTextLayout.marginBottom = 5

    gridDataForStepTextGroup.widthHint = 480
    gridDataForStepTextGroup.heightHint = 30
    gridDataForStepTextGroup.verticalSpan = 1
    stepTextGroup = new Group(stepGroup, 2)
    stepTextGroup.setLayout(stepTextLayout)
    stepTextGroup.setLayoutData(gridDataForStepTextGroup)

    gridDataForStepText.widthHint = 100
    gridDataForStepText.heightHint = 30
    gridDataForStepText.verticalSpan = 1
    text = new Text(stepTextGroup, SWT.NONE)
    text.setLayoutData(gridDataForStepText)
    text.setText(String.valueOf(stepIndex + 1))
    text.addModifyListener(new ModifyListener() {
      def modifyText(e: ModifyEvent) {
        if (!runningTrajectory && !isEncoding) {
          // Clamped to 0..maxStep-1. Ignored during playback or encoding so the programmatic
          // setText in drawBuffer cannot move stepIndex. Empty or non-numeric text is ignored.
          val value = try { text.getText.toInt - 1 } catch { case _: NumberFormatException => return }
          val newValue = Math.min(maxStep - 1, Math.max(0, value))
          // With an empty trajectory maxStep - 1 is -1, so the clamp gives -1 and this outer max
          // keeps stepIndex at 0.
          stepIndex = Math.max(0, newValue)
        }
      }
    })

    val sliderGroupLayout = new GridLayout
    sliderGroupLayout.numColumns = 3
    sliderGroupLayout.marginRight = 0
    sliderGroupLayout.marginHeight = 0

    gridDataForSliderGroup.widthHint = 420
    gridDataForSliderGroup.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    sliderGroup = new Group(stepGroup, 2)
    sliderGroup.setLayout(sliderGroupLayout)
    sliderGroup.setLayoutData(gridDataForSliderGroup)

    val firstStepLabel = new Label(sliderGroup, SWT.HORIZONTAL)
    firstStepLabel.setText("1")

    gridDataForSlider.widthHint = 320
    gridDataForSlider.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    // SWT limits a slider's selection to maximum minus thumb, and the default thumb is 10, so
    // maxStep + 10 lets the selection reach maxStep. For example, 100 steps give maximum 110 and
    // selections 1 to 100.
    slider = new Slider(sliderGroup, SWT.HORIZONTAL);
    slider.setMinimum(1);
    slider.setMaximum(maxStep + 10)
    slider.setIncrement(1);
    slider.setLayoutData(gridDataForSlider)
    // The slider only writes the text field, and the field's modify listener turns that text into
    // stepIndex, so dragging has no effect during playback or encoding.
    slider.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {
        text.setText(String.valueOf(slider.getSelection))
      }
    });

    gridDataForFinalStepLabel.widthHint = 60
    gridDataForFinalStepLabel.heightHint = 20

    finalStepLabel = new Label(sliderGroup, SWT.HORIZONTAL)
    finalStepLabel.setText(String.valueOf(trajectory.length))
    finalStepLabel.setSize(60, 20)
    finalStepLabel.setLayoutData(gridDataForFinalStepLabel)

    // Group for trajectory control button
    gridDataForTrajectoryButtonGroup.widthHint = 380
    gridDataForTrajectoryButtonGroup.heightHint = 30
    gridDataForTrajectoryButtonGroup.verticalSpan = 1

    val buttonLayout = new GridLayout
    buttonLayout.numColumns = 1
    buttonLayout.marginRight = 0
    buttonLayout.marginHeight = 0
    buttonGroup = new Group(stepGroup, 2)
    buttonGroup.setLayout(buttonLayout)
    buttonGroup.setLayoutData(gridDataForTrajectoryButtonGroup)
    gridDataForTrajectoryButton.widthHint = 240
    gridDataForTrajectoryButton.heightHint = 20
    gridDataForTrajectoryButton.verticalSpan = 1
    val button = new Button(buttonGroup, SWT.HORIZONTAL)
    button.setText("Run trajectory")
    button.setLayoutData(gridDataForTrajectoryButton)
    // Toggles playback; the label names what the next click will do.
    button.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {
        if (runningTrajectory) {
          button.setText("Run trajectory")
        } else {
          button.setText("Stop running trajectory")
        }
        runningTrajectory = !runningTrajectory
      }
    });

    // Group for encoding
    gridDataForEncoding_Range.widthHint = 480
    gridDataForEncoding_Range.heightHint = 50
    gridDataForEncoding_RangeText.widthHint = 160
    gridDataForEncoding_RangeText.heightHint = 30
    gridDataForEncoding.widthHint = 480
    gridDataForEncoding.heightHint = 200
    val encodingLayout = new GridLayout
    encodingLayout.numColumns = 1
    encodingLayout.marginRight = 0
    encodingLayout.marginHeight = 0
    encodingGroup = new Group(rightPanelGroup, 2)
    encodingGroup.setLayout(encodingLayout)
    encodingGroup.setLayoutData(gridDataForEncoding)
    encodingGroup.setText("Encoding option")

    val encodingOptionLayout = new GridLayout
    encodingOptionLayout.numColumns = 2
    encodingOptionLayout.marginRight = 0
    encodingOptionLayout.marginHeight = 0
    gridDataForEncodingOption.widthHint = 480
    gridDataForEncodingOption.heightHint = 80
    encodingOptionGroup = new Group(encodingGroup, 2)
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
    endIndexText.setText(String.valueOf(maxStep))

    encodingButton = new Button(encodingGroup, SWT.HORIZONTAL)
    encodingButton.setText("Begin encoding")
    // A click during a run stops it and finalises the file. Otherwise the click reads the range,
    // clamps it and writes the clamped values back, so From 0 and To 500 over 100 steps become 1
    // and 100. Both fields must hold integers for toInt. A valid range then asks for a file, opens
    // the encoder, and restarts playback at the first step with all capture flags cleared.
    val encodingFunction = (e: SelectionEvent) => {
      if (isEncoding) {
        encodingButton.setText("Begin encoding")
        finishEncoding
        openMessageBox("Finished encoding!!")
      } else {

        beginIndex = beginIndexText.getText.toInt - 1
        beginIndex = Math.min(beginIndex, maxStep - 1)
        beginIndex = Math.max(beginIndex, 0)
        beginIndexText.setText(String.valueOf(beginIndex + 1))

        endIndex = endIndexText.getText.toInt
        endIndex = Math.min(endIndex, maxStep)
        endIndex = Math.max(endIndex, 1)
        endIndexText.setText(String.valueOf(endIndex))

        if (beginIndex < endIndex) {
          val movieFile = getFileToSave(MOVIE_EXTENSIONS)
          if (movieFile == null) {
            isEncoding = !isEncoding
          } else {
            encoder = AWTSequenceEncoder8Bit.createSequenceEncoder8Bit(movieFile, 30)
            endEncoding = false
            encodingButton.setText("End encoding")
            // Jumping to beginIndex and forcing playback makes drawBuffer capture one frame per
            // tick, starting from the first requested step.
            stepIndex = beginIndex
            runningTrajectory = true
            bDrawn = Array.fill(maxStep)(false)

          }
        } else {

          val strBuffer = new StringBuffer
          strBuffer.append("[Invalid range!!]")
          strBuffer.append("From ")
          strBuffer.append(String.valueOf(beginIndex + 1))
          strBuffer.append(" to ")
          strBuffer.append(String.valueOf(endIndex))
          strBuffer.append(".")
          openMessageBox(strBuffer.toString)

          isEncoding = !isEncoding
        }
        // This flip runs on every path, so the cancel and invalid-range branches flip isEncoding
        // once beforehand. After a cancel or a bad range it ends false, and only a successful
        // start leaves it true.
        isEncoding = !isEncoding

      }
    }
    encodingButton.addSelectionListener(encodingFunction);

    // Group for screenshot
    gridDataForScreenshot.widthHint = 480
    gridDataForScreenshot.heightHint = 100
    val screenshotLayout = new GridLayout
    screenshotLayout.numColumns = 1
    screenshotLayout.marginRight = 0
    screenshotLayout.marginHeight = 0
    screenshotGroup = new Group(rightPanelGroup, 2)
    screenshotGroup.setLayout(screenshotLayout)
    screenshotGroup.setLayoutData(gridDataForScreenshot)

    screenshotButton = new Button(screenshotGroup, SWT.HORIZONTAL)
    screenshotButton.setText("Save image")
    val screenshotFunction = (e: SelectionEvent) => {
      // Asks for a file, then saves what is currently in the read buffer as a PNG.
      readBufferForScreenshot
    }
    screenshotButton.addSelectionListener(screenshotFunction);

    initShortCut(shell)
    // Adds listeners for mouse event
    initMouseEvent(canvas)

    // GL_RENDERER names the driver's renderer; stereo is offered only when the pattern matches
    // this name.
    rendererName = GL11.glGetString(GL11.GL_RENDERER)
    val option = stereoRendererPattern findFirstIn rendererName
    canUseStereo = if (option.isDefined) true else false
    println(rendererName)

    // Same steps as resetProjection: compute the frustum on OpenGL's projection stack, copy it
    // into projectionMatrix for the shader, then reset the stack to identity.
    GL11.glMatrixMode(GL11.GL_PROJECTION)
    GL11.glLoadIdentity()
    val bound = canvas.getBounds()
    val aspect = bound.width / bound.height
    projectWith(aspect)
    val projBuffer = BufferUtils.createFloatBuffer(16)
    GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projBuffer)
    projBuffer.rewind()
    projectionMatrix.load(projBuffer)
    GL11.glLoadIdentity()

    // Init GL
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    // initDepth reads the canvas size for its framebuffer, and initUniformLocation needs the
    // current context for the shader and buffers.
    initDepth
    initUniformLocation

    shell.open; childShell.open

    // Sets the canvas to 720 by 540 and rebuilds the viewport and projection for that size.
    resize(720, 540)
    
    // Each run re-arms itself 16 ms later, about 60 frames a second, until the canvas is disposed.
    // canvas.update first processes pending paint requests, and buffers are swapped only while not
    // encoding.
    display.timerExec(16, new Runnable() {
      override def run {
        if (!canvas.isDisposed()) {
          updateTrajectoryInfo
          drawBuffer
          canvas.update
          if (!isEncoding) canvas.swapBuffers
          display.timerExec(16, this);

        }
      }
    })

  }

  /**
   * Runs before each frame and acts only when appendTrajectory has changed the length. Then
   * maxStep, the final-step label and the slider range follow; for example, 100 steps growing to
   * 120 give a slider maximum of 130.
   */
  def updateTrajectoryInfo() {
    if (trajectory.length != maxStep) {
      // the encoder's "To" follows the steps read, unless the user has changed it
      if (endIndexText.getText == maxStep.toString) endIndexText.setText(trajectory.length.toString)
      maxStep = trajectory.length
      finalStepLabel.setText(String.valueOf(maxStep))
      slider.setMaximum(maxStep + 10)
    }
  }

  /**
   * Negates its argument: translateEyePosition(0.05f) moves the scene 0.05 to the left in eye
   * space, as if the eye moved right.
   */
  def translateEyePosition(transX: Float) {
    val tVector = new Vector3f(-transX, 0, 0)
    translateEyePosition(tVector)
  }
  /**
   * Pre-multiplies the view by the translation, so the shift is along the eye's own axes whatever
   * the model rotation. The product is written into the existing viewMatrix object from a copy of
   * its old value.
   */
  def translateEyePosition(tVector: Vector3f) {
    val tMatrix = new Matrix4f().translate(tVector)
    val newVMatrix = new Matrix4f().load(viewMatrix)
    viewMatrix = Matrix4f.mul(tMatrix, newVMatrix, viewMatrix)
  }

  /**
   * Pre-multiplies, so each new rotation turns about the fixed screen axes rather than the model's
   * own axes. LWJGL rotate takes radians, so a 20-pixel drag gives 1.0.
   */
  def rotateModel(angle: Float, axis: Vector3f) {
    val rMatrix = new Matrix4f().rotate(angle, axis)
    val newModelMatrix = new Matrix4f().load(modelMatrix)
    modelMatrix = Matrix4f.mul(rMatrix, newModelMatrix, new Matrix4f)
  }

  /**
   * Builds a chain of timer callbacks. Calling the result schedules updateFunction4 in 32 ms. That
   * draws once through updateFunction3 and schedules updateFunction1 and updateFunction3 for 32 ms
   * later. The second updateFunction3 schedules one more updateFunction1, so four frames are drawn
   * over about 96 ms and then the chain stops.
   */
  def createLoopFunction(): Any => Unit = {
    val updateFunction1 = (no: Any) => {
      if (!canvas.isDisposed()) {
        drawBuffer
        canvas.update
        canvas.swapBuffers
        println("Update!!")
      }
    }
    val updateFunction2 = (no: Any) => {
      if (!canvas.isDisposed()) {

        display.timerExec(32, updateFunction1)
      }
    }
    val updateFunction3 = updateFunction1 andThen updateFunction2
    val updateFunction4 = (no: Any) => {
      if (!canvas.isDisposed()) {
        updateFunction3("Any")
        display.timerExec(32, updateFunction3)
      }
    }

    val updateFunction = (no: Any) => {
      if (!canvas.isDisposed()) {

        display.timerExec(32, updateFunction4)
      }
    }
    updateFunction
  }

  /**
   * Fills the fixed-function light parameters that initLight reads; each buffer is rewound so
   * glLight and glMaterial read it from the start. lightPosition has a non-zero w, which OpenGL
   * treats as a positional light.
   */
  def initLightArray() {
    mapSpecular = BufferUtils.createFloatBuffer(4)
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f)
    mapSpecular.rewind()

    lightPosition = BufferUtils.createFloatBuffer(4)
    lightPosition.put(0.0f).put(0.0f).put(-zScale / 2f).put(zScale)
    lightPosition.rewind()

    whiteLight = BufferUtils.createFloatBuffer(4)
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f)
    whiteLight.rewind()

    diffuseLight = BufferUtils.createFloatBuffer(4)
    diffuseLight.put(1.0f).put(1.0f).put(1.0f).put(0.0f)
    diffuseLight.rewind()

    lModelAmbient = BufferUtils.createFloatBuffer(4)
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f).put(1.0f)
    lModelAmbient.rewind()
  }

  /**
   * Sets up fixed-function lighting from the buffers of initLightArray, so initLightArray must run
   * first. It also turns on back-face culling and normal normalisation.
   */
  def initLight() {
    // Setup lighting
    GL11.glShadeModel(GL11.GL_SMOOTH)
    GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, mapSpecular)
    GL11.glMaterialf(GL11.GL_FRONT, GL11.GL_SHININESS, 10.0f)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_SPECULAR, whiteLight)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuseLight)
    GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, lModelAmbient)
    GL11.glEnable(GL11.GL_LIGHTING)
    GL11.glEnable(GL11.GL_LIGHT0)

    GL11.glEnable(GL11.GL_COLOR_MATERIAL)
    GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE)

    GL11.glEnable(GL11.GL_CULL_FACE);
    GL11.glCullFace(GL11.GL_BACK);

    GL11.glEnable(GL11.GL_NORMALIZE)
    GL11.glEnable(GL11.GL_AUTO_NORMAL)
    GL11.glEnable(GL11.GL_POLYGON_SMOOTH)
    GL11.glEnable(GL11.GL_LINE_SMOOTH)

  }

  /**
   * drawBuffer reapplies this every frame: the depth state of initDepth, without creating a
   * framebuffer.
   */
  def initLight2() {
    GL11.glClearDepth(1.0)
    GL11.glEnable(GL13.GL_MULTISAMPLE)
    GL11.glEnable(GL11.GL_DEPTH_TEST)
    GL11.glDepthFunc(GL11.GL_LEQUAL)
  }

  /**
   * Sets a viewport covering the whole canvas and prints its size.
   */
  def initGlViewPort() {
    val bound = canvas.getBounds()
    val width = bound.width
    val height = bound.height
    println("Width: " + width)
    println("Height: " + height)
    GL11.glViewport(0, 0, width, height);
  }

  /**
   * Modes 3 and 4 draw two half-width views. Modes 0, 1 and 2 draw one view; modes 1 and 2 differ
   * only in the eye offset set by the mode combo and the frustum shift from projectWith.
   */
  def render(stepIndex: Int): Unit = {
    renderMode match {
      case 3 => render_WallEye(stepIndex)
      case 4 => render_CrossEye(stepIndex)
      case _ => render_Mono(stepIndex)
    }

  }

  /**
   * The left half of the canvas gets the left eye and the right half the right eye. Viewport,
   * frustum sign and eye shift are set for each half, and the three shifts sum to zero: with
   * separation 0.1 the view moves +0.05, then -0.1, then +0.05 back to centre. projectionMatrix is
   * left as the right half's.
   */
  def render_WallEye(stepIndex: Int): Unit = {
    val bound = canvas.getBounds()
    val width = bound.width / 2
    val height = bound.height
    val aspect = 0.5f * bound.width / bound.height
    GL11.glViewport(0, 0, width, height)
    // stereoEyeFlag must be set before resetProjection, because projectWith reads it to shift the
    // frustum for modes 3 and 4.
    stereoEyeFlag = 1.0
    resetProjection(aspect)
    translateEyePosition((-eyeSeparation * 0.5).toFloat) // Left
    render_Mono(stepIndex)

    GL11.glViewport(width, 0, width, height); //right
    stereoEyeFlag = -1.0
    resetProjection(aspect)
    translateEyePosition((eyeSeparation).toFloat) // shift to right-eye view
    render_Mono(stepIndex)

    translateEyePosition((-eyeSeparation * 0.5).toFloat) // shift to center
  }

  /**
   * Mirror of render_WallEye. The left viewport gets the view shifted the other way and the right
   * viewport the opposite one, with the flags swapped, so each image lands on the opposite side.
   * The shifts again sum to zero.
   */
  def render_CrossEye(stepIndex: Int): Unit = {
    val bound = canvas.getBounds()
    val width = bound.width / 2
    val height = bound.height
    val aspect = 0.5f * bound.width / bound.height
    GL11.glViewport(0, 0, width, height);
    stereoEyeFlag = -1.0
    resetProjection(aspect)
    translateEyePosition((eyeSeparation * 0.5).toFloat) // Left
    render_Mono(stepIndex)

    GL11.glViewport(width, 0, width, height); //right
    stereoEyeFlag = 1.0
    resetProjection(aspect)
    translateEyePosition((-eyeSeparation).toFloat) // shift to right-eye view
    render_Mono(stepIndex)

    translateEyePosition((eyeSeparation * 0.5).toFloat) // shift to center
  }

  /**
   * Chooses the representation; any representationMode outside 0 to 2 draws nothing.
   */
  def render_Mono(stepIndex: Int): Unit = {
    representationMode match {
      case 0 => drawAtomSphere(stepIndex)
      case 1 => drawAtomBallAndStick(stepIndex)
      case 2 => drawAtomStick(stepIndex)
      case _ =>
    }
  }

  /**
   * Draws one sphere per atom of the step. The unit sphere is scaled by getRadius2 of the atom's
   * name, translated to the atom's coordinate and coloured by getColor; T * S scales first, then
   * translates. A name getRadius2 does not know gives radius 0, which collapses the sphere to a
   * point.
   */
  def drawAtomSphere(index: Int) {
    GL20.glUseProgram(shader.getProgramID)

    GL30.glBindVertexArray(vaoHandle)
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    // The lighting uniforms are the same for every object, so they are sent once per call, after
    // the program is bound.
    GL20.glUniform3(uLoc_lDirection, lightPositionBuffer);
    GL20.glUniform3(uLoc_lColor, lightColorBuffer);
    GL20.glUniform3(uLoc_ambColor, ambBuffer);
    GL20.glUniform2(uLoc_albSpec, specBuffer);
    val modelM = modelMatrix
    val viewM = viewMatrix
    val projectionM = projectionMatrix

    val traj = trajectory(index)
    traj.keys.foreach { i =>
      val transMatrix = new Matrix4f().translate(traj(i).toVector3f)
      val scale = getRadius2(atomNames(i))
      val scaleVec = new Vector3f(scale, scale, scale)
      val scaleMatrix = new Matrix4f().scale(scaleVec)
      val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f)
      // modelMatrix comes first, so mouse rotation turns the whole step about the origin, where
      // appendTrajectory puts the first step's centre.
      val transformMatrix = Matrix4f.mul(modelM, transformMatrixTmp, new Matrix4f)
      val colorBuffer = getColor(atomNames(i))
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer);

      // Both vmMatrix and pvmMatrix are sent, giving the shader the view-space and the clip-space
      // transform.
      val vmMatrix = Matrix4f.mul(viewM, transformMatrix, new Matrix4f)
      val vmBuffer = createFloatBufferFor(vmMatrix)
      val pvmMatrix = Matrix4f.mul(projectionM, vmMatrix, new Matrix4f)
      val pvmBuffer = createFloatBufferFor(pvmMatrix)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer);
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer);
      renderSphere
    }
  }

  /**
   * Draws bonds first, then atoms as small spheres. Each bond's unit tube is rotated from +z onto
   * the bond direction, by the angle between them about their normalised cross product, then
   * scaled along z and translated. height is half the bond length; for atoms 1.5 apart it is 0.75.
   */
  def drawAtomBallAndStick(index: Int) {
    GL20.glUseProgram(shader.getProgramID)

    GL30.glBindVertexArray(vaoHandle)
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    GL20.glUniform3(uLoc_lDirection, lightPositionBuffer);
    GL20.glUniform3(uLoc_lColor, lightColorBuffer);
    GL20.glUniform3(uLoc_ambColor, ambBuffer);
    GL20.glUniform2(uLoc_albSpec, specBuffer);
    val modelM = modelMatrix
    val viewM = viewMatrix
    val projectionM = projectionMatrix

    val traj = trajectory(index)

    bonds.foreach { bond =>
      val from = bond._1
      val to = bond._2
      val crd1 = traj(from)
      val crd2 = traj(to)
      val zAxis = Crd(0d, 0d, 1d)
      val zAxisInv = zAxis.getInverse
      val newZaxis = (crd2 - crd1).getNormal
      val theta = zAxis.getAngleWith(newZaxis)
      val crossProduct = zAxis.getCrossProductWith(newZaxis).getNormal

      val rotationAxis = crossProduct.toVector3f
      val thetaInv = zAxisInv.getAngleWith(newZaxis)
      val crossProductInv = zAxisInv.getCrossProductWith(newZaxis).getNormal

      val rotationAxisInv = crossProductInv.toVector3f
      val midPoint = crd2.getMidPointWith(crd1)
      val height = crd2.distFrom(midPoint)
      val colorBuffer = getColor(atomNames(from))
      val colorBuffer2 = getColor(atomNames(to))

      // FloatBuffer.compareTo compares the remaining values, so 0 means both ends get the same
      // RGB, as two carbons do.
      val sameAtomType = colorBuffer.compareTo(colorBuffer2)
      val scale = height
      val scaleVec = new Vector3f(1f, 1f, scale.toFloat)
      val scaleMatrix = new Matrix4f().scale(scaleVec)
      val rotMatrix = new Matrix4f().rotate(theta.toFloat, rotationAxis)
      // Same colour gives one tube from crd1 scaled to the full length, 1.5 in the example.
      // Different colours give two half-length tubes: one from crd1 in the first atom's colour and
      // one from the midpoint in the second atom's colour.
      if (sameAtomType == 0) {
        val scaleVec2 = new Vector3f(1f, 1f, scale.toFloat * 2f)
        val scaleMatrix2 = new Matrix4f().scale(scaleVec2)
        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix2, new Matrix4f)
        val transMatrix = new Matrix4f().translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f)
        val transformMatrix2 = Matrix4f.mul(modelM, transformMatrix, new Matrix4f)
        val vmMatrix = Matrix4f.mul(viewM, transformMatrix2, new Matrix4f)
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionM, vmMatrix, new Matrix4f)
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer);
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer);
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer);

        renderCylinder2
      } else {

        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix, new Matrix4f)
        val transMatrix = new Matrix4f().translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f)
        val transformMatrix2 = Matrix4f.mul(modelM, transformMatrix, new Matrix4f)
        val vmMatrix = Matrix4f.mul(viewM, transformMatrix2, new Matrix4f)
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionM, vmMatrix, new Matrix4f)
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer);
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer);

        GL20.glUniform3(uLoc_albDifAmb, colorBuffer);

        renderCylinder2
        val transMatrix2 = new Matrix4f().translate(midPoint.toVector3f)
        val transformMatrix3 = Matrix4f.mul(transMatrix2, transformMatrixTmp, new Matrix4f)
        val transformMatrix4 = Matrix4f.mul(modelM, transformMatrix3, new Matrix4f)
        val vmMatrix2 = Matrix4f.mul(viewM, transformMatrix4, new Matrix4f)
        val vmBuffer2 = createFloatBufferFor(vmMatrix2)
        val pvmMatrix2 = Matrix4f.mul(projectionM, vmMatrix2, new Matrix4f)
        val pvmBuffer2 = createFloatBufferFor(pvmMatrix2)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer2);
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer2);

        GL20.glUniform3(uLoc_albDifAmb, colorBuffer2);

        renderCylinder2
      }
    }

    // Atom spheres use the smaller ball-and-stick radii, such as 0.5 for carbon and 0.3 for
    // hydrogen.
    traj.keys.foreach { i =>
      val transMatrix = new Matrix4f().translate(traj(i).toVector3f)
      val scale = getRadiusForBallAndStick(atomNames(i))
      val scaleVec = new Vector3f(scale, scale, scale)
      val scaleMatrix = new Matrix4f().scale(scaleVec)
      val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f)
      val transformMatrix = Matrix4f.mul(modelM, transformMatrixTmp, new Matrix4f)
      val colorBuffer = getColor(atomNames(i))
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer);

      val vmMatrix = Matrix4f.mul(viewM, transformMatrix, new Matrix4f)
      val vmBuffer = createFloatBufferFor(vmMatrix)
      val pvmMatrix = Matrix4f.mul(projectionM, vmMatrix, new Matrix4f)
      val pvmBuffer = createFloatBufferFor(pvmMatrix)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer);
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer);
      renderSphere
    }
  }

  /**
   * Draws bonds only. Each bond gets a cap at crd1, one or two tubes as in ball-and-stick, and a
   * cap at crd2, all of radius cylinderWidth. An atom without bonds therefore draws nothing, and
   * an atom with several bonds gets one cap per bond.
   */
  def drawAtomStick(index: Int) {
    GL20.glUseProgram(shader.getProgramID)

    GL30.glBindVertexArray(vaoHandle)
    GL20.glEnableVertexAttribArray(0)
    GL20.glEnableVertexAttribArray(1)

    GL20.glUniform3(uLoc_lDirection, lightPositionBuffer);
    GL20.glUniform3(uLoc_lColor, lightColorBuffer);
    GL20.glUniform3(uLoc_ambColor, ambBuffer);
    GL20.glUniform2(uLoc_albSpec, specBuffer);
    val modelM = modelMatrix
    val viewM = viewMatrix
    val projectionM = projectionMatrix

    val traj = trajectory(index)

    bonds.foreach { bond =>
      val from = bond._1
      val to = bond._2
      val crd1 = traj(from)
      val crd2 = traj(to)
      val zAxis = Crd(0d, 0d, 1d)
      val zAxisInv = zAxis.getInverse
      val newZaxis = (crd2 - crd1).getNormal
      val theta = zAxis.getAngleWith(newZaxis)
      val crossProduct = zAxis.getCrossProductWith(newZaxis).getNormal

      val rotationAxis = crossProduct.toVector3f
      val phi = zAxisInv.getAngleWith(newZaxis)
      val crossProductInv = zAxisInv.getCrossProductWith(newZaxis).getNormal

      val rotationAxisInv = crossProductInv.toVector3f
      val midPoint = crd2.getMidPointWith(crd1)
      val height = crd2.distFrom(midPoint)
      val colorBuffer = getColor(atomNames(from))
      val colorBuffer2 = getColor(atomNames(to))

      val sameAtomType = colorBuffer.compareTo(colorBuffer2)
      val scale = height
      val scaleVec = new Vector3f(1f, 1f, scale.toFloat)
      val scaleMatrix = new Matrix4f().scale(scaleVec)
      val rotMatrix = new Matrix4f().rotate(theta.toFloat, rotationAxis)
      val transMatrixSphere = new Matrix4f().translate(crd1.toVector3f)
      // Rotating -z onto the bond direction points the cap's +z away from crd2, so the first cap
      // bulges outwards past crd1.
      val rotMatrixInv = new Matrix4f().rotate(phi.toFloat, rotationAxisInv)
      val transformMatrixSphereTmp = Matrix4f.mul(transMatrixSphere, rotMatrixInv, new Matrix4f)
      val transformMatrixSphere = Matrix4f.mul(modelM, transformMatrixSphereTmp, new Matrix4f)
      val vmMatrixSphere = Matrix4f.mul(viewM, transformMatrixSphere, new Matrix4f)
      val vmBufferSphere = createFloatBufferFor(vmMatrixSphere)
      val pvmMatrixSphere = Matrix4f.mul(projectionM, vmMatrixSphere, new Matrix4f)
      val pvmBufferSphere = createFloatBufferFor(pvmMatrixSphere)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBufferSphere);
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBufferSphere);
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer);
      renderHalfSphere2

      if (sameAtomType == 0) {
        val scaleVec2 = new Vector3f(1f, 1f, scale.toFloat * 2f)
        val scaleMatrix2 = new Matrix4f().scale(scaleVec2)
        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix2, new Matrix4f)
        val transMatrix = new Matrix4f().translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f)
        val transformMatrix2 = Matrix4f.mul(modelM, transformMatrix, new Matrix4f)
        val vmMatrix = Matrix4f.mul(viewM, transformMatrix2, new Matrix4f)
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionM, vmMatrix, new Matrix4f)
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer);
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer);
        GL20.glUniform3(uLoc_albDifAmb, colorBuffer);

        renderCylinder2
      } else {

        val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix, new Matrix4f)
        val transMatrix = new Matrix4f().translate(crd1.toVector3f)
        val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f)
        val transformMatrix2 = Matrix4f.mul(modelM, transformMatrix, new Matrix4f)
        val vmMatrix = Matrix4f.mul(viewM, transformMatrix2, new Matrix4f)
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionM, vmMatrix, new Matrix4f)
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer);
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer);

        GL20.glUniform3(uLoc_albDifAmb, colorBuffer);

        renderCylinder2
        val transMatrix2 = new Matrix4f().translate(midPoint.toVector3f)
        val transformMatrix3 = Matrix4f.mul(transMatrix2, transformMatrixTmp, new Matrix4f)
        val transformMatrix4 = Matrix4f.mul(modelM, transformMatrix3, new Matrix4f)
        val vmMatrix2 = Matrix4f.mul(viewM, transformMatrix4, new Matrix4f)
        val vmBuffer2 = createFloatBufferFor(vmMatrix2)
        val pvmMatrix2 = Matrix4f.mul(projectionM, vmMatrix2, new Matrix4f)
        val pvmBuffer2 = createFloatBufferFor(pvmMatrix2)
        GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer2);
        GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer2);

        GL20.glUniform3(uLoc_albDifAmb, colorBuffer2);

        renderCylinder2
      }

      // rotMatrix turns +z onto the bond direction, so this cap bulges outwards past crd2; it is
      // not scaled.
      val transMatrixSphere2 = new Matrix4f().translate(crd2.toVector3f)
      val transformMatrixSphereTmp2 = Matrix4f.mul(transMatrixSphere2, rotMatrix, new Matrix4f)
      val transformMatrixSphere2 = Matrix4f.mul(modelM, transformMatrixSphereTmp2, new Matrix4f)
      val vmMatrixSphere2 = Matrix4f.mul(viewM, transformMatrixSphere2, new Matrix4f)
      val vmBufferSphere2 = createFloatBufferFor(vmMatrixSphere2)
      val pvmMatrixSphere2 = Matrix4f.mul(projectionM, vmMatrixSphere2, new Matrix4f)
      val pvmBufferSphere2 = createFloatBufferFor(pvmMatrixSphere2)
      GL20.glUniformMatrix4(uLoc_vmMatrix, false, vmBufferSphere2);
      GL20.glUniformMatrix4(uLoc_pvmMatrix, false, pvmBufferSphere2);
      GL20.glUniform3(uLoc_albDifAmb, colorBuffer2);
      renderHalfSphere2

    }
  }

  /**
   * LWJGL stores the matrix in column-major order, the layout glUniformMatrix4 expects when
   * transpose is false. The buffer is rewound so the upload reads all 16 values.
   */
  def createFloatBufferFor(matrix: Matrix4f): FloatBuffer = {
    val newBuffer = BufferUtils.createFloatBuffer(16)
    matrix.store(newBuffer)
    newBuffer.rewind
    newBuffer
  }

  /**
   * Radius by atom name. Each regex must match the whole name, and the first matching case wins.
   * CA and CB count as carbon and HB2 as hydrogen, while N, MG, P, S and Na match only as exact
   * names. Anything else gives 0.
   */
  def getRadius(atomSymbol: String): Float = {

    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val vChargePattern = """(^EP[12]$)""".r

    atomSymbol match {
      case carbonPattern(atom) => { 1.7f }
      case hydrogenPattern(atom) => { 1.0f }
      case vChargePattern(atom) => { 1.0f }
      case oxygenPattern(atom) => { 1.52f }
      case oxygenPattern2(atom) => { 1.52f }
      case "N" => 1.55f
      case "MG" => 1.73f
      case "P" => 1.80f
      case "S" => 1.80f
      case "Na" => 2.27f
      case _ => 0f

    }

  }

  /**
   * Radius for the sphere representation, where case order matters. carbonPattern comes before
   * chloridePattern, so CL gets 1.7 and only Cl, Cl- and CL- reach the chloride case.
   * nitrogenPattern excludes A after N, so NA reaches sodium. OXT and O1P fail oxygenPattern and
   * are caught by the next two cases. H5'' matches hydrogenPattern, while H5'1 matches only
   * hydrogenPattern2. Unknown names are printed and get 0.
   */
  def getRadius2(atomSymbol: String): Float = {

    val carbonPattern = """(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val nitrogenPattern = """(^N[B-Z]{0,1}[1-9]{0,2}$)""".r
    val sulfidePattern = """(^S[A-Z]{0,1}[1-9]{0,2}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val hydrogenPattern2 = """(^H[1-9]{0,2}[']{0,2}[1-9]{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val oxygenPattern3 = """(^O[1-3]{0,1}P$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    val magnesiumPattern = """(^MG[2]{0,1}$)""".r
    val sodiumPattern = """(^NA[+]{0,1}$)""".r
    val chloridePattern = """(^C[lL][-]{0,1}$)""".r

    atomSymbol match {
      case carbonPattern(atom) => { 1.7f }
      case oxygenPattern(atom) => { 1.52f }
      case oxygenPattern2(atom) => { 1.52f }
      case oxygenPattern3(atom) => { 1.52f }
      case nitrogenPattern(atom) => { 1.55f }
      case magnesiumPattern(atom) => { 1.73f }
      case "P" => 1.80f
      case sulfidePattern(atom) => { 1.80f }
      case sodiumPattern(atom) => { 2.27f }
      case chloridePattern(atom) => { 1.75f }
      case hydrogenPattern(atom) => { 1.0f }
      case hydrogenPattern2(atom) => { 1.0f }
      case vChargePattern(atom) => { 1.0f }
      case _ => { println("getRadius2: Unknown pattern: " + atomSymbol); 0f }

    }

  }

  /**
   * Same name matching and case order as getRadius2, with the smaller radii 0.3 to 0.6 used for
   * ball-and-stick spheres. Unknown names are printed with the getRadius2 prefix and get 0.
   */
  def getRadiusForBallAndStick(atomSymbol: String): Float = {

    val carbonPattern = """(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val nitrogenPattern = """(^N[B-Z]{0,1}[1-9]{0,2}$)""".r
    val sulfidePattern = """(^S[A-Z]{0,1}[1-9]{0,2}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val hydrogenPattern2 = """(^H[1-9]{0,2}[']{0,2}[1-9]{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val oxygenPattern3 = """(^O[1-3]{0,1}P$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    val magnesiumPattern = """(^MG[2]{0,1}$)""".r
    val sodiumPattern = """(^NA[+]{0,1}$)""".r
    val chloridePattern = """(^C[lL][-]{0,1}$)""".r

    atomSymbol match {
      case carbonPattern(atom) => { 0.5f }
      case oxygenPattern(atom) => { 0.4f }
      case oxygenPattern2(atom) => { 0.4f }
      case oxygenPattern3(atom) => { 0.4f }
      case nitrogenPattern(atom) => { 0.5f }
      case magnesiumPattern(atom) => { 0.3f }
      case "P" => 0.50f
      case sulfidePattern(atom) => { 0.50f }
      case sodiumPattern(atom) => { 0.6f }
      case chloridePattern(atom) => { 0.6f }
      case hydrogenPattern(atom) => { 0.30f }
      case hydrogenPattern2(atom) => { 0.30f }
      case vChargePattern(atom) => { 0.30f }
      case _ => { println("getRadius2: Unknown pattern: " + atomSymbol); 0f }

    }

  }

  /**
   * Sets the fixed-function colour by atom name with glColor3f. Cases are tried in order, so CL
   * takes the carbon colour, and unknown names get (0.3, 0.5, 0.5) and are printed.
   */
  def setColor(atomSymbol: String): Unit = {
    val carbonPattern = """(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val nitrogenPattern = """(^N[B-Z]{0,1}[1-9]{0,2}$)""".r
    val sulfidePattern = """(^S[A-Z]{0,1}[1-9]{0,2}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val oxygenPattern3 = """(^O[1-3]{0,1}P$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    val magnesiumPattern = """(^MG[2]{0,1}$)""".r
    val sodiumPattern = """(^NA[+]{0,1}$)""".r
    val chloridePattern = """(^C[lL][-]{0,1}$)""".r

    atomSymbol match {

      case carbonPattern(atom) => { GL11.glColor3f(0.2f, 0.2f, 0.2f) }
      case oxygenPattern(atom) => { GL11.glColor3f(0.8f, 0.0f, 0.0f) }
      case oxygenPattern2(atom) => { GL11.glColor3f(0.8f, 0.0f, 0.0f) }
      case nitrogenPattern(atom) => { GL11.glColor3f(0.1f, 0.1f, 0.8f) }
      case sodiumPattern(atom) => { GL11.glColor3f(0.0f, 0.0f, 0.5f) }
      case magnesiumPattern(atom) => { GL11.glColor3f(0.0f, 0.39f, 0.0f) }
      case chloridePattern(atom) => { GL11.glColor3f(0.9f, 0.19f, 0.60f) }
      case "P" => GL11.glColor3f(0.8f, 0.41f, 0.12f)
      case sulfidePattern(atom) => { GL11.glColor3f(1.0f, 1.0f, 0.0f) }
      case hydrogenPattern(atom) => { GL11.glColor3f(1.0f, 1.0f, 1.0f) }
      case vChargePattern(atom) => { GL11.glColor3f(1f, 0.4f, 1f) }
      case _ => {
        GL11.glColor3f(0.3f, 0.5f, 0.5f)
        println("setColor:" + atomSymbol)

      }

    }
  }

  /**
   * Returns the shader colour for an atom name as a new 3-float buffer, rewound after the puts so
   * glUniform3 reads it from the start. It has fewer cases than getRadius2: magnesium and sodium
   * match only MG and Na exactly, so a name such as NA gets the fallback (0.3, 0.5, 0.5) and is
   * printed. Equal colours make the bond code draw one tube.
   */
  def getColor(atomSymbol: String): FloatBuffer = {
    val colorBuffer = BufferUtils.createFloatBuffer(3)
    val carbonPattern = """(^C[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val nitrogenPattern = """(^N[B-Z]{0,1}[1-9]{0,2}$)""".r
    val sulfidePattern = """(^S[A-Z]{0,1}[1-9]{0,2}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}[']{0,2}$)""".r
    val hydrogenPattern2 = """(^H[1-9]{0,2}[']{0,2}[1-9]{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}[']{0,2}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val oxygenPattern3 = """(^O[1-3]{0,1}P$)""".r
    val vChargePattern = """(^EP[12]$)""".r

    atomSymbol match {

      case carbonPattern(atom) => colorBuffer.put(0.2f).put(0.2f).put(0.2f)
      case oxygenPattern(atom) => colorBuffer.put(0.8f).put(0.0f).put(0.0f)
      case oxygenPattern2(atom) => colorBuffer.put(0.8f).put(0.0f).put(0.0f)
      case oxygenPattern3(atom) => colorBuffer.put(0.8f).put(0.0f).put(0.0f)
      case nitrogenPattern(atom) => colorBuffer.put(0.1f).put(0.1f).put(0.8f)
      case "MG" => colorBuffer.put(0.0f).put(0.39f).put(0.0f)
      case "P" => colorBuffer.put(0.8f).put(0.41f).put(0.12f)
      case sulfidePattern(atom) => colorBuffer.put(1.0f).put(1.0f).put(0.0f)
      case "Na" => colorBuffer.put(0.0f).put(0.0f).put(0.5f)
      case hydrogenPattern(atom) => colorBuffer.put(1.0f).put(1.0f).put(1.0f)
      case hydrogenPattern2(atom) => colorBuffer.put(1.0f).put(1.0f).put(1.0f)
      case vChargePattern(atom) => colorBuffer.put(1f).put(0.4f).put(1f)
      case _ => {
        colorBuffer.put(0.3f).put(0.5f).put(0.5f)
        println("setColor:" + atomSymbol)

      }

    }
    colorBuffer.rewind
    colorBuffer
  }

  /**
   * Sets the colour by residue name, ignoring case; a null or empty name leaves the current GL
   * colour unchanged.
   */
  def setColorAAWise(compID: String) {

    if (compID != null && compID != "") {
      compID.toUpperCase() match {

        case "LYS" | "ARG" | "HIS" => GL11.glColor3f(0.3f, 0.3f, 0.8f)
        case "ASP" | "GLU" => GL11.glColor3f(0.8f, 0.3f, 0.3f)
        case "SER" | "TYR" => GL11.glColor3f(0.68f, 1.0f, 0.18f)
        case "CYS" | "MET" => GL11.glColor3f(0.7f, 0.7f, 0.2f)
        case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f)
      }
    }
  }

  /**
   * Sets the colour by chain letter A to F, ignoring case, and grey for any other letter; a null
   * or empty name leaves the colour unchanged.
   */
  def setColorAsymmetryWise(asymID: String) {
    if (asymID != null && asymID != "") {
      asymID.toUpperCase() match {

        case "A" => GL11.glColor3f(0.6f, 0.1f, 0.1f)
        case "B" => GL11.glColor3f(0.1f, 0.3f, 0.6f)
        case "C" => GL11.glColor3f(0.2f, 0.6f, 0.1f)
        case "D" => GL11.glColor3f(0.5f, 0.5f, 0.1f)
        case "E" => GL11.glColor3f(0.0f, 0.2f, 0.2f)
        case "F" => GL11.glColor3f(0.2f, 0.0f, 0.2f)
        case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f)
      }
    }
  }

  /**
   * Left drag rotates the model, middle drag pans the view, and the wheel moves the view along z.
   * The listeners attach to the given canvas, so goToStereoMode calls this again for each new
   * canvas.
   */
  def initMouseEvent(canvas: GLCanvas) {
    // Releasing a button ends its drag and zeroes that drag's deltas; a release with no matching
    // press does nothing.
    val mouseUpFunction = (e: MouseEvent) => {
      e.button match {
        case 1 => {
          if (isHoldingLeftButton) {
            rotX = 0.0; rotY = 0.0
            isHoldingLeftButton = false
          }
        }
        case 2 => {
          if (isHoldingWheel) {
            transX = 0.0; transY = 0.0
            isHoldingWheel = false
          }
        }
        case _ =>
      }

    }
    // A press records where the drag starts; a second press of the same button while it is held is
    // ignored.
    val mouseDownFunction = (e: MouseEvent) => {
      e.button match {
        case 1 => {
          if (!isHoldingLeftButton) {
            isHoldingLeftButton = true
            lastX = e.x
            lastY = e.y
            lastEventTime = System.currentTimeMillis
          }
        }
        case 2 => {
          if (!isHoldingWheel) {
            lastX = e.x
            lastY = e.y
            isHoldingWheel = true
          }
        }
        case _ =>
      }
    }

    val mouseFunctionTuple = (mouseUpFunction, mouseDownFunction)

    canvas.addMouseListener((mouseFunctionTuple))

    // count is the number of wheel steps. Three steps move the scene 0.3 units further from the
    // eye through scaleView, and negative counts bring it nearer.
    val mouseWheelFunction = (e: MouseEvent) => {
      e.count match {
        case count if count != 0 => {
          scaleView((0.1 * count).toFloat)
        }
        case _ => {}
      }
    }
    canvas.addMouseWheelListener((mouseWheelFunction))

    // While a button is held, each move turns the pixel difference since the last event into
    // radians or view units, at 20 pixels per unit. A 40-pixel horizontal left drag rotates the
    // model by 2.0 about y, and a 40-pixel middle drag to the right pans the scene 2.0 to the
    // right. Vertical pans are negated because screen y grows downwards.
    val mouseMoveFunction = (e: MouseEvent) => {
      if (isHoldingLeftButton) {

        mouseX = e.x
        mouseY = e.y
        Math.abs(mouseX - lastX) match {
          case 0 => { rotY = 0.0 }
          case _ => {
            rotY = (mouseX - lastX) / 20f
            rotateModel(rotY.toFloat, new Vector3f(0, 1, 0))
          }
        }
        Math.abs(mouseY - lastY) match {
          case 0 => { rotX = 0.0 }
          case _ => {
            rotX = (mouseY - lastY) / 20f
            rotateModel(rotX.toFloat, new Vector3f(1, 0, 0))

          }
        }
        lastX = mouseX
        lastY = mouseY
      } else if (isHoldingWheel) {
        mouseX = e.x; mouseY = e.y
        Math.abs(mouseX - lastX) match {
          case 0 => { transX = 0.0 }
          case _ => {
            transX = (mouseX - lastX) / 20f

            val tVector = new Vector3f(transX.toFloat, 0, 0)
            translateEyePosition(tVector)
          }
        }
        Math.abs(mouseY - lastY) match {
          case 0 => { transY = 0.0 }
          case _ => {
            transY = (mouseY - lastY) / 20f
            val tVector = new Vector3f(0, -transY.toFloat, 0)
            translateEyePosition(tVector)
          }
        }
        lastX = mouseX
        lastY = mouseY
      }
    }
    canvas.addMouseMoveListener((mouseMoveFunction))
  }

  /**
   * Zooms by translation, not by scaling: the scene moves zoomDeg units away from the eye along
   * view z, and nearer for negative values.
   */
  def scaleView(zoomDeg: Float) {
    val tVector = new Vector3f(0, 0, -zoomDeg)
    translateEyePosition(tVector)
  }

  /**
   * Takes the unweighted mean of the first step's coordinates, added onto cog and divided by the
   * atom count, then subtracts it from every step so the first step is centred on the origin.
   * Atoms at (0,0,0) and (2,4,6) give (1,2,3). head throws on an empty trajectory.
   */
  def calculateCenterOfGravity() {
    var sumOfWeight = 0d
    trajectory.head.foreach { atom =>
      cog = Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    }
    sumOfWeight = trajectory.head.size
    cog = Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)
    trajectory = trajectory.map { step =>
      step.map { p =>
        (p._1, p._2 - cog)
      }
    }
  }

  /**
   * Computes the same mean for a single step without shifting anything; appendTrajectory uses it
   * to fix the centre from the first step.
   */
  def calculateCenterOfGravityFor(trajOneStep: Map[Int, Crd]) {
    var sumOfWeight = 0d
    trajOneStep.foreach { atom =>
      cog = Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    }
    sumOfWeight = trajOneStep.size
    cog = Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)
  }

  /**
   * Sizes the shell, left panel and canvas around the requested drawing size, then resets the
   * viewport and projection. For 720 by 540 this gives a 740 by 620 shell and a 730 by 560 panel.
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
    initGlViewPort
    val aspect = width / height
    resetProjection(aspect)
    // Clears colour and depth at once; the next timer tick draws the frame again.
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
  }

  /**
   * Switches stereo buffers on or off by replacing the canvas. The old canvas is disposed, and a
   * new one is made with glData.stereo flipped and the same bounds and layout. The new canvas is
   * made current, attached to LWJGL, and given depth state, a new framebuffer, mouse listeners and
   * the old size. When canUseStereo is false it only prints a message.
   */
  def goToStereoMode() {
    if (canUseStereo && !isStereo) {

      glData.stereo = true
      val bound = canvas.getBounds
      leftPanelGroup.getChildren.filter(p => p == canvas).foreach { p => p.dispose() }
      canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData);
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height);
      canvas.setCurrent(); // Need to set current canvas

      canvas.update

      GLContext.useContext(canvas); // Need to connect LWJGL with current SWT canvas
      initDepth
      // Calls glViewPort
      GL11.glViewport(0, 0, bound.width, bound.height);

      initMouseEvent(canvas)
      resize(bound.width, bound.height)
      isStereo = true
    } else if (canUseStereo && isStereo) {
      glData.stereo = false
      val bound = canvas.getBounds
      leftPanelGroup.getChildren.filter(p => p == canvas).foreach { p => p.dispose() }
      canvas = new GLCanvas(leftPanelGroup, SWT.NONE, glData);
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height);
      canvas.setCurrent(); // Need to set current canvas
      canvas.update

      GLContext.useContext(canvas); // Need to connect LWJGL with current SWT canvas
      initDepth
      initMouseEvent(canvas)
      resize(bound.width, bound.height)
      isStereo = false
    } else {
      println("Can not use Stereo Mode!!")
    }
  }

  /**
   * Hands one frame to the encoder, then finishes the run once every step is flagged in bDrawn and
   * the run is not already finished.
   */
  def encodeMovie(image: BufferedImage) {
    encoder.encodeImage(image)
    if (bDrawn.reduceLeft(_ && _) && !endEncoding) { finishEncoding }
  }

  /**
   * Stops playback, marks the run finished, writes the file out through encoder.finish, and resets
   * the button label.
   */
  def finishEncoding() {
    println("Finished encoding")
    if (runningTrajectory) { runningTrajectory = false }
    isEncoding = false

    endEncoding = true
    encoder.finish()
    encodingButton.setText("Begin encoding")
  }

  /**
   * Captures the frame for stepIndex unless that step already has one. It reads width * height
   * RGBA bytes, 4 per pixel, and packs each pixel's red, green and blue into the image.
   */
  def readBuffer() { // Read data from the color attachment
    // A step met again finishes the run only when every step has been captured.
    if (bDrawn(stepIndex)) {
      if (bDrawn.reduceLeft(_ && _) && !endEncoding) { finishEncoding }
      return
    }
    val bound = canvas.getBounds()
    val width = bound.width
    val height = bound.height

    val bpp = 4 // Assuming a 32-bit display with a byte each for red, green, blue, and alpha.
    val buffer = BufferUtils.createByteBuffer(width * height * bpp);
    GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
    GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);

    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height

    for (y <- 0 until height; x <- 0 until width) {

      val i = (x + (width * y)) * bpp
      val iNew = x + (width * (height - y - 1))
      // Masking with 0xFF undoes Java's signed bytes: a stored 200 reads as -56 and becomes 200
      // again.
      val r = buffer.get(i) & 0xFF
      val g = buffer.get(i + 1) & 0xFF
      val b = buffer.get(i + 2) & 0xFF
      // OpenGL rows start at the bottom and BufferedImage rows at the top, so GL row y goes to
      // image row height - 1 - y; alpha is dropped.
      image.setRGB(x, height - (y + 1), (0xFF << 24 | r << 16 | g << 8 | b))

    }
    encodeMovie(image)
    // The flag is set after encoding, so a step whose encode throws is not marked as done.
    bDrawn(stepIndex) = true
  }

  /**
   * Reads the pixels and flips the rows as readBuffer does, but asks for a file first, returns at
   * once on cancel, and writes the image as PNG with ImageIO.
   */
  def readBufferForScreenshot() { // Read data from the color attachment
    val file = getFileToSave(IMAGE_EXTENSIONS)
    if (file == null) { return }

    val bound = canvas.getBounds()
    val width = bound.width
    val height = bound.height

    val bpp = 4 // Assuming a 32-bit display with a byte each for red, green, blue, and alpha.
    val buffer = BufferUtils.createByteBuffer(width * height * bpp);
    GL11.glReadBuffer(GL30.GL_COLOR_ATTACHMENT0);
    GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);

    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height

    for (y <- 0 until height; x <- 0 until width) {

      val i = (x + (width * y)) * bpp
      val iNew = x + (width * (height - y - 1))
      val r = buffer.get(i) & 0xFF
      val g = buffer.get(i + 1) & 0xFF
      val b = buffer.get(i + 2) & 0xFF
      image.setRGB(x, height - (y + 1), (0xFF << 24 | r << 16 | g << 8 | b))

    }
    val format = "PNG"
    ImageIO.write(image, format, file)
  }

  /**
   * The concatenation order fixes the offsets the render methods assume: sphere at vertex 0 (578
   * vertices), cylinder at 578 (102), half sphere at 680 (306), 986 in all with the defaults.
   * Positions and normals go into two static buffers bound to attributes 0 and 1 as tightly packed
   * float triples, so the shader's inputs must use those locations. Returns the vertex array
   * handle, which initUniformLocation stores.
   */
  def constructVertexArrayObject(): Int = {
    // Vertices and normals for sphere, cylinder and half sphere
    val verticesAndNormals = initSphere
    val verticesAndNormals2 = initCylinder
    val verticesAndNormals3 = initHalfSphere2

    val positionData = verticesAndNormals(0) ++ verticesAndNormals2(0) ++ verticesAndNormals3(0)
    val normalData = verticesAndNormals(1) ++ verticesAndNormals2(1) ++ verticesAndNormals3(1)
    val positionBuffer = BufferUtils.createFloatBuffer(positionData.length);
    positionBuffer.put(positionData);
    positionBuffer.rewind()

    val normalBuffer = BufferUtils.createFloatBuffer(normalData.length);
    normalBuffer.put(normalData);
    normalBuffer.rewind()

    val positionBufferHandle = GL15.glGenBuffers();
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, positionBufferHandle);
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, positionBuffer, GL15.GL_STATIC_DRAW);

    val normalBufferHandle = GL15.glGenBuffers();
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalBufferHandle);
    GL15.glBufferData(GL15.GL_ARRAY_BUFFER, normalBuffer, GL15.GL_STATIC_DRAW);

    // Unbinding here does not detach the data from the vertex array, because glVertexAttribPointer
    // records the buffer bound at its call.
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0)

    // This local shadows the field of the same name; the caller assigns the returned value to the
    // field.
    var vaoHandle = GL30.glGenVertexArrays();
    GL30.glBindVertexArray(vaoHandle);
    // Enable the "position" and "normal" vertex attribute arrays:
    GL20.glEnableVertexAttribArray(0);
    GL20.glEnableVertexAttribArray(1);

    // Associate each vertex attribute (a position or a normal) with the currently bound VBO:
    // (i.e., specify where OpenGL can find position/normal data in the currently bound VBO, and what it looks like)
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, positionBufferHandle);
    GL20.glVertexAttribPointer(0, 3, GL11.GL_FLOAT, false, 0, 0L);

    // Also associate the normal data currently in normalBuffer with
    // the vertex attribute at location 1
    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, normalBufferHandle);
    GL20.glVertexAttribPointer(1, 3, GL11.GL_FLOAT, false, 0, 0L);

    GL15.glBindBuffer(GL15.GL_ARRAY_BUFFER, 0);

    vaoHandle
  }

  /**
   * The first step sets cog, and every step is shifted by that same cog, so motion relative to the
   * first step is kept. cog is set only when trajectory is empty, so it must still be the origin
   * then. The timer picks up the new length on its next tick.
   */
  def appendTrajectory(trajOneStep: Map[Int, Crd]) {
    if (trajectory.length == 0) {
      calculateCenterOfGravityFor(trajOneStep)
    }
    trajectory = trajectory :+ trajOneStep.map { p => (p._1, p._2 - cog) }
  }

  /**
   * Frustum shift sign for each mode: 0 none, 1 (right eye) -1, 2 (left eye) +1, and modes 3 and 4
   * use the current stereoEyeFlag. Any other mode falls back to a symmetric gluPerspective with
   * fovy.
   */
  def projectWith(aspect: Float) {
    renderMode match {
      case 0 => callGlFrustum(aspect, 0)
      case 1 => callGlFrustum(aspect, -1.0)
      case 2 => callGlFrustum(aspect, 1.0)
      case 3 => callGlFrustum(aspect, stereoEyeFlag)
      case 4 => callGlFrustum(aspect, stereoEyeFlag)
      case _ => GLU.gluPerspective(fovy, aspect, zNear, zFar)
    }
  }

  /**
   * Near-plane bounds come from the canvas size in pixels times a2f = 0.5 * zNear / focal, which
   * is 0.00025 here, so at 720 by 540 in mode 0 right is 0.09 and top 0.0675. Modes 3 and 4 halve
   * the width to match their half viewports. A non-zero sign shifts both sides by 0.5 *
   * eyeSeparation * a2f * scale, 0.0000125 in mode 1 with separation 0.1, giving an off-axis
   * frustum.
   */
  def callGlFrustum(aspect: Double, sign: Double): Unit = {
    val bound = canvas.getBounds()
    val width = bound.width.toDouble
    val height = bound.height.toDouble
    val finalAspect = if (0 == sign) aspect else aspect * 0.5
    val scale = renderMode match {
      case 3 | 4 => 0.5
      case _ => 1
    }
    val a2f = 0.5 * zNear / focal
    val eyeMovement = 0.5 * eyeSeparation * a2f * scale
    val right = ((0.5 * width) * scale) * a2f
    val finalRight = right + eyeMovement * sign

    val left = -right
    val finalLeft = left + eyeMovement * sign
    val top = (0.5 * height) * a2f
    val bottom = -top
    GL11.glFrustum(finalLeft, finalRight, bottom, top, zNear, zFar)
  }

  /**
   * OpenGL's projection stack is used only to compute the matrix. It is built there, copied into
   * projectionMatrix for the shader, and the stack is then reset to identity. The matrix mode is
   * left set to projection.
   */
  def resetProjection(aspect: Float): Unit = {
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    projectWith(aspect);
    val projBuffer = BufferUtils.createFloatBuffer(16)
    GL11.glGetFloat(GL11.GL_PROJECTION_MATRIX, projBuffer)
    projBuffer.rewind()
    projectionMatrix.load(projBuffer)
    GL11.glLoadIdentity();

  }

  /**
   * Records the filter for a possible re-prompt and returns null when the dialog is cancelled;
   * otherwise it passes the chosen file to checkExistenceOf.
   */
  def getFileToSave(fileExtensions: Array[String]): File = {
    lastFileExtensions = fileExtensions
    val saveDialog = new FileDialog(shell, SWT.SAVE)
    saveDialog.setFilterExtensions(fileExtensions)
    val fileName = saveDialog.open()
    if (fileName == null) { return null }
    val newFile = new File(fileName)
    checkExistenceOf(newFile)
  }

  /**
   * A file that does not exist yet is returned as is. For an existing file, Yes returns it to be
   * overwritten and No reopens the save dialog with the last filter. This repeats until the name
   * is new, overwriting is confirmed, or the dialog is cancelled, which returns null.
   */
  def checkExistenceOf(file: File): File = {
    if (file.exists()) {
      val box = new MessageBox(shell, SWT.YES | SWT.NO)
      box.setMessage(s"File [${file.getName}] already exists. Will you overwrite it?")
      val result = box.open();
      result match {
        case SWT.YES => return file
        case SWT.NO => return getFileToSave(lastFileExtensions)
      }
    } else {
      return file
    }
  }

}
