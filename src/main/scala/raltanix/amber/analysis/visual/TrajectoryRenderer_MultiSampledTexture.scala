/*
 * Shows a molecular trajectory (an array of steps, each mapping an atom index to a coordinate) as
 * shaded spheres on an SWT window's OpenGL canvas, and records the shown frames into an MP4 file.
 * run calls start, which centres every step on the mean position of the first step, builds the
 * widgets and GL state, then runs the SWT event loop. A 32 ms timer calls drawBuffer, which draws
 * the current step, reads the frame back into the encoder and advances the step while playback is
 * on. The per-step flags bInited (drawn) and bDrawn (captured) control stepping and when encoding
 * ends. Mouse, wheel and key handlers change rotation, zoom, mode and stereo.
 */
package raltanix.amber.analysis.visual

import java.awt.image.BufferedImage
import java.io.File
import java.nio.FloatBuffer

import scala.Array.{canBuildFrom, fallbackCanBuildFrom}

import org.eclipse.swt.SWT
import org.eclipse.swt.events._
import org.eclipse.swt.layout._
import org.eclipse.swt.opengl.{GLCanvas, GLData}
import org.eclipse.swt.widgets.{ Button, Composite, Display, Group, Listener, Shell, Slider, Text }
import org.jcodec.api.awt.AWTSequenceEncoder8Bit
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.{EXTFramebufferMultisample, EXTFramebufferObject, GL11, GLContext}
import org.lwjgl.opengl.GL11._
import org.lwjgl.opengl.GL13.GL_MULTISAMPLE
import org.lwjgl.util.glu.{GLU, Sphere}
import org.lwjgl.util.vector.{Matrix4f, Vector3f}

import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.gui.storage.InfoContainer
import raltanix.tinker.visual.storage.AtomInfo
import javax.imageio.ImageIO

/**
 * Every index in each step's map needs an entry in atomNames, because drawAtom looks names up with
 * apply, which throws on a missing key. When _disp is null the renderer creates its own Display
 * and disposes it when start ends; a Display passed in is left open.
 */
class TrajectoryRenderer_MultiSampledTexture(_trajectory: Array[Map[Int, Crd]], _pName: String, atomNames: Map[Int, String] = Map.empty, _iContainer: InfoContainer = null, _disp: Display = null) extends Runnable {
  type Trajectory = Array[Map[Int, Crd]]

  val pName = _pName

  /**
   * Replaced by calculateCenterOfGravity with a centred copy, so all drawing uses coordinates
   * relative to the first step's mean position.
   */
  var trajectory: Trajectory = _trajectory

  var imageBufferArray = Array.fill[BufferedImage](trajectory.size)(null)
  val iContainer: InfoContainer = _iContainer

  /**
   * First holds the running coordinate sum, then the mean of the first step.
   */
  var cog = new Crd(0, 0, 0)

  private var mapSpecular: FloatBuffer = null
  private var lightPosition: FloatBuffer = null
  private var whiteLight: FloatBuffer = null
  private var diffuseLight: FloatBuffer = null
  private var lModelAmbient: FloatBuffer = null

  /**
   * Eye distance along -z, applied every frame. The wheel subtracts 0.5 per notch: with 3 notches,
   * 30 becomes 28.5. initLightArray reads it only once, so zooming never moves the light.
   */
  private var zScale: Float = 30

  /**
   * Set by render for the step just drawn. drawBuffer moves past a step only once its flag is set.
   * Stereo switching and updateChainFilter clear every flag.
   */
  private var bInited = Array.fill[Boolean](trajectory.size)(false)
  /**
   * Set once a step's frame has been encoded. Each step is therefore encoded at most once, and the
   * movie ends when every flag is true.
   */
  private var bDrawn = Array.fill[Boolean](trajectory.size)(false)

  /**
   * Opened on first use, at 30 frames per second, in the working directory.
   */
  private lazy val enc = AWTSequenceEncoder8Bit.createSequenceEncoder8Bit(new File("test.mp4"), 30)

  /**
   * Makes enc.finish run once, whichever path sees completion first: a capture method, or start
   * when the window closes.
   */
  private var endEncoding = false

  /**
   * lastX and lastY hold the left-button press point; mouseX and mouseY hold the release point.
   */
  private var mouseX, mouseY, lastX, lastY = 0
  private var isHoldingLeftButton = false
  private var lastEventTime: Long = 0l
  /**
   * Spin rates left by the last quick drag. They stay set, so rotateAtom keeps adding to angleX
   * and angleY on every frame until another drag changes them.
   */
  private var rotX, rotY = 0d
  var angleX, angleY = 0d

  var coordinate = new Vector3f();
  var sphere = new Sphere();

  /**
   * render always draws spheres whatever this holds. Only drawMainChain and drawAtomLine read the
   * line modes.
   */
  private var currentMode: Byte = 1
  private val mode_test: Byte = 0
  private val mode_spacefill_atom: Byte = 1
  private val mode_spacefill_amino: Byte = 2
  private val mode_spacefill_asym: Byte = 3
  private val mode_line_atom: Byte = 4
  private val mode_line_amino: Byte = 5
  private val mode_line_asym: Byte = 6

  /**
   * canUseStereo becomes true only when the GL_RENDERER string contains this literal.
   */
  val stereoRendererPattern = """Quadro""".r

  var rendererName: String = ""
  var canUseStereo = false
  var isStereo = false
  var shell: Shell = null
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null
  var slider: Slider = null
  var text: Text = null
  /**
   * Zero-based index of the shown step. The slider and the text box show stepIndex + 1.
   */
  private var stepIndex = 0

  /**
   * Needs the canvas's GL context to be current, so callers run it after GLContext.useContext. It
   * creates a framebuffer and a 4-sample RGBA8 renderbuffer sized to the canvas bounds at call
   * time. Each stereo switch calls it again and creates new objects.
   */
  def initDepth() {
    glClearDepth(1.0);
    // Enables Depth Testing
    glEnable(GL_MULTISAMPLE);
    glEnable(GL_DEPTH_TEST);
    // The Type Of Depth Test To Do
    glDepthFunc(GL_LEQUAL);
    val bound = canvas.getBounds()
    val width = bound.width
    val height = bound.height
    vboID = glGenTextures()
    fboID = EXTFramebufferObject.glGenFramebuffersEXT()
    drbID = EXTFramebufferObject.glGenRenderbuffersEXT()
    EXTFramebufferObject.glBindRenderbufferEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID)
    EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT(EXTFramebufferObject.GL_RENDERBUFFER_EXT, 4, GL_RGBA8, width, height)
    EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, fboID);
    EXTFramebufferObject.glFramebufferRenderbufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT, EXTFramebufferObject.GL_RENDERBUFFER_EXT, drbID)
    // Binding framebuffer 0 again makes later drawing, and readBuffer2's glReadPixels, use the
    // window's own buffers rather than the multisample renderbuffer.
    EXTFramebufferObject.glBindFramebufferEXT(EXTFramebufferObject.GL_FRAMEBUFFER_EXT, 0)
  }

  /**
   * Gives an empty string when there is no InfoContainer; otherwise returns chainID unchanged.
   */
  def initChainID(chainID: String) = {
    if (iContainer == null)
      ""
    else
      chainID
  }

  /**
   * The filter is added to the whole Display, so keys work whichever widget has focus. It is
   * removed when the shell is disposed, so a caller's Display stops calling into this renderer.
   * Keys pressed with Ctrl held are ignored.
   */
  def initShortCut(shell: Shell) {
    val keyFilter = new Listener() {
      def handleEvent(e: org.eclipse.swt.widgets.Event) = {
        e.keyCode match {
          case 0x31 => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_spacefill_atom
          case 0x69 => if ((e.stateMask & SWT.CTRL) == 0) goToStereoMode
          case _ =>
        }
      }
    }
    val filterDisplay = shell.getDisplay()
    filterDisplay.addFilter(SWT.KeyDown, keyFilter)
    shell.addListener(SWT.Dispose, new Listener() {
      def handleEvent(e: org.eclipse.swt.widgets.Event) = filterDisplay.removeFilter(SWT.KeyDown, keyFilter)
    })
  }

  /**
   * The order matters. Centring needs trajectory.head, so an empty trajectory throws here before
   * any window opens. The 32 ms timer set in initDisplay fires only inside the loop below, after
   * initLightArray has filled the buffers that initLight reads.
   */
  def start() {
    calculateCenterOfGravity
    initDisplay
    initLightArray

    try {
      // Runs until the window is closed. The finally block still ends the movie if a draw throws.
      while (!shell.isDisposed()) {
        if (!display.readAndDispatch())
          display.sleep()
      }
    } finally {
      if (!endEncoding)
        finishEncoding
    }
    // Deletes display list names 1 through the step count.
    for (i <- 1 to bInited.size) glDeleteLists(i, 1)
    if (iContainer != null)
      iContainer.removeModelViwer

    // Already false after the finally block above, so enc.finish is not called a second time.
    if (!endEncoding)
      finishEncoding
    println("Disposed GL Display!!")
    shell.dispose()
    // Disposes the Display only if initDisplay created it.
    if (_disp == null)
      display.dispose()
  }

  /**
   * In stereo, draws the step twice into the left and right back buffers, shifted ±0.3 along x,
   * and captures nothing. In mono, clears to grey, draws, and captures the back buffer through
   * readBuffer2. While playing, it then advances the step and wraps: with 5 steps, stepIndex 4
   * goes to 0 and the text shows 1.
   */
  def drawBuffer() {
    if (canUseStereo && isStereo) {
      glDrawBuffer(GL_BACK_LEFT)
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
      glLoadIdentity
      initLight
      glRotated(1, 0, 0, 0)
      glTranslatef(0.3f, 0, -zScale)
      rotateAtom

      render(stepIndex)
      glFlush()
      glDrawBuffer(GL_BACK_RIGHT)
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
      glLoadIdentity
      initLight
      glRotated(-1, 0, 0, 0)
      glTranslatef(-0.3f, 0, -zScale)
      rotateAtom

      render(stepIndex)
      glFlush()
    } else {
      glClearColor(0.5f, 0.5f, 0.5f, 0.0f)

      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
      glLoadIdentity
      initLight
      glTranslatef(0, 0, -zScale)
      rotateAtom

      render(stepIndex)

      glFlush()
      // Reads before the timer's swapBuffers call, because the back buffer's contents are
      // undefined after a swap.
      readBuffer2(GL_BACK)
    }
    if (runningTrajectory) {
      if (stepIndex < trajectory.size - 1) {
        if (bInited(stepIndex))
          stepIndex += 1
      } else {
        stepIndex = 0
      }

      // Setting the text fires its ModifyListener, which ignores changes while playing.
      text.setText((stepIndex + 1).toString)
      slider.setSelection(stepIndex + 1)
    }
  }

  /**
   * Builds shell > comp > group, a one-column grid holding the canvas, the slider and group2 (step
   * text and Start/Stop button). GLData must be complete before GLCanvas is constructed. To change
   * stereo later, goToStereoMode builds a new canvas.
   */
  def initDisplay() {
    if (display == null)
      display = new Display()
    shell = new Shell(display)
    shell.setLayout(new FillLayout())
    shell.setText(_pName)
    shell.setSize(1024, 768)

    comp = new Composite(shell, SWT.NONE)
    comp.setLayout(new FillLayout())

    // ここではGLDataの設定のみ行っておき
    glData = new GLData()
    glData.doubleBuffer = true
    glData.stereo = false

    glData.accumAlphaSize = 1 /*  指定した場合の数字の 1, 2, 4 の違いは何だろう？（下のalphaSizeは透過色） */
    glData.alphaSize = 1
    glData.stencilSize = 0
    println("---[Before]-----------")
    println(s"glData.greenSize:${glData.greenSize}")
    println(s"glData.samples:${glData.samples}")
    println(s"glData.sampleBuffers:${glData.sampleBuffers}")

    val cLayout = new GridLayout()
    cLayout.numColumns = 1
    cLayout.marginRight = 0
    cLayout.marginHeight = 0

    gridDataForGLCanvas.widthHint = 960
    gridDataForGLCanvas.heightHint = 720
    gridDataForGLCanvas.verticalSpan = 1
    group = new Group(comp, SWT.MULTI | SWT.BORDER)
    group.setLayout(cLayout)
    canvas = new GLCanvas(group, SWT.NONE, glData)
    canvas.setSize(480, 360)
    canvas.setLayoutData(gridDataForGLCanvas)
    // OpenGLの処理を canvas にさせるように設定します
    canvas.setCurrent()

    // LWJGL now sends GL calls to this canvas. glGetString and initDepth below depend on it.
    GLContext.useContext(canvas)

    // canvasが変形する際に OpenGL も設定を変えてやる必要あり
    canvas.addListener(SWT.Resize, new Listener {
      def handleEvent(event: org.eclipse.swt.widgets.Event) {
        val bounds = canvas.getBounds()
        resize(bounds.width, bounds.height)
      }
    })

    gridDataForSlider.widthHint = 480
    gridDataForSlider.heightHint = 60
    gridDataForSlider.verticalSpan = 1
    slider = new Slider(group, SWT.HORIZONTAL)
    slider.setMinimum(1)
    // An SWT slider can select up to its maximum minus its thumb. With the default thumb of 10,
    // the selectable range is 1 to the step count.
    slider.setMaximum(trajectory.size + 10)
    slider.setIncrement(1)
    slider.setLayoutData(gridDataForSlider)
    slider.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {
        // The slider only writes the text. The text listener turns it into stepIndex, and only
        // while paused.
        text.setText(slider.getSelection().toString)

      }
    })

    gridDataForStepText.widthHint = 80
    gridDataForStepText.heightHint = 20
    gridDataForStepText.verticalSpan = 1

    val cLayout2 = new GridLayout()
    cLayout2.numColumns = 2
    cLayout2.marginRight = 0
    cLayout2.marginHeight = 0
    group2 = new Group(group, SWT.MULTI | SWT.BORDER)
    group2.setLayout(cLayout2)

    text = new Text(group2, SWT.HORIZONTAL)
    text.setLayoutData(gridDataForStepText)
    text.setText(stepIndex.toString)
    text.addModifyListener(new ModifyListener() {
      override def modifyText(e: ModifyEvent) {
        if (!runningTrajectory) {
          // Only digits from 1 to the step count give a valid step. Other text is ignored.
          val n = scala.util.Try(text.getText().toInt).getOrElse(0)
          if (n >= 1 && n <= trajectory.size)
            // For example, "3" selects trajectory(2).
            stepIndex = n - 1
        }
      }
    })

    var button = new Button(group2, SWT.HORIZONTAL)
    button.setText("Start")
    button.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent) {
        if (runningTrajectory)
          button.setText("Start")
        else
          button.setText("Stop")
        // drawBuffer and the text listener both read this flag.
        runningTrajectory = !runningTrajectory
      }
    })

    // ショートカットの設定
    initShortCut(shell)
    // マウスイベントの設定
    initMouseEvent(canvas)

    rendererName = glGetString(GL_RENDERER)

    val option = stereoRendererPattern.findFirstIn(rendererName)

    canUseStereo = (option != None)

    println(rendererName)

    // OpenGLのクリア色（何もないときのメイン画面の色）を灰色に設定
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)

    initDepth

    // 透視投影法の視体積
    glMatrixMode(GL_PROJECTION)

    val fovy = 45.0f
    val bound = canvas.getBounds()
    // The Float cast avoids integer division: 960 by 720 gives 1.333 instead of 1.
    val aspect = bound.width / bound.height.asInstanceOf[Float]
    val zNear = 0.1f
    // resize rebuilds the projection with a far plane of 100, so this value of 150 applies only
    // until the first resize event.
    val zFar = 150.0f
    GLU.gluPerspective(fovy, aspect, zNear, zFar);

    // モデルビュー変換行列の設定（光源に対しても効果あり）
    glMatrixMode(GL_MODELVIEW);

    // 画像のきめ細かさに関わる項目
    glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST);

    // まっさらにした上で
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
    glLoadIdentity();

    shell.open()
    println("---[After]-----------")
    println(s"glData.samples:${glData.samples}")
    println(s"glData.sampleBuffers:${glData.sampleBuffers}")

    // The runnable schedules itself again after each frame. It reads the canvas field on every
    // tick, so it follows the canvas that goToStereoMode swaps in, and it stops once that canvas
    // is disposed.
    display.timerExec(32, new Runnable() {
      override def run() {
        if (!canvas.isDisposed) {
          drawBuffer
          canvas.swapBuffers()
          canvas.update()
          display.timerExec(32, this)
        }
      }
    })

  }

  def initLightArray() {
    // 透明度を含めた光の強度
    mapSpecular = BufferUtils.createFloatBuffer(4)
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f).flip();
    // 光源の位置
    lightPosition = BufferUtils.createFloatBuffer(4);
    // With zScale at 30 the position is (0, 0, -15, 30). Because w is not zero, the light is
    // positional, at eye-space point (0, 0, -0.5).
    lightPosition.put(0).put(0).put(-zScale / 2).put(zScale).flip();
    // RGB+透明度のそれぞれの成分の光の強度
    // これらの値ごとに陰影の付き方が変わる
    whiteLight = BufferUtils.createFloatBuffer(4);
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f).flip();
    // 拡散反射光の強度
    // 物体の表面で乱反射してくる光の強度です
    diffuseLight = BufferUtils.createFloatBuffer(4);
    diffuseLight.put(1f).put(1f).put(1f).put(0f).flip();
    // 環境光（間接光）の強度
    lModelAmbient = BufferUtils.createFloatBuffer(4);
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f)
      .put(1.0f).flip();

  }

  /**
   * drawBuffer calls this right after glLoadIdentity, so the light position is transformed by the
   * identity matrix. The light stays fixed to the viewer, and rotateAtom does not move it. With
   * GL_COLOR_MATERIAL enabled, each glColor3f in setColor sets the ambient and diffuse material.
   */
  private def initLight() {

    // 陰影付けの方法
    // GL_SMOOTH だとグラデーションがかかって滑らかな感じになる
    glShadeModel(GL_SMOOTH);

    // 上で指定した透明度を含めた光の強度を使う
    glMaterial(GL_FRONT, GL_SPECULAR, mapSpecular);
    glMaterialf(GL_FRONT, GL_SHININESS, 10.0f);

    // 光源の設定
    // 上で設定した値を使う
    glLight(GL_LIGHT0, GL_POSITION, lightPosition);
    glLight(GL_LIGHT0, GL_SPECULAR, whiteLight);
    glLight(GL_LIGHT0, GL_DIFFUSE, diffuseLight);

    glLightModel(GL_LIGHT_MODEL_AMBIENT, lModelAmbient);

    // ライティングの有効化
    glEnable(GL_LIGHTING);
    // 光源0番の有効化
    glEnable(GL_LIGHT0);

    glEnable(GL_COLOR_MATERIAL);
    glColorMaterial(GL_FRONT, GL_AMBIENT_AND_DIFFUSE);

    glEnable(GL_CULL_FACE); // カリングの有効化
    glCullFace(GL_BACK); // 裏面のカリング
    glEnable(GL_NORMALIZE); // 法線の正規化の有効化

    glEnable(GL_AUTO_NORMAL)

  }

  /**
   * Object names created in initDepth; vboID holds a texture name.
   */
  private var vboID = 0
  private var fboID = 0
  private var drbID = 0

  /**
   * glPushMatrix and glPopMatrix keep each atom's translation from adding to the next. The name
   * sets both colour and radius. Names getRadius does not know give radius 0, so they draw no
   * visible sphere.
   */
  private[this] val drawAtom = (crd: Crd, index: Int) => {
    glPushMatrix()
    glTranslated(crd.x, crd.y, crd.z)
    setColor(atomNames(index))
    sphere.draw(getRadius(atomNames(index)), 0x10, 0x10)
    glPopMatrix()
  }

  /**
   * Emits one vertex into a line strip that a caller has already opened. When the chain ID
   * changes, it ends the strip and opens a new one, so separate chains are not joined.
   */
  private[this] val drawMainChain = (atomInfo: AtomInfo) => {
    // チェインが切り替わったら線を切る
    if (lastAtom != null && lastAtom.getChainID() != atomInfo.getChainID()) {
      glEnd()
      glBegin(GL_LINE_STRIP)
    }
    lastAtom = atomInfo
    currentMode match {
      case `mode_line_atom` => setColor(atomInfo.getAtomSymbol())
      case `mode_line_amino` => setColorAAWise(atomInfo.getResidueName())
      case `mode_line_asym` => setColorAsymmetryWise(atomInfo.getChainID())
      case _ =>
    }
    glVertex3d(atomInfo.getXCoordinate(), atomInfo.getYCoordinate(), atomInfo.getZCoordinate())
  }

  /**
   * Marks the step as drawn, which lets drawBuffer step past it.
   */
  private def render(stepIndex: Int) {

    drawAtomSphere(stepIndex)

    bInited(stepIndex) = true
  }

  private def drawAtomSphere(index: Int) {

    sphere.setDrawStyle(GLU.GLU_FILL)
    sphere.setNormals(GLU.GLU_SMOOTH)

    // Each entry is (atom index, coordinate), matching drawAtom's (crd, index) order.
    trajectory(index).foreach { p =>
      drawAtom(p._2, p._1)
    }

  }

  /**
   * The previous vertex's atom. drawAtomLine sets it to null so the first atom never breaks the
   * strip.
   */
  private var lastAtom: AtomInfo = null

  /**
   * The display list name is the mode byte itself (4, 5 or 6). Other modes open no list.
   */
  private def drawAtomLine() {

    lastAtom = null
    currentMode match {
      case `mode_line_atom` => glNewList(mode_line_atom, GL_COMPILE)
      case `mode_line_amino` => glNewList(mode_line_amino, GL_COMPILE)
      case `mode_line_asym` => glNewList(mode_line_asym, GL_COMPILE)
      case _ =>
    }

    glLineWidth(5)
    glBegin(GL_LINE_STRIP)

    glEnd()
    glEndList()

  }

  /**
   * Patterns are anchored and tried in order. "CA" and "CB" match carbon, and "HB12" matches
   * hydrogen (H, one letter, two digits). "OXT" fails the first oxygen pattern because T is not a
   * digit, so the second oxygen pattern catches it. Matching is case-sensitive, so "NA" and "NZ"
   * get 0.
   */
  private def getRadius(atomSymbol: String): Float = {
    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val vChargePattern = """(^EP[12]$)""".r

    atomSymbol match {
      case carbonPattern(_*) => 1.70f
      case "N" => 1.55f
      case oxygenPattern(_*) => 1.52f
      case oxygenPattern2(_*) => 1.52f
      case "MG" => 1.73f
      case "P" => 1.80f
      case "S" => 1.80f
      case "Na" => 2.27f
      case hydrogenPattern(_*) => 1.00f
      case vChargePattern(_*) => 1.00f
      case _ => 0.00f
    }
  }

  /**
   * Uses the same name patterns as getRadius. An unmatched name gets a default colour and is
   * printed.
   */
  private def setColor(atomSymbol: String) {

    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    atomSymbol match {
      case carbonPattern(_*) => glColor3f(0.2f, 0.2f, 0.2f)
      case oxygenPattern(_*) => glColor3f(0.8f, 0.0f, 0.0f)
      case oxygenPattern2(_*) => glColor3f(0.8f, 0.0f, 0.0f)
      case "N" => glColor3f(0.1f, 0.1f, 0.8f)
      case "MG" => glColor3f(0f, 0.39f, 0f)
      case "P" => glColor3f(0.8f, 0.41f, 0.12f)
      case "S" => glColor3f(1.0f, 1.0f, 0.0f)
      case "Na" => glColor3f(0f, 0f, 0.5f)
      case hydrogenPattern(_*) => glColor3f(1f, 1f, 1f)
      case vChargePattern(_*) => glColor3f(1f, 0.4f, 1f)
      case _ =>
        glColor3f(0.3f, 0.5f, 0.5f);
        println("setColor:" + atomSymbol)
    }
  }

  /**
   * Matching ignores case, and residues with similar charge share a colour. A null or empty name
   * leaves the current colour in place.
   */
  private def setColorAAWise(compID: String) {

    if (compID != null && compID != "") {
      compID.toUpperCase match {
        case "LYS" => glColor3f(0.3f, 0.3f, 0.8f)
        case "ARG" => glColor3f(0.3f, 0.3f, 0.8f)
        case "HIS" => glColor3f(0.3f, 0.3f, 0.8f)
        case "ASP" => glColor3f(0.8f, 0.3f, 0.3f)
        case "GLU" => glColor3f(0.8f, 0.3f, 0.3f)
        case "SER" => glColor3f(0.68f, 1.0f, 0.18f)
        case "TYR" => glColor3f(0.68f, 1.0f, 0.18f)
        case "CYS" => glColor3f(0.7f, 0.7f, 0.2f)
        case "MET" => glColor3f(0.7f, 0.7f, 0.2f)
        case _ => glColor3f(0.4f, 0.4f, 0.4f)
      }

    }
  }

  /**
   * Matching ignores case, and chains A to F each get their own colour. A null or empty ID leaves
   * the current colour in place.
   */
  private def setColorAsymmetryWise(asymID: String) {

    if (asymID != null && asymID != "") {
      asymID.toUpperCase match {
        case "A" => glColor3f(0.6f, 0.1f, 0.1f)
        case "B" => glColor3f(0.1f, 0.3f, 0.6f)
        case "C" => glColor3f(0.2f, 0.6f, 0.1f)
        case "D" => glColor3f(0.5f, 0.5f, 0.1f)
        case "E" => glColor3f(0.0f, 0.2f, 0.2f)
        case "F" => glColor3f(0.2f, 0.0f, 0.2f)
        case _ => glColor3f(0.4f, 0.4f, 0.4f)
      }

    }
  }

  /**
   * A left press records the start point and time. A release within 1000 ms sets each spin rate to
   * a quarter of the movement when it exceeds 50 px, and otherwise to 0. For example, 120 px to
   * the right gives rotY = 30, while 40 px gives 0 and stops the spin. A slower drag changes
   * nothing.
   */
  private def initMouseEvent(canvas: GLCanvas) {
    canvas.addMouseListener(new MouseListener() {
      def mouseDoubleClick(e: MouseEvent) {
      }
      def mouseUp(e: MouseEvent) {
        e.button match {
          case 1 =>
            if (isHoldingLeftButton) {
              if (System.currentTimeMillis() - lastEventTime < 1000) {
                mouseX = e.x
                mouseY = e.y
                rotY = if (Math.abs(mouseX - lastX) > 50) (mouseX - lastX) / 4.0f else 0
                rotX = if (Math.abs(mouseY - lastY) > 50) (mouseY - lastY) / 4.0f else 0
              }
              isHoldingLeftButton = false
            }
          case _ =>
        }
      }
      def mouseDown(e: MouseEvent) {
        e.button match {
          case 1 =>
            if (!isHoldingLeftButton) {
              isHoldingLeftButton = true;
              lastX = e.x
              lastY = e.y
              lastEventTime = System.currentTimeMillis();
            }
          case _ =>
        }
      }
    })
    canvas.addMouseWheelListener(new MouseWheelListener() {
      def mouseScrolled(e: MouseEvent) {
        e.count match {
          case 0 =>
          // Positive counts move the model closer and negative counts move it away, by 0.5 per
          // count.
          case _ => scaleView((0.5 * e.count).asInstanceOf[Float])
        }

      }
    });
  }

  private def scaleView(zoomDeg: Float) {
    this.zScale -= zoomDeg
  }

  /**
   * Each frame, angleX grows by rotX·π/180 and is passed to glRotated, which takes degrees: rotX =
   * 30 adds about 0.52 per frame. glRotated normalizes its axis, so a positive rotX gives the same
   * unit axis as the else branch.
   */
  private def rotateAtom() {

    if (Math.abs(rotX) > 0) {
      if (Math.abs(angleX + Math.PI * rotX / 180) == 360)
        angleX = angleX + -angleX
      else
        angleX = angleX + Math.PI * rotX / 180
    }

    if (Math.abs(rotY) > 0) {
      if (Math.abs(angleY + Math.PI * rotY / 180) == 360)
        angleY = angleY + -angleY
      else
        angleY = angleY + Math.PI * rotY / 180
    }

    if (rotX > 0) {
      glRotated(angleX, rotX, 0, 0);
    } else {
      glRotated(angleX, 1, 0, 0);
    }

    if (rotY > 0) {
      glRotated(angleY, 0, rotY, 0);
    } else {
      glRotated(angleY, 0, 1, 0);
    }

  }

  /**
   * Clears only the angles. The spin rates stay, so turning resumes from zero on the next frame.
   */
  private def resetRotation() {

    angleX = 0
    angleY = 0

  }

  /**
   * Puts the vector in the translation column of an identity matrix, applies Matrix4f.rotate about
   * X and then Y (converting angleX and angleY from degrees), and returns the translation column.
   */
  private def getNormalVector(originalVec: Vector3f): Vector3f = {

    // X軸設定
    val result = new Vector3f(1f, 0f, 0f);

    val newMat = new Matrix4f();
    newMat.m03 = originalVec.x;
    newMat.m13 = originalVec.y;
    newMat.m23 = originalVec.z;

    // X軸を中心に回転するラジアン角
    Matrix4f.rotate(Math.toRadians(angleX).toFloat, result, newMat, newMat);

    // Y軸設定
    result.set(0, 1, 0);
    // Y軸を中心に回転するラジアン角
    Matrix4f.rotate(Math.toRadians(angleY).toFloat, result, newMat, newMat);
    result.set(newMat.m03, newMat.m13, newMat.m23);

    result;
  }

  /**
   * An unweighted mean: the divisor is the atom count. Two atoms at (0,0,0) and (2,4,6) give
   * (1,2,3). Subtracting it from every step makes the rotations turn around that point. An empty
   * first step divides 0 by 0 and gives NaN.
   */
  private def calculateCenterOfGravity() {
    var sumOfWeight = 0d
    trajectory.head.foreach { atom =>
      cog = new Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    }
    sumOfWeight = trajectory.head.size
    cog = new Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)

    trajectory = trajectory.map { step =>
      step.map { p =>
        (p._1, p._2 - cog)
      }
    }
  }

  /**
   * Clears every drawn flag, so playback must draw each step again before moving past it.
   */
  def updateChainFilter(newFilter: String) = {
    bInited = Array.fill(bInited.size)(false)

  }

  def handleDisplayResize() {
  }

  /**
   * Rebuilds the viewport and the perspective projection for the new size. drawBuffer resets the
   * modelview each frame, so the translation at the end lasts only until the next frame.
   */
  def resize(width: Float, height: Float) {

    canvas.setSize(width.asInstanceOf[Int], height.asInstanceOf[Int])
    glViewport(0, 0, width.asInstanceOf[Int], height.asInstanceOf[Int])
    glMatrixMode(GL_PROJECTION)
    glLoadIdentity
    val aspect = width / height
    val zNear = 0.1f
    val zFar = 100.0f
    val fovy = 45.0f
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    GLU.gluPerspective(fovy, aspect, zNear, zFar);
    glMatrixMode(GL_MODELVIEW);
    // 画像のきめ細かさに関わる項目
    glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST);

    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)
    glTranslatef(0, 0, -zScale);

  }
  /**
   * These groups and GridData objects are kept as fields so a replacement canvas can use the same
   * parent and layout.
   */
  var group: Group = null
  var group2: Group = null

  val gridDataForGLCanvas = new GridData()
  val gridDataForSlider = new GridData()
  val gridDataForStepText = new GridData()

  /**
   * Each switch flips glData.stereo, disposes the current canvas and builds a new one with the
   * same bounds and layout data. It then makes the new context current, builds new framebuffer
   * objects, adds the mouse and resize listeners again (they went with the old canvas), and clears
   * the drawn flags. The key filter lives on the Display and so survives the swap.
   */
  def goToStereoMode() {
    if (canUseStereo && !isStereo) {
      glData.stereo = true

      val bound = canvas.getBounds()
      group.getChildren().filter(p => p == canvas).foreach(p => p.dispose())
      canvas = new GLCanvas(group, SWT.NONE, glData)

      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)
      initDepth
      GL11.glViewport(0, 0, bound.width, bound.height)
      // マウスイベントの設定
      initMouseEvent(canvas)

      canvas.addListener(SWT.Resize, new Listener {
        def handleEvent(event: org.eclipse.swt.widgets.Event) {
          val bounds = canvas.getBounds()
          resize(bounds.width, bounds.height)
        }
      });

      resize(bound.width, bound.height)

      bInited = Array.fill(bInited.size)(false)
      isStereo = true
    } else if (canUseStereo && isStereo) {

      glData.stereo = false

      val bound = canvas.getBounds()
      group.getChildren().filter(p => p == canvas).foreach(p => p.dispose())
      canvas = new GLCanvas(group, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)
      initDepth
      // マウスイベントの設定
      initMouseEvent(canvas)

      canvas.addListener(SWT.Resize, new Listener {
        def handleEvent(event: org.eclipse.swt.widgets.Event) {
          val bounds = canvas.getBounds()
          resize(bounds.width, bounds.height)
        }
      });

      bInited = Array.fill(bInited.size)(false)
      resize(bound.width, bound.height)

      isStereo = false
    } else {
      println("Can not use Stereo Mode!!")
    }
  }

  /**
   * Captures only when every step has been drawn and the current one is not yet captured.
   * Otherwise it ends the movie once all steps are captured.
   */
  def readBuffer(bufferNumber: Int) {
    // 全ステップの初期化完了後に画像を取得してBufferedImage内に書き込む
    if (bInited.reduceLeft((x, y) => x && y) && !bDrawn(stepIndex)) {

      val bound = canvas.getBounds()
      val width = bound.width
      val height = bound.height

      val bpp = 4
      var buffer = BufferUtils.createByteBuffer(width * height * bpp)
      glReadBuffer(bufferNumber)
      glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

      val file = new File("test_" + stepIndex + ".png")
      val format = "PNG"

      val image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)

      val maxIndex = width * height
      for (
        y <- 0 until height;
        x <- 0 until width
      ) {
        // Byte offset of the pixel in GL's bottom-up RGBA rows. With width 960, pixel (x=2, y=1)
        // starts at (2 + 960) × 4 = 3848.
        val i = (x + width * y) * bpp
        val iNew = x + width * (height - y - 1)
        val r: Int = buffer.get(i) & 0xFF
        val g: Int = buffer.get(i + 1) & 0xFF
        val b: Int = buffer.get(i + 2) & 0xFF
        // GL row y becomes image row height-1-y, so the image is not upside down: with height 720,
        // row 0 becomes row 719. The 0xFF masks turn signed bytes into 0–255.
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
      encodeMovie(image)

      // PNG files are written to the working directory for the first ten step indices only.
      if (stepIndex < 10) {
        ImageIO.write(image, format, file)
      }
      bDrawn(stepIndex) = true
    } else if (bDrawn.reduceLeft((x, y) => x && y) && !endEncoding) {
      finishEncoding
    }
  }

  /**
   * Appends one frame to the movie. In readBuffer2 the step's flag is set only after this call, so
   * the check here fails for the last new step, and readBuffer2's else branch ends the movie on a
   * later tick.
   */
  def encodeMovie(image: BufferedImage) = {
    enc.encodeImage(image);
    if (bDrawn.reduceLeft((x, y) => x && y) && !endEncoding) {
      finishEncoding
    }
  }

  /**
   * The flag is set before finish, so no later path calls finish again even if it throws.
   */
  def finishEncoding() {
    println("Finished encoding")
    endEncoding = true
    enc.finish()
  }

  /**
   * Unlike readBuffer, it captures each step the first time it is shown, without waiting for the
   * others. Frames are therefore appended in the order steps are first seen, which can differ from
   * step order if a step is picked while paused.
   */
  def readBuffer2(bufferNumber: Int) = {
    if (!bDrawn(stepIndex)) {
      val bound = canvas.getBounds()

      val width = bound.width
      val height = bound.height

      val bpp = 4
      var buffer = BufferUtils.createByteBuffer(width * height * bpp)
      glReadBuffer(bufferNumber)
      glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)
      val file = new File("test_" + stepIndex + ".png")
      val format = "PNG"

      val image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB)

      val maxIndex = width * height
      for (
        y <- 0 until height;
        x <- 0 until width
      ) {
        val i = (x + width * y) * bpp
        val iNew = x + width * (height - y - 1)
        val r: Int = buffer.get(i) & 0xFF
        val g: Int = buffer.get(i + 1) & 0xFF
        val b: Int = buffer.get(i + 2) & 0xFF

        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
      encodeMovie(image)

      if (stepIndex < 10) {
        ImageIO.write(image, format, file)
      }
      bDrawn(stepIndex) = true
    } else if (bDrawn.reduceLeft((x, y) => x && y) && !endEncoding) {
      finishEncoding
    }

  }

  /**
   * Starts paused. The Start/Stop button toggles it.
   */
  var runningTrajectory = false

  /**
   * Runs the whole viewer, including its event loop, on the thread that calls run.
   */
  override def run(): Unit = start()

}
