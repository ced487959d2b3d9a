/*
 * Plays back a list of atom coordinate snapshots as lit spheres in an SWT window using LWJGL
 * OpenGL, and records the frames into a movie. start() centres the coordinates, builds the shell,
 * GL canvas, slider, step text and Start button, and then runs the SWT event loop. A 16 ms timer
 * calls drawBuffer, which sets the light and camera, draws the current step from a per-step
 * display list compiled the first time it is shown, and moves to the next step while playback
 * runs. Once every step has a compiled list, each mono frame not yet captured is read back from
 * the back buffer, flipped into a BufferedImage and appended to an MP4 encoder; the encoder is
 * closed when every step is captured or the window closes. Mouse, wheel and key handlers change
 * shared fields (rotation rates, zScale, mode, stereo) that the next timer tick reads.
 */
package raltanix.amber.analysis.visual

import java.io.File
import java.nio._

import scala.util.matching.Regex

import org.eclipse.swt.SWT
import org.eclipse.swt.events.MouseEvent
import org.eclipse.swt.events.MouseListener
import org.eclipse.swt.events.MouseWheelListener
import org.eclipse.swt.events.ModifyListener
import org.eclipse.swt.events.ModifyEvent
import org.eclipse.swt.events.SelectionAdapter
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.layout.GridData
import org.eclipse.swt.layout.GridLayout
import org.eclipse.swt.opengl.GLCanvas
import org.eclipse.swt.opengl.GLData
import org.eclipse.swt.widgets.Display
import org.eclipse.swt.widgets.Event
import org.eclipse.swt.widgets.Group
import org.eclipse.swt.widgets.Listener
import org.eclipse.swt.widgets.Shell
import org.eclipse.swt.widgets.Slider
import org.eclipse.swt.widgets.Text
import org.eclipse.swt.widgets.Button
import org.eclipse.swt.widgets.Composite
import org.eclipse.swt.graphics.Rectangle
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL13
import org.lwjgl.opengl.GLContext
import org.lwjgl.util.glu.GLU
import org.lwjgl.util.glu.Sphere
import org.lwjgl.BufferUtils
import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.gui.storage.InfoContainer
import raltanix.tinker.visual.storage.AtomInfo
import org.lwjgl.util.vector.Matrix4f
import org.lwjgl.util.vector.Vector3f
import javax.imageio.ImageIO
import java.awt.image.BufferedImage
import org.jcodec.api.awt.AWTSequenceEncoder8Bit

/**
 * Each trajectory element is one step mapping atom index to coordinate. atomNames must hold a name
 * for every atom index that appears, because drawAtom looks it up with Map.apply, which throws on
 * a missing key. A null _disp makes initDisplay create its own Display, which start then disposes
 * on exit.
 */
class TrajectoryRenderer(_trajectory: Array[Map[Int, Crd]], _pName: String, atomNames: Map[Int, String] = Map.empty, _iContainer: InfoContainer = null, _disp: Display = null) extends java.lang.Runnable {
  type Trajectory = Array[Map[Int, Crd]]

  val pName = _pName
  /**
   * Replaced by the centred copy in calculateCenterOfGravity, so drawing always sees coordinates
   * relative to the first step's mean position.
   */
  var trajectory: Trajectory = _trajectory
   var imageBufferArray:Array[BufferedImage]=Array.fill[BufferedImage](trajectory.length)(null)
  val iContainer = _iContainer
  /**
   * Starts at the origin and becomes the first step's mean position; calculateCenterOfGravity adds
   * into its current value, so it must run only once.
   */
  var cog: Crd = Crd(0.0, 0.0, 0.0)

  private var mapSpecular: FloatBuffer = null;
  private var lightPosition: FloatBuffer = null;
  private var whiteLight: FloatBuffer = null;
  private var diffuseLight: FloatBuffer = null;
  private var lModelAmbient: FloatBuffer = null;
  /**
   * Camera distance: every frame translates by -zScale along z, and the mouse wheel lowers or
   * raises it. initLightArray also reads it once, for the light position.
   */
  private var zScale: Float = 130f

  /**
   * Entry i is true once display list i+1 has been compiled in the current GL context. render sets
   * it, and a stereo toggle or updateChainFilter clears every entry so the lists are rebuilt.
   */
  private var bInited: Array[Boolean] = Array.fill[Boolean](trajectory.length)(false)
  /**
   * Entry i is true once step i's frame has been appended to the movie; nothing clears it.
   */
  private var bDrawn: Array[Boolean] = Array.fill[Boolean](trajectory.length)(false)
  /**
   * Created when the renderer is constructed, so test.mp4 in the working directory is opened
   * before any window exists; frames are encoded at 30 per second.
   */
  private var enc:AWTSequenceEncoder8Bit=AWTSequenceEncoder8Bit.createSequenceEncoder8Bit(new File("test.mp4"),30)
  /**
   * Set by finishEncoding; each caller checks it, so the encoder is finished at most once.
   */
  private var endEncoding = false
  
  private var mouseX: Int = 0
  private var mouseY: Int = 0
  private var lastX: Int = 0
  private var lastY: Int = 0
  /**
   * A left press stores its position and time and sets this flag; mouseUp turns a press into
   * rotation only while the flag is set.
   */
  private var isHoldingLeftButton: Boolean = false
  private var lastEventTime: Long = 0
  /**
   * Per-frame rotation rates set by a left-button drag. rotateAtom adds them to angleX and angleY
   * on every frame, so the model keeps spinning until a later drag changes them.
   */
  private var rotX: Double = 0
  private var rotY: Double = 0
  var angleX: Double = 0
  var angleY: Double = 0
  var coordinate: Vector3f = new Vector3f()
  var sphere: Sphere = new Sphere()
  /**
   * Drawing mode, matched by its numeric value against the mode_ constants below; the 1 key sets
   * it to mode_spacefill_atom.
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
   * Matched anywhere in the GL_RENDERER string; a match enables canUseStereo.
   */
  val stereoRendererPattern: Regex = """Quadro""".r
  var rendererName: String = ""
  var canUseStereo: Boolean = false
  var isStereo: Boolean = false
  var shell: Shell = null
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null
  var slider: Slider = null
  var text: Text = null
  private var stepIndex: Int = 0
  /**
   * Previous vertex given to drawMainChain, used to detect a change of chain; drawAtomLine resets
   * it to null before starting a new strip.
   */
  private var lastAtom: AtomInfo = null
  val gridDataForGLCanvas: GridData = new GridData()
  val gridDataForSlider: GridData = new GridData()
  val gridDataForStepText: GridData = new GridData()

  var group: Group = null
  var group2: Group = null
  var runningTrajectory: Boolean = false;
  /**
   * Push and pop keep one atom's translation from carrying over to the next. Radius and colour
   * come from the atom's name, and the sphere is tessellated with 16 slices and 16 stacks.
   */
  private[this] val drawAtom: (Crd, Int) => Unit = (crd, index) => {
    GL11.glPushMatrix()
    GL11.glTranslated(crd.x, crd.y, crd.z)
    setColor(atomNames(index))
    sphere.draw(getRadius(atomNames(index)), 16, 16)
    GL11.glPopMatrix()
  }

  /**
   * When the chain ID differs from the previous atom's, the open line strip is ended and a new one
   * begun, so separate chains are not joined by a line. Modes 4, 5 and 6 colour the vertex by atom
   * symbol, residue name or chain ID; any other mode keeps the current colour.
   */
  private[this] val drawMainChain: (AtomInfo) => Unit = atomInfo => {
    if (lastAtom != null) {
      if (lastAtom.getChainID != atomInfo.getChainID()) {
        GL11.glEnd();
        GL11.glBegin(GL11.GL_LINE_STRIP);
      }
    }
    lastAtom = atomInfo
    currentMode match {
      case 0x04 ⇒ setColor(atomInfo.getAtomSymbol)
      case 0x05 ⇒ setColorAAWise(atomInfo.getResidueName)
      case 0x06 ⇒ setColorAsymmetryWise(atomInfo.getChainID)
      case _ ⇒
    }

    GL11.glVertex3d(atomInfo.getXCoordinate, atomInfo.getYCoordinate, atomInfo.getZCoordinate);
  }

  def initDepth(): Unit = {

    GL11.glClearDepth(1.0f); // Enables Clearing Of The Depth Buffer
    GL11.glEnable(GL13.GL_MULTISAMPLE);
    GL11.glEnable(GL11.GL_DEPTH_TEST); // Enables Depth Testing
    GL11.glDepthFunc(GL11.GL_LEQUAL); // The Type Of Depth Test To Do

  }

  /**
   * Returns an empty chain ID when no info container was given, and returns the argument unchanged
   * otherwise.
   */
  def initChainID(chainID: String): String = {
    if (iContainer == null) ""
    else chainID
  }

  def initShortCut(shell: Shell): Unit = {
    val shortCutDisplay = shell.getDisplay()
    // Registered on the Display rather than on a widget, so it sees key-downs before any widget
    // does. The shell's dispose listener below removes it, so it does not outlive the window.
    val shortCutFilter: Listener = new Listener {

      override def handleEvent(e: Event): Unit = {
        e.keyCode match {
          case 49 ⇒ // '1' key
            if ((e.stateMask & SWT.CTRL) == 0)
              currentMode = mode_spacefill_atom
          case 105 ⇒ // 'i' key
            if ((e.stateMask & SWT.CTRL) == 0) {
              // Switches between stereo and mono; on a renderer without stereo, goToStereoMode
              // only prints a message.
              goToStereoMode()
            }
          case _ ⇒

        }
      }
    }
    shortCutDisplay.addFilter(SWT.KeyDown, shortCutFilter)
    shell.addListener(SWT.Dispose, new Listener() {
      def handleEvent(event: Event): Unit = {
        shortCutDisplay.removeFilter(SWT.KeyDown, shortCutFilter)
      }
    });
  }

  /**
   * The trajectory is centred before any drawing, and the display lists 1..n are deleted while
   * the shell is being disposed, before its canvas goes. The Display is disposed only when it was
   * created here.
   */
  def start(): Unit = {
    // Runs before initDisplay, so every display list is compiled from the centred coordinates.
    calculateCenterOfGravity
    initDisplay

    // The light buffers are filled before the event loop starts. The draw timer scheduled in
    // initDisplay only fires from readAndDispatch, so initLight never reads null buffers.
    initLightArray

    //render loop 
    while (!shell.isDisposed()) {
      // Dispatches pending events, including the draw timer, and sleeps when none are queued; the
      // loop ends when the shell is closed.
      if (!display.readAndDispatch()) {
        display.sleep();
      }
    }
    // dispose resources
    if (!endEncoding) finishEncoding()
    // By this point any unfinished movie has been finalised; an info container, when one was
    // given, is told the viewer has closed.
    if (iContainer != null) iContainer.removeModelViwer()
    println("Disposed GL Display!!")
    
    shell.dispose();
    if (_disp == null) display.dispose();
  }

  def drawBuffer(): Unit = {

    // Stereo needs both a renderer that offers it and the stereo canvas created by goToStereoMode.
    // The scene is drawn twice, into the left and right back buffers, with the eye shifted 0.3
    // units to each side.
    if (canUseStereo && isStereo) {
      GL11.glDrawBuffer(GL11.GL_BACK_LEFT)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      // Each eye starts from identity, so one eye's offset and rotation do not build on the
      // other's.
      GL11.glLoadIdentity();
      initLight(); // Position the light
      GL11.glRotated(1.0, 0.0, 0.0, 0.0);
      GL11.glTranslatef(0.3f, 0.0f, -zScale); // Move into the screen by zScale
      rotateAtom

      render(stepIndex)
      GL11.glFlush();

      GL11.glDrawBuffer(GL11.GL_BACK_RIGHT)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      GL11.glLoadIdentity();
      initLight(); // Position the light
      GL11.glRotated(-1.0, 0.0, 0.0, 0.0);
      GL11.glTranslatef(-0.3f, 0.0f, -zScale); // Move into the screen by zScale
      rotateAtom

      render(stepIndex)
      GL11.glFlush();

    } else {
      // Mono path; only this path reads the frame back for the movie.
      GL11.glDrawBuffer(GL11.GL_BACK);
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
      GL11.glLoadIdentity(); // Reset the current modelview matrix
      initLight(); // Position the light
      GL11.glTranslatef(0.0f, 0.0f, -zScale); // Move into the screen by zScale
      rotateAtom

      render(stepIndex)

      GL11.glFlush();
      // Read here, before the timer calls swapBuffers, while the back buffer still holds this
      // frame.
      readBuffer(GL11.GL_BACK)
    }

    // During playback each frame moves to the next step, wrapping from the last step back to 0;
    // with 3 steps the order is 0, 1, 2, 0. Setting the text fires its modify listener, which
    // ignores changes while playback runs.
    if (runningTrajectory) {
      if (stepIndex < (trajectory.length - 1)) {
        if (bInited(stepIndex)) stepIndex += 1

      } else stepIndex = 0
      text.setText(stepIndex.toString)
      slider.setSelection(stepIndex)
    }

  }

  def initDisplay(): Unit = {
    // Reuses a Display given to the constructor, so the renderer can run inside an existing SWT
    // application.
    if (display == null) display = new Display();

    shell = new Shell(display);
    shell.setLayout(new FillLayout());
    shell.setText(_pName);
    shell.setSize(1024, 768);
    shell.addListener(SWT.Dispose, new Listener() {
      def handleEvent(event: Event): Unit = {
        if (canvas != null && !canvas.isDisposed()) {
          // glDeleteLists acts on the current context, so the canvas context is made current
          // first.
          canvas.setCurrent()
          GLContext.useContext(canvas)
          for (i <- 1 to bInited.length) GL11.glDeleteLists(i, 1);
        }
      }
    });

    comp = new Composite(shell, SWT.NONE);
    comp.setLayout(new FillLayout());
    //  init vars
    glData = new GLData();
    glData.doubleBuffer = true;
    glData.depthSize = 24; // a depth buffer, or spheres overlap in drawing order
    glData.stereo = false;

    glData.accumAlphaSize = 1;
    glData.alphaSize = 1;
    glData.stencilSize = 0;

    println("---[Before]-----------");
    println("glData.greenSize:" + glData.greenSize);
    println("glData.samples:" + glData.samples);
    println("glData.sampleBuffers:" + glData.sampleBuffers);
    // The outer group has one column: the canvas, the slider, then a row holding the step text and
    // the Start button.
    val cLayout = new GridLayout()
    cLayout.numColumns = 1
    cLayout.marginRight = 0
    cLayout.marginHeight = 0

    gridDataForGLCanvas.widthHint = 480
    gridDataForGLCanvas.heightHint = 360
    gridDataForGLCanvas.verticalSpan = 1

    group = new Group(comp, SWT.BORDER | SWT.MULTI);
    group.setLayout(cLayout);
    //  init canvas
    canvas = new GLCanvas(group, SWT.NONE, glData);
    canvas.setSize(480, 360);
    canvas.setLayoutData(gridDataForGLCanvas)
    // GL calls go to the current context, so it is made current before glGetString and the state
    // setup below.
    canvas.setCurrent();
    GLContext.useContext(canvas)
    // Rebuilds the viewport and projection to match the canvas's new size.
    canvas.addListener(SWT.Resize, new Listener() {
      def handleEvent(event: Event): Unit = {
        var bounds: Rectangle = canvas.getBounds();
        resize(bounds.width, bounds.height)
      }
    });
    gridDataForSlider.widthHint = 480
    gridDataForSlider.heightHint = 60
    gridDataForSlider.verticalSpan = 1

    slider = new Slider(group, SWT.HORIZONTAL)
    slider.setMinimum(1);
    slider.setMaximum(trajectory.length + 10);
    slider.setIncrement(1);
    slider.setLayoutData(gridDataForSlider)
    // Moving the slider writes its value into the step text; while playback is stopped, the text's
    // modify listener then jumps to that value minus one, so slider value 5 selects step index 4.
    slider.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent): Unit = {
        text.setText(slider.getSelection.toString)
      }
    });
    gridDataForStepText.widthHint = 80
    gridDataForStepText.heightHint = 20
    gridDataForStepText.verticalSpan = 1

    // Two columns, so the step text and the Start button sit side by side.
    val cLayout2 = new GridLayout()
    cLayout2.numColumns = 2
    cLayout2.marginRight = 0
    cLayout2.marginHeight = 0
    group2 = new Group(group, SWT.BORDER | SWT.MULTI);
    group2.setLayout(cLayout2);

    text = new Text(group2, SWT.HORIZONTAL)
    text.setLayoutData(gridDataForStepText)
    text.setText(stepIndex.toString)
    text.addModifyListener(new ModifyListener {
      override def modifyText(e: ModifyEvent): Unit = {
        if (!runningTrajectory)
          // The text holds a 1-based step while stopped: typing 5 shows step index 4. Text that is
          // not a step number from 1 to the step count is ignored.
          scala.util.Try(text.getText.toInt - 1).toOption
            .filter(i => i >= 0 && i < trajectory.length)
            .foreach(i => stepIndex = i)
      }
    })
    
    val button = new Button(group2, SWT.HORIZONTAL)
    button.setText("Start")

    // The label shows what the next click will do: Stop while playing, Start while stopped.
    button.addSelectionListener(new SelectionAdapter() {
      override def widgetSelected(e: SelectionEvent): Unit = {
        if (runningTrajectory) button.setText("Start") else button.setText("Stop")
        runningTrajectory = !runningTrajectory
      }
    });
    

    
    // The key filter and mouse handlers share state with drawBuffer through the renderer's fields.
    initShortCut(shell)
    initMouseEvent(canvas)

    // stereo rendering is only offered on matching renderers
    rendererName = GL11.glGetString(GL11.GL_RENDERER);
    // findFirstIn searches the whole renderer name, so any renderer string that contains the
    // pattern counts.
    canUseStereo = stereoRendererPattern.findFirstIn(rendererName).isDefined

    println(rendererName);
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f); // Grey Background
    initDepth()
    GL11.glMatrixMode(GL11.GL_PROJECTION)
    // The first projection uses the 480x360 canvas size set above, an aspect of about 1.33, with
    // the far plane at 150; the resize listener later replaces it with a far plane of 1000.
    var fovy: Float = 45
    var bound: Rectangle = canvas.getBounds()
    var aspect: Float = bound.width.toFloat / bound.height
    var zNear = 0.1f
    var zFar = 150f
    GLU.gluPerspective(fovy, aspect, zNear, zFar);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); // Clear The Screen And The Depth Buffer
    GL11.glLoadIdentity();

    shell.open();
    //debug 
    println("---[After]-----------");
    println("glData.samples:" + glData.samples);
    println("glData.sampleBuffers:" + glData.sampleBuffers);

    // Redraws about every 16 ms, close to 60 frames per second. The callback reschedules itself
    // and stops once the canvas is disposed. It reads the canvas field on every tick, so after a
    // stereo toggle it follows the new canvas.
    display.timerExec(16, new Runnable() {
      def run(): Unit = {
        if (canvas.isDisposed()) return ;
        
        drawBuffer();
        canvas.update()
        // Swapping after drawBuffer makes the finished back buffer visible.
        canvas.swapBuffers();
        display.timerExec(16, this);
      }
    });
  }

  /**
   * Each buffer holds four floats and is flipped so that GL reads from position 0.
   */
  def initLightArray(): Unit = {
    mapSpecular = BufferUtils.createFloatBuffer(4)
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f).flip();

    lightPosition = BufferUtils.createFloatBuffer(4)
    // With w equal to zScale the light is positional, at (0, 0, -zScale/2) divided by w, which is
    // (0, 0, -0.5) for the starting zScale of 130. It is computed only once, so later zooming does
    // not move it.
    lightPosition.put(0.0f).put(0.0f).put(-zScale / 2f).put(zScale).flip()

    whiteLight = BufferUtils.createFloatBuffer(4);
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f).flip();

    diffuseLight = BufferUtils.createFloatBuffer(4);
    diffuseLight.put(1.0f).put(1.0f).put(1.0f).put(0.0f).flip();

    lModelAmbient = BufferUtils.createFloatBuffer(4);
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f).put(1.0f).flip();
  }

  /**
   * Called every frame right after glLoadIdentity. The light position is transformed by the
   * current modelview, so the light stays fixed to the camera while the model rotates.
   */
  private def initLight(): Unit = {
    GL11.glShadeModel(GL11.GL_SMOOTH); // Enables Smooth Color Shading
    GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, mapSpecular); // Sets Up Material Specular
    GL11.glMaterialf(GL11.GL_FRONT, GL11.GL_SHININESS, 10.0f); // Sets Material Shininess
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition); // Sets Light Position
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_SPECULAR, whiteLight); // Sets Up Specular Light
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuseLight); // Sets Up Diffuse Light
    GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, lModelAmbient); // Sets The Ambient Light
    GL11.glEnable(GL11.GL_LIGHTING); // Enables Lighting
    GL11.glEnable(GL11.GL_LIGHT0); // Enables Light0
    // Colour material lets each glColor3f call from setColor set a sphere's ambient and diffuse
    // colour.
    GL11.glEnable(GL11.GL_COLOR_MATERIAL) // Enables Color Material
    GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE)
    // enable typical backface culling
    GL11.glEnable(GL11.GL_CULL_FACE)
    GL11.glCullFace(GL11.GL_BACK)
    GL11.glEnable(GL11.GL_NORMALIZE)
    GL11.glEnable(GL11.GL_AUTO_NORMAL);
  }

  /**
   * Compiles a step's list the first time the step is shown and replays it on later frames, so
   * each step's spheres are tessellated once per GL context.
   */
  private def render(stepIndex: Int): Unit = {
    if (!bInited(stepIndex)) {
      drawAtomSphere(stepIndex)
      bInited(stepIndex) = true
    } else {
      GL11.glPushMatrix()
      // display lists are numbered from 1, see drawAtomSphere
      GL11.glCallList(stepIndex + 1)
      GL11.glPopMatrix()
    }

  }

  private def drawAtomSphere(index: Int): Unit = {
    sphere.setDrawStyle(GLU.GLU_FILL);
    sphere.setNormals(GLU.GLU_SMOOTH);
    // GL rejects list name 0, so step i is stored as list i+1; render calls the same number, and
    // the shell's dispose listener deletes lists 1 to n.
    GL11.glNewList(index + 1, GL11.GL_COMPILE);
    // Map entries are (atom index, coordinate) pairs, which are passed to drawAtom in the opposite
    // order.
    trajectory(index).foreach(x ⇒ drawAtom(x._2, x._1))
    GL11.glEndList();
  }

  private def drawAtomLine(): Unit = {
    // Cleared so that the first atom of the new strip is not compared with a chain from an earlier
    // build.
    lastAtom = null
    currentMode match {
      case 0x04 ⇒ GL11.glNewList(mode_line_atom, GL11.GL_COMPILE);
      case 0x05 ⇒ GL11.glNewList(mode_line_amino, GL11.GL_COMPILE);
      case 0x06 ⇒ GL11.glNewList(mode_line_asym, GL11.GL_COMPILE);
      case _ ⇒
    }
    GL11.glLineWidth(5)
    GL11.glBegin(GL11.GL_LINE_STRIP);
    GL11.glEnd();
    GL11.glEndList();
  }

  /**
   * Chooses the radius from the atom name by the first case that matches: C plus at most one
   * capital (CA); H plus an optional capital and up to two digits (HB12); EP1 or EP2; O plus an
   * optional capital and digit (OD1); or OXT. The exact names N, MG, P, S and Na come after these.
   * Any other name gets 0, which gives a sphere of zero radius.
   */
  private def getRadius(atomSymbol: String): Float = {
    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val vChargePattern = """(^EP[12]$)""".r

    atomSymbol match {
      case carbonPattern(_)   ⇒ 1.7f
      case hydrogenPattern(_) ⇒ 1.0f
      case vChargePattern(_)  ⇒ 1.0f
      case oxygenPattern(_)   ⇒ 1.52f
      case oxygenPattern2(_)  ⇒ 1.52f
      case "N"                ⇒ 1.55f
      case "MG"               ⇒ 1.73f
      case "P"                ⇒ 1.80f
      case "S"                ⇒ 1.80f
      case "Na"               ⇒ 2.27f
      case _                  ⇒ 0f
    }
  }

  /**
   * Uses the same name patterns as getRadius. Names that match nothing get a muted teal and are
   * printed to standard output.
   */
  private def setColor(atomSymbol: String): Unit = {
    val carbonPattern = """(^C[A-Z]{0,1}$)""".r
    val hydrogenPattern = """(^H[A-Z]{0,1}[1-9]{0,2}$)""".r
    val oxygenPattern = """(^O[A-Z]{0,1}[1-9]{0,1}$)""".r
    val oxygenPattern2 = """(^OXT$)""".r
    val vChargePattern = """(^EP[12]$)""".r
    atomSymbol match {
      case carbonPattern(_)   ⇒ GL11.glColor3f(0.2f, 0.2f, 0.2f);
      case oxygenPattern(_)   ⇒ GL11.glColor3f(0.8f, 0.0f, 0.0f);
      case oxygenPattern2(_)  ⇒ GL11.glColor3f(0.8f, 0.0f, 0.0f);
      case "N"                ⇒ GL11.glColor3f(0.1f, 0.1f, 0.8f);
      case "MG"               ⇒ GL11.glColor3f(0.0f, 0.39f, 0.0f);
      case "P"                ⇒ GL11.glColor3f(0.8f, 0.41f, 0.12f);
      case "S"                ⇒ GL11.glColor3f(1.0f, 1.0f, 0.0f);
      case "Na"               ⇒ GL11.glColor3f(0.0f, 0.0f, 0.5f);

      case hydrogenPattern(_) ⇒ GL11.glColor3f(1.0f, 1.0f, 1.0f);
      case vChargePattern(_)  ⇒ GL11.glColor3f(1.0f, 0.4f, 1.0f);
      case _ ⇒ {
        GL11.glColor3f(0.3f, 0.5f, 0.5f)
        println("setColor:" + atomSymbol);
      }
    }
  }

  /**
   * Colours by residue name, ignoring case. A null or empty name leaves the current colour
   * unchanged, and residues not listed get grey.
   */
  private def setColorAAWise(compID: String): Unit = {
    if (compID != null && compID != "")
      compID.toUpperCase() match {
        case "LYS" | "ARG" | "HIS" ⇒ GL11.glColor3f(0.3f, 0.3f, 0.8f);
        case "ASP" | "GLU"         ⇒ GL11.glColor3f(0.8f, 0.3f, 0.3f);
        case "SER" | "TYR"         ⇒ GL11.glColor3f(0.68f, 1.0f, 0.18f);
        case "CYS" | "MET"         ⇒ GL11.glColor3f(0.7f, 0.7f, 0.2f);
        case _                     ⇒ GL11.glColor3f(0.4f, 0.4f, 0.4f);
      }
  }

  /**
   * Colours chains A to F, ignoring case. A null or empty ID leaves the current colour unchanged,
   * and any other chain gets grey.
   */
  private def setColorAsymmetryWise(asymID: String): Unit = {
    if (asymID != null && asymID != "")
      asymID.toUpperCase() match {
        case "A" ⇒ GL11.glColor3f(0.6f, 0.1f, 0.1f);
        case "B" ⇒ GL11.glColor3f(0.1f, 0.3f, 0.6f);
        case "C" ⇒ GL11.glColor3f(0.2f, 0.6f, 0.1f);
        case "D" ⇒ GL11.glColor3f(0.5f, 0.5f, 0.1f);
        case "E" ⇒ GL11.glColor3f(0.0f, 0.2f, 0.2f);
        case "F" ⇒ GL11.glColor3f(0.2f, 0.0f, 0.2f);
        case _   ⇒ GL11.glColor3f(0.4f, 0.4f, 0.4f);
      }
  }

  private def initMouseEvent(canvas: GLCanvas): Unit = {

    canvas.addMouseListener(new MouseListener() {

      override def mouseDoubleClick(e: MouseEvent): Unit = {}

      // A left drag becomes rotation only when it is released within one second of the press, and
      // only on an axis where the pointer moved more than 50 pixels. Moving 120 px right and 20 px
      // down gives rotY 30 and rotX 0. A slower release just ends the drag and keeps the old
      // rates.
      override def mouseUp(e: MouseEvent): Unit = {

        e.button match {
          case 1 ⇒
            if (isHoldingLeftButton) {
              if (System.currentTimeMillis() - lastEventTime < 1000) {

                mouseX = e.x;
                mouseY = e.y
                // Horizontal motion turns the model about the y axis, and vertical motion turns it
                // about the x axis.
                rotY = if (Math.abs(mouseX - lastX) > 50) (mouseX - lastX) / 4.0f else 0
                rotX = if (Math.abs(mouseY - lastY) > 50) (mouseY - lastY) / 4.0f else 0
              }

              isHoldingLeftButton = false
            }
          case _ ⇒

        }

      }

      override def mouseDown(e: MouseEvent): Unit = {

        e.button match {
          case 1 ⇒
            // Further presses are ignored while a left drag is in progress.
            if (!isHoldingLeftButton) {

              isHoldingLeftButton = true
              lastX = e.x;
              lastY = e.y
              lastEventTime = System.currentTimeMillis()
            }
          case _ ⇒

        }

      }

    })

    canvas.addMouseWheelListener(new MouseWheelListener() {

      // Each wheel notch moves the camera half a unit: a count of 3 takes zScale from 130 to
      // 128.5, closer to the model, and a negative count moves it away.
      override def mouseScrolled(e: MouseEvent): Unit = {
        e.count match {
          case 0 ⇒
          case _ ⇒ {
            scaleView((0.5 * e.count).toFloat);
          }
        }

      }

    })

  }
  private def scaleView(zoomDeg: Float): Unit = {

    zScale = zScale - zoomDeg

  }

  private def rotateAtom(): Unit = {

    // Each frame adds pi*rot/180 to the angle; rotY 30 adds about 0.524. glRotated reads its angle
    // in degrees, so that turns the model by about half a degree per frame. An angle whose
    // magnitude lands exactly on 360 is reset to 0.
    if (Math.abs(rotX) > 0) {

      if (Math.abs(angleX + (Math.PI * rotX / 180)) == 360)
        angleX += -angleX
      else
        angleX += (Math.PI * rotX / 180)
    }
    if (Math.abs(rotY) > 0) {
      if (Math.abs(angleY + (Math.PI * rotY / 180)) == 360)
        angleY += -angleY
      else
        angleY += (Math.PI * rotY / 180)

    }
    // A positive rate is used as the axis component, which glRotated normalises. A zero or
    // negative rate uses a unit axis, and the direction then comes from the sign of the
    // accumulated angle.
    if (rotX > 0) GL11.glRotated(angleX, rotX, 0.0, 0.0)
    else GL11.glRotated(angleX, 1.0, 0.0, 0.0);

    if (rotY > 0) GL11.glRotated(angleY, 0.0, rotY, 0.0)
    else GL11.glRotated(angleY, 0.0, 1.0, 0.0);

  }

  private def resetRotation(): Unit = { angleX = 0.0; angleY = 0.0; }

  /**
   * Puts the vector into m03, m13 and m23 of an identity matrix, rotates the matrix about x by
   * angleX and then about y by angleY (both read as degrees and converted to radians), and returns
   * those same three fields.
   */
  private def getNormalVector(originalVec: Vector3f): Vector3f = {

    var result: Vector3f = new Vector3f(1.0f, 0f, 0f);
    var newMat: Matrix4f = new Matrix4f();
    newMat.m03 = originalVec.x
    newMat.m13 = originalVec.y
    newMat.m23 = originalVec.z
    Matrix4f.rotate(Math.toRadians(this.angleX).toFloat, result, newMat, newMat);
    result.set(0f, 1f, 0f);
    Matrix4f.rotate(Math.toRadians(this.angleY).toFloat, result, newMat, newMat);
    result.set(newMat.m03, newMat.m13, newMat.m23);
    return result;
  }

  /**
   * A plain mean of the first step's positions, with every atom weighted 1: atoms at (0,0,0) and
   * (2,4,6) give (1,2,3). That mean is subtracted from every step, so the first step is centred on
   * the origin and later steps keep their drift relative to it. An empty trajectory makes head
   * throw, and an empty first step divides by zero.
   */
  private def calculateCenterOfGravity(): Unit = {
    var sumOfWeight: Double = 0
    trajectory.head.foreach({ atom =>
      cog = new Crd(atom._2.x + cog.x, atom._2.y + cog.y, atom._2.z + cog.z)
    })
    sumOfWeight = trajectory.head.size
    cog = new Crd(cog.x / sumOfWeight, cog.y / sumOfWeight, cog.z / sumOfWeight)
    trajectory = trajectory.map(step => step.map(p => p._1 -> (p._2 - cog)))

  }

  //-----------------------------------------------------------------
  // Marks every step as not yet drawn so the display lists are rebuilt
  //-----------------------------------------------------------------
  def updateChainFilter(newFilter: String): Unit = {

    // The existing list names are reused, because glNewList replaces a list that already has the
    // same name.
    bInited = Array.fill[Boolean](bInited.length)(false)
  }

  def handleDisplayResize(): Unit = {}

  //---------------------------------------
  // This Method is called (from the listener)
  // when the size of the graphics area is changed
  //---------------------------------------
  def resize(width: Float, height: Float): Unit = {
    // Sets the far plane to 1000, wider than the 150 used in initDisplay. The translate at the end
    // changes the modelview, which drawBuffer resets to identity on every frame.
    canvas.setSize(width.toInt, height.toInt)
    GL11.glViewport(0, 0, width.toInt, height.toInt);
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    val aspect: Float = width / height
    val zNear = 0.1f
    val zFar = 1000f
    val fovy = 45f
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f); // Grey Background
    GLU.gluPerspective(fovy, aspect, zNear, zFar);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT); // Clear The Screen And The Depth Buffer
    GL11.glTranslatef(0.0f, 0.0f, -zScale); // Move into the screen by zScale
  }
  
  //---------------------------------------
  // Toggles between stereo and mono rendering
  // by recreating the GL canvas
  //---------------------------------------
  def goToStereoMode(): Unit = {

    // Disposes the old canvas and creates a new one from glData with stereo set. The new canvas
    // has its own context, so depth state, mouse handlers and the resize listener are set up
    // again, and every step is marked for recompiling. The key filter sits on the Display and does
    // not need adding again.
    if (canUseStereo && !isStereo) {
      glData.stereo = true
      var bound: Rectangle = null
      bound = canvas.getBounds()
      group.getChildren.filter { p => p == canvas }.foreach(_.dispose)
      canvas = new GLCanvas(group, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height);
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)
      initDepth()
      initMouseEvent(canvas)
      canvas.addListener(SWT.Resize, new Listener() {
        def handleEvent(event: Event): Unit = {
          var bounds: Rectangle = canvas.getBounds();
          resize(bounds.width, bounds.height)
        }
      });
      resize(bound.width, bound.height)
      bInited = Array.fill[Boolean](bInited.length)(false)
      isStereo = true
    } else if (canUseStereo && isStereo) {

      // The same rebuild as above, with stereo turned off.
      glData.stereo = false
      var bound: Rectangle = null
      bound = canvas.getBounds()
      group.getChildren.filter { p => p == canvas }.foreach(_.dispose)
      canvas = new GLCanvas(group, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height);
      canvas.setLayoutData(gridDataForGLCanvas)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)
      initDepth()
      initMouseEvent(canvas)
      canvas.addListener(SWT.Resize, new Listener() {
        def handleEvent(event: Event): Unit = {
          var bounds: Rectangle = canvas.getBounds();
          resize(bounds.width, bounds.height)
        }
      });
      bInited = Array.fill[Boolean](bInited.length)(false)

      resize(bound.width, bound.height)
      isStereo = false

    } else {
      println("Can not use Stereo Mode!!")
    }

  }
   // Captures a frame only when every step has a compiled list and the current step has not yet
   // been captured. Steps are therefore recorded in playback order, starting from wherever
   // playback is when the last list is built, and a paused view records only its current step.
   // Once every step is captured, later calls finish the encoder.
   def readBuffer(bufferNumber:Int): Unit = {
    if (bInited.reduceLeft(_ && _) && !bDrawn(stepIndex)) {
      
      val bound: Rectangle = canvas.getBounds()      
      val width: Int = bound.width
      val height: Int = bound.height
      val bpp: Int = 4 // Assuming a 32-bit display with a byte each for red, green, blue, and alpha. 
      // RGBA bytes, four per pixel: a 480x360 canvas needs 691200 bytes.
      var buffer: ByteBuffer = BufferUtils.createByteBuffer(width * height * bpp)
      GL11.glReadBuffer(bufferNumber); 
      GL11.glReadPixels(0, 0, width, height, GL11.GL_RGBA, GL11.GL_UNSIGNED_BYTE, buffer);
      
      var file: File = new File("test_" + stepIndex + ".png"); // The file to save to.
      var format: String = "PNG"; // Example: "PNG" or "JPG"
      var image: BufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
      
      var redData:Array[Byte]=Array.fill[Byte](width * height * 3)(0)
      var greenData:Array[Byte]=Array.fill[Byte](width * height * 3)(0)
      var blueData:Array[Byte]=Array.fill[Byte](width * height * 3)(0)
      
      var maxIndex=width*height
      // GL rows start at the bottom, image rows at the top
      for (y <- 0 until height; x <- 0 until width){
        // Byte offset of pixel (x, y) in the bottom-up GL buffer; for x 2, y 1 and width 480 it is
        // (2+480)*4 = 1928.
        var i=(x+(width*y))*bpp
        var iNew=x + (width * (height-y-1))
        // Masking with 0xFF turns the signed byte into a value from 0 to 255.
        var r:Int = buffer.get(i) & 0xFF
        var g:Int = buffer.get(i + 1) & 0xFF
        var b:Int = buffer.get(i + 2) & 0xFF

        // GL row y is written to image row height-y-1, so with height 360 the bottom row 0 becomes
        // row 359. Alpha is set to 0xFF, and the RGB image type keeps only the colour bits.
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b);
            }    

      encodeMovie(image)
      // PNG snapshots, named by step index, are written only for steps 0 to 9.
      if(stepIndex<10)
      ImageIO.write(image, format, file);
      // Marks the step as captured so it is not read back again.
      bDrawn(stepIndex)=true
       
     } else if(bDrawn.reduceLeft(_ && _)&& !endEncoding) finishEncoding()
  }
  /**
   * Appends one frame. The step is marked captured by readBuffer only after this returns, so the
   * check here cannot yet count the current step; the final finish comes from a later readBuffer
   * call or from start.
   */
  def encodeMovie(image:BufferedImage): Unit = {

    enc.encodeImage(image)
    
    if(bDrawn.reduceLeft(_ && _)&& !endEncoding) finishEncoding()
  }
  /**
   * Sets the flag before finishing, so callers that check it will not finish a second time.
   */
  def finishEncoding(): Unit = {
    println("Finished encoding")
    endEncoding=true
    enc.finish()
  }

  /**
   * SWT widgets must be used on the thread of their Display, so with a supplied Display this must
   * run on that Display's thread.
   */
  override def run(): Unit = start()
}
