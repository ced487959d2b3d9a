/*
 * Renders a protein's atoms in an SWT window through LWJGL's fixed-function OpenGL, as spheres or
 * backbone line strips, each colored by element, residue or chain. start centers the atoms on
 * their weighted center, builds the shell and GL canvas, and then runs the SWT event loop until
 * the shell is disposed. A 16 ms self-rearming timer redraws each frame through drawBuffer, render
 * and rotateAtom. Keyboard and mouse listeners only change shared fields (currentMode, rotX/rotY,
 * zScale, chainID), which the next frame reads. Each drawing mode is compiled once into a display
 * list whose number equals the mode byte, and it is recompiled after the filter or canvas changes.
 */
package raltanix.tinker.visual

import raltanix.tinker.visual.storage.AtomInfo
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.{GL11, GLContext}
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.opengl.{GLData, GLCanvas}
import org.eclipse.swt.widgets.{Composite, Event, Listener, Shell, Display}
import org.eclipse.swt.SWT
import org.lwjgl.util.glu.{Sphere, GLU}
import org.lwjgl.util.vector.Vector3f
import java.nio.FloatBuffer
import raltanix.tinker.gui.storage.InfoContainer
import org.eclipse.swt.events.{MouseEvent, MouseWheelListener, MouseListener}

/** A GL window for drawing a protein model
  * @param _aList This is a array list of atom to draw
  * @param _pName This is project name, used as the window title
  * @param _chainID Default value is empty string, it is used to filter atom with chain ID
  */
class ModelViewer_3x(_aList: Array[AtomInfo], _pName: String, _chainID: String = "", _iContainer: InfoContainer = null, _disp: Display = null) extends Runnable {
  val pName = _pName
  var atomList = _aList
  val iContainer = _iContainer
  /**
   * Must stay below atomList and iContainer, because initChainID reads both while the object is
   * being built. Without a container, the filter becomes every distinct chain ID concatenated, for
   * example "AB".
   */
  var chainID = initChainID(_chainID)
  var cog = new AtomInfo()
  private var mapSpecular: FloatBuffer = null
  private var lightPosition: FloatBuffer = null
  private var whiteLight: FloatBuffer = null
  private var diffuseLight: FloatBuffer = null
  private var lModelAmbient: FloatBuffer = null
  /**
   * Distance of the camera from the origin along -Z. drawBuffer and resize translate by -zScale,
   * and the mouse wheel changes it.
   */
  private var zScale = 130.00f
  // one flag per display list, set once the list for that mode has been compiled
  private var bInited = Array.fill[Boolean](6) {
    false
  }
  private var mouseX = 0
  private var mouseY = 0
  private var lastX = 0
  private var lastY = 0
  private var isHoldingLeftButton = false
  private var lastEventTime: Long = 0
  private var rotX: Double = 0
  private var rotY: Double = 0
  var angleX: Double = 0.0
  var angleY: Double = 0.0
  var coordinate = new Vector3f()
  var sphere = new Sphere()
  /**
   * Starts at 1 (atom-colored spacefill). Values 1 to 6 double as display-list numbers and, minus
   * one, as indexes into bInited.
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
   * A renderer string that contains this pattern enables the stereo path (canUseStereo).
   */
  val stereoRendererPattern = """Quadro""".r
  var rendererName = ""
  var canUseStereo = false

  /**
   * Called again after each canvas swap in goToStereoMode, since the new GL context starts without
   * these settings.
   */
  def initDepth() {
    GL11.glClearDepth(1.0)
    GL11.glEnable(GL11.GL_DEPTH_TEST)
    GL11.glDepthFunc(GL11.GL_LEQUAL)
  }

  /**
   * The chain filter is matched later with indexOf, so it acts as a set of characters. "AB"
   * accepts chains "A" and "B", and an atom with an empty chain ID always matches, because
   * indexOf("") is 0.
   */
  def initChainID(chainID: String): String = {
    if (iContainer == null)
      atomList.map {
        _.getChainID()
      }.distinct.mkString("")
    else
      chainID
  }

  var isStereo = false

  var shell: Shell = null
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null

  private var lastAtom: AtomInfo = null

  /**
   * Sphere drawing for one atom, meant to run inside glNewList. The push/pop keeps each
   * translation local to its atom. Colors are set only in the three spacefill modes, and unlisted
   * symbols get radius 0 from getRadius.
   */
  private[this] val drawAtom: AtomInfo => Unit = atomInfo => {
    GL11.glPushMatrix()
    GL11.glTranslated(atomInfo.getXCoordinate(), atomInfo.getYCoordinate(), atomInfo.getZCoordinate())
    currentMode match {
      case this.`mode_spacefill_atom` => setColor(atomInfo.getAtomSymbol())
      case this.`mode_spacefill_amino` => setColorAAWise(atomInfo.getResidueName())
      case this.`mode_spacefill_asym` => setColorAsymmetryWise(atomInfo.getChainID())
      case _ =>
    }

    sphere.draw(getRadius(atomInfo.getAtomSymbol()), 8, 8)
    GL11.glPopMatrix()
  }

  /**
   * Appends one backbone vertex to the line strip that drawAtomLine opened. lastAtom must be reset
   * to null before each compile, so the first atom does not compare against a stale chain.
   */
  private[this] val drawMainChain: AtomInfo => Unit = atomInfo => {
    // a new chain starts a new line strip
    if (lastAtom != null) {
      val chainID = lastAtom.getChainID()
      val chainID1 = atomInfo.getChainID()
      // Ending and reopening the strip at a chain change keeps a line from joining the last atom
      // of chain A to the first atom of chain B.
      if (chainID != chainID1) {
        GL11.glEnd()
        GL11.glBegin(GL11.GL_LINE_STRIP)
      }
    }
    lastAtom = atomInfo

    currentMode match {
      case this.`mode_line_atom` => setColor(atomInfo.getAtomSymbol())
      case this.`mode_line_amino` => setColorAAWise(atomInfo.getResidueName())
      case this.`mode_line_asym` => setColorAsymmetryWise(atomInfo.getChainID())
      case _ =>
    }
    GL11.glVertex3d(atomInfo.getXCoordinate(), atomInfo.getYCoordinate(), atomInfo.getZCoordinate())
  }

  /**
   * The filter is on the Display, not the canvas, so it still fires after goToStereoMode replaces
   * the canvas. The Dispose listener removes it so it does not outlive the shell.
   */
  def initShortCut(shell: Shell) {
    val keyFilter: Listener = new Listener {

      def handleEvent(e: Event): Unit = {
        e.keyCode match {
          // Each digit or 'i' is ignored while Ctrl is held. A digit only switches currentMode,
          // and the next frame compiles or calls the matching list.
          case '1' => if ((e.stateMask & SWT.CTRL) == 0) {
            currentMode = mode_spacefill_atom
          }
          case '2' => if ((e.stateMask & SWT.CTRL) == 0) {
            currentMode = mode_spacefill_amino
          }
          case '3' => if ((e.stateMask & SWT.CTRL) == 0) {
            currentMode = mode_spacefill_asym
          }
          case '4' => if ((e.stateMask & SWT.CTRL) == 0) {
            currentMode = mode_line_atom
          }
          case '5' => if ((e.stateMask & SWT.CTRL) == 0) {
            currentMode = mode_line_amino
          }
          case '6' => if ((e.stateMask & SWT.CTRL) == 0) {
            currentMode = mode_line_asym
          }
          case 'i' => if ((e.stateMask & SWT.CTRL) == 0) {
            goToStereoMode()
          }
          case _ =>
        }
      }
    }
    shell.getDisplay.addFilter(SWT.KeyDown, keyFilter)
    shell.addListener(SWT.Dispose, new Listener {
      def handleEvent(e: Event): Unit = {
        e.display.removeFilter(SWT.KeyDown, keyFilter)
      }
    })
  }

  /**
   * Centering must happen before any list is compiled, because the lists bake in atom coordinates.
   * initLightArray runs before the event loop, so the buffers exist before the first timer frame
   * reads them.
   */
  def start() {
    calculateCenterOfGravity()
    initDisplay()
    initLightArray()
    while (!shell.isDisposed) {
      if (!display.readAndDispatch()) {
        display.sleep()
      }
    }

    if (iContainer != null)
      iContainer.removeModelViwer()
    println("Disposed GL Display!!")
    shell.dispose()

    // A Display passed in by the caller is left open. Only a Display created in initDisplay is
    // disposed here.
    if (_disp == null) display.dispose()
  }

  /**
   * In stereo, each back buffer is drawn with the scene turned ±1 degree about Y and shifted ±0.3
   * in X. The identity reset and initLight are repeated per eye, because glLoadIdentity clears the
   * transforms the previous eye applied.
   */
  def drawBuffer() {
    if (canUseStereo && isStereo) {
      GL11.glDrawBuffer(GL11.GL_BACK_LEFT)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
      GL11.glLoadIdentity()
      initLight()
      GL11.glRotated(1.0, 0.0, 1.0, 0.0)
      GL11.glTranslatef(0.3f, 0.0f, -zScale)
      rotateAtom()

      render()
      GL11.glFlush()

      GL11.glDrawBuffer(GL11.GL_BACK_RIGHT)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
      GL11.glLoadIdentity()
      initLight()
      GL11.glRotated(-1.0, 0.0, 1.0, 0.0)
      GL11.glTranslatef(-0.3f, 0.0f, -zScale)
      rotateAtom()

      render()
      GL11.glFlush()
    }
    else {
      GL11.glDrawBuffer(GL11.GL_BACK)
      GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
      GL11.glLoadIdentity()
      initLight()
      GL11.glTranslatef(0.0f, 0.0f, -zScale)
      rotateAtom()

      render()
      GL11.glFlush()
    }
  }

  /**
   * Builds the window and a 480x360 double-buffered canvas, makes its context current for LWJGL,
   * wires the listeners, then sets a 45-degree perspective with near 0.1 and far 750 before
   * opening the shell.
   */
  def initDisplay() {
    if (display == null)
      display = new Display()

    shell = new Shell(display)
    shell.setLayout(new FillLayout())
    shell.setText(_pName)
    shell.setSize(480, 360)

    comp = new Composite(shell, SWT.NONE)
    comp.setLayout(new FillLayout())

    glData = new GLData()
    glData.doubleBuffer = true
    glData.depthSize = 24 // a depth buffer, or spheres overlap in drawing order
    // Starts mono. goToStereoMode flips this flag and rebuilds the canvas, because a canvas's
    // GLData applies only when the canvas is created.
    glData.stereo = false
    glData.accumAlphaSize = 1
    glData.alphaSize = 1

    canvas = new GLCanvas(comp, SWT.NONE, glData)
    canvas.setSize(480, 360)
    canvas.setCurrent()
    GLContext.useContext(canvas)

    canvas.addListener(SWT.Resize, new Listener {
      def handleEvent(event: Event): Unit = {
        val bounds = canvas.getBounds
        resize(bounds.width, bounds.height)
      }
    })

    initShortCut(shell)
    initMouseEvent(canvas)
    shell.addListener(SWT.Dispose, new Listener {
      def handleEvent(event: Event): Unit = {
        if (!canvas.isDisposed) {
          canvas.setCurrent()
          GLContext.useContext(canvas)
          // Deletes lists 1 to 6, one per drawing mode, while the context is still alive.
          // mode_test (0) never gets a list.
          for (i <- 1 to mode_line_asym by 1) {
            GL11.glDeleteLists(i, 1)
          }
        }
      }
    })

    rendererName = GL11.glGetString(GL11.GL_RENDERER)
    val option = stereoRendererPattern.findFirstIn(rendererName)
    canUseStereo = option != None

    println(rendererName)
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    initDepth()
    GL11.glMatrixMode(GL11.GL_PROJECTION)
    val fovy = 45.0f
    val bound = canvas.getBounds
    val aspect: Float = bound.width / bound.height
    val zNear = 0.1f
    val zFar = 750.0f
    GLU.gluPerspective(fovy, aspect.toFloat, zNear, zFar)
    GL11.glMatrixMode(GL11.GL_MODELVIEW)
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST)
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
    GL11.glLoadIdentity()

    shell.open()

    // The runnable re-registers itself after each frame, roughly 60 per second, and stops once the
    // canvas is disposed. A canvas replaced in goToStereoMode is picked up because the field
    // canvas is re-read on each run.
    display.timerExec(16, new Runnable() {
      def run() {
        if (!canvas.isDisposed) {
          drawBuffer()
          canvas.update()
          canvas.swapBuffers()

          display.timerExec(16, this)
        }
      }
    })
  }

  /**
   * Fills the direct buffers that glMaterial/glLight need. Each is flipped so its position is 0
   * and its limit is 4 before GL reads it. lightPosition uses the zScale of this call only. At 130
   * it is (0, 0, -65, 130), a positional light at (0, 0, -0.5) after dividing by w.
   */
  def initLightArray() {

    mapSpecular = BufferUtils.createFloatBuffer(4)
    mapSpecular.put(0.4f).put(0.4f).put(0.4f).put(0.4f).flip()

    lightPosition = BufferUtils.createFloatBuffer(4)
    lightPosition.put(0.0f).put(0.0f).put(-zScale / 2.0f).put(zScale).flip()

    whiteLight = BufferUtils.createFloatBuffer(4)
    whiteLight.put(0.0f).put(0.5f).put(0.5f).put(0.0f).flip()

    diffuseLight = BufferUtils.createFloatBuffer(4)
    diffuseLight.put(1.0f).put(1.0f).put(1.0f).put(0.0f).flip()

    lModelAmbient = BufferUtils.createFloatBuffer(4)
    lModelAmbient.put(0.5f).put(0.5f).put(0.5f).put(1.0f).flip()
  }

  /**
   * Re-issued every frame before the view transform. The light position is therefore taken in eye
   * space and stays fixed relative to the camera while the model rotates.
   */
  private def initLight() {
    GL11.glShadeModel(GL11.GL_SMOOTH)

    GL11.glMaterial(GL11.GL_FRONT, GL11.GL_SPECULAR, mapSpecular)
    GL11.glMaterialf(GL11.GL_FRONT, GL11.GL_SHININESS, 10.0f)

    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_POSITION, lightPosition)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_SPECULAR, whiteLight)
    GL11.glLight(GL11.GL_LIGHT0, GL11.GL_DIFFUSE, diffuseLight)
    GL11.glLightModel(GL11.GL_LIGHT_MODEL_AMBIENT, lModelAmbient)

    GL11.glEnable(GL11.GL_LIGHTING)
    GL11.glEnable(GL11.GL_LIGHT0)

    // With COLOR_MATERIAL on, the glColor3f calls in the set-color methods drive ambient and
    // diffuse reflectance, so lighting does not wash out the per-atom colors.
    GL11.glEnable(GL11.GL_COLOR_MATERIAL)
    GL11.glColorMaterial(GL11.GL_FRONT, GL11.GL_AMBIENT_AND_DIFFUSE)

    GL11.glEnable(GL11.GL_CULL_FACE)
    GL11.glCullFace(GL11.GL_BACK)

    GL11.glEnable(GL11.GL_NORMALIZE)
    GL11.glEnable(GL11.GL_AUTO_NORMAL)
  }

  /**
   * The first frame in a mode only compiles its list (GL_COMPILE draws nothing), so that frame
   * shows no model. Later frames call the list. Example: mode 4 compiles list 4 and sets
   * bInited(3); the next frame runs glCallList(4).
   */
  private def render() {
    if (currentMode > 0 && !bInited(currentMode - 1)) {
      bInited(currentMode - 1) = true
      if (currentMode <= mode_spacefill_asym) {
        drawAtomSphere()
      }
      else if (currentMode >= mode_line_atom) {
        drawAtomLine()
      }
    }
    else if (currentMode > 0) {
      GL11.glPushMatrix()
      GL11.glCallList(currentMode)
      GL11.glPopMatrix()
    }
  }

  /**
   * Keeps backbone atoms only (CA, C1', C, N) from chains whose ID occurs in the current filter
   * string.
   */
  def checkIFInMainChain(atom: AtomInfo): Boolean = {
    val isValidChain = chainID.indexOf(atom.getChainID()) > -1
    val atomName = atom.getAtomName()
    val isMainChain = (atomName == "CA") || (atomName == "C1'") || (atomName == "C") || (atomName == "N")
    isValidChain && isMainChain
  }

  private def drawAtomSphere() {
    sphere.setDrawStyle(GLU.GLU_FILL)
    sphere.setNormals(GLU.GLU_SMOOTH)
    if (mode_spacefill_atom == currentMode)
      GL11.glNewList(mode_spacefill_atom, GL11.GL_COMPILE)
    else if (mode_spacefill_amino == currentMode)
      GL11.glNewList(mode_spacefill_amino, GL11.GL_COMPILE)
    else if (mode_spacefill_asym == currentMode)
      GL11.glNewList(mode_spacefill_asym, GL11.GL_COMPILE)

    // Only atoms whose chain passes the filter are compiled. Changing chainID has no effect until
    // updateChainFilter clears the flags.
    for (atomInfo <- atomList if chainID.indexOf(atomInfo.getChainID()) > -1) {
      drawAtom(atomInfo)
    }

    GL11.glEndList()
  }

  private def drawAtomLine() {
    lastAtom = null

    if (mode_line_atom == currentMode)
      GL11.glNewList(mode_line_atom, GL11.GL_COMPILE)
    else if (mode_line_amino == currentMode)
      GL11.glNewList(mode_line_amino, GL11.GL_COMPILE)
    else if (mode_line_asym == currentMode)
      GL11.glNewList(mode_line_asym, GL11.GL_COMPILE)

    // Line width and the strip are recorded into the list. glEnd closes the last strip, including
    // one that drawMainChain reopened at a chain change.
    GL11.glLineWidth(5.0f)
    GL11.glBegin(GL11.GL_LINE_STRIP)
    for (atom <- atomList if checkIFInMainChain(atom)) {
      drawMainChain(atom)
    }
    GL11.glEnd()

    GL11.glEndList()
  }

  /**
   * Radii are in the same units as the atom coordinates. A null, empty or unlisted symbol returns
   * 0, so sphere.draw gives that atom no visible size.
   */
  private def getRadius(atomSymbol: String): Float = {
    var radius: Float = 0.0f

    if (atomSymbol != null && !atomSymbol.equals("")) {
      if (atomSymbol == ("C")) radius = 1.7f
      else if (atomSymbol == ("O")) radius = 1.52f
      else if (atomSymbol == ("N")) radius = 1.55f
      else if (atomSymbol == ("MG")) radius = 1.73f
      else if (atomSymbol == ("P")) radius = 1.80f
      else if (atomSymbol == ("S")) radius = 1.80f
      else if (atomSymbol == ("Na")) radius = 2.27f
      else if (atomSymbol == ("H")) radius = 1.2f
    }

    radius
  }

  /**
   * A null or empty symbol sets no color, so the atom inherits whatever color the previous atom
   * set. An unlisted non-empty symbol gets a gray-teal.
   */
  private def setColor(atomSymbol: String) {
    if (atomSymbol != null && !atomSymbol.equals("")) {
      if (atomSymbol == ("C")) GL11.glColor3f(0.2f, 0.2f, 0.2f)
      else if (atomSymbol == ("O")) GL11.glColor3f(0.8f, 0.0f, 0.0f)
      else if (atomSymbol == ("N")) GL11.glColor3f(0.1f, 0.1f, 0.8f)
      else if (atomSymbol == ("MG")) GL11.glColor3f(0.0f, 0.39f, 0.00f)
      else if (atomSymbol == ("P")) GL11.glColor3f(0.80f, 0.41f, 0.12f)
      else if (atomSymbol == ("S")) GL11.glColor3f(1.0f, 1.0f, 0.0f)
      else if (atomSymbol == ("Na")) GL11.glColor3f(0.0f, 0.0f, 0.5f)
      else if (atomSymbol == ("H")) GL11.glColor3f(1.0f, 1.0f, 1.0f)
      else GL11.glColor3f(0.3f, 0.5f, 0.5f)
    }
  }

  /** AA stands for amino acid
    */
  private def setColorAAWise(compID: String) {
    // Residue names are upper-cased first, so "lys" and "LYS" get the same blue. Empty or null
    // names leave the previous color in place.
    if (compID != null && !compID.equals("")) {
      compID.toUpperCase match {
        case "LYS" | "ARG" | "HIS" => GL11.glColor3f(0.3f, 0.3f, 0.8f)
        case "ASP" | "GLU" => GL11.glColor3f(0.8f, 0.3f, 0.3f)
        case "SER" | "TYR" => GL11.glColor3f(0.68f, 1.0f, 0.18f)
        case "CYS" | "MET" => GL11.glColor3f(0.7f, 0.7f, 0.2f)
        case _ => GL11.glColor3f(0.4f, 0.4f, 0.4f)
      }
    }
  }

  private def setColorAsymmetryWise(asymID: String) {
    if (asymID != null && !asymID.equals("")) {
      // Chains A to F get their own colors and every other chain ID gets gray. An empty ID leaves
      // the previous color in place.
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
  }

  private def initMouseEvent(canvas: GLCanvas) {
    canvas.addMouseListener(new MouseListener {
      //we don't use it
      def mouseDoubleClick(e: MouseEvent) {
      }

      // A left-button release under 1000 ms after the press sets a spin rate. Each axis whose drag
      // exceeds 50 px gets delta/4, otherwise 0. Example: dragging 120 px right sets rotY 30, and
      // each frame then adds about 0.52 to angleY. Slower drags leave the spin unchanged.
      def mouseUp(e: MouseEvent) {

        e.button match {
          case 1 =>
            if (isHoldingLeftButton) {
              if (System.currentTimeMillis() - lastEventTime < 1000) {
                mouseX = e.x
                mouseY = e.y

                if (Math.abs(mouseX - lastX) > 50) {
                  rotY = (mouseX - lastX) / 4.0f
                } else {
                  rotY = 0
                }

                if (Math.abs(mouseY - lastY) > 50) {
                  rotX = (mouseY - lastY) / 4.0f
                } else {
                  rotX = 0
                }
              }
              isHoldingLeftButton = false
            }
          case _ =>
        }

      }

      def mouseDown(e: MouseEvent) {
        e.button match {
          case 1 =>
            // The guard keeps a second press before release from moving the drag origin or
            // restarting the timing.
            if (!isHoldingLeftButton) {
              isHoldingLeftButton = true
              lastX = e.x
              lastY = e.y
              lastEventTime = System.currentTimeMillis()
            }
          case _ =>
        }
      }
    })

    canvas.addMouseWheelListener(new MouseWheelListener {
      def mouseScrolled(e: MouseEvent) {
        // Each wheel notch moves the camera by 0.5. Example: count 3 lowers zScale from 130 to
        // 128.5.
        if (e.count != 0) {
          scaleView((0.5 * e.count).toFloat)
        }
      }
    })
  }

  private def scaleView(zoomDeg: Float) = zScale -= zoomDeg

  /**
   * Runs once per eye per frame, so the angles keep growing for as long as rotX/rotY are non-zero,
   * producing continuous spin. The axis uses the rate only to set its direction, and the step size
   * comes from the angle increment.
   */
  private def rotateAtom() {
    if (Math.abs(rotX) > 0) {
      if (Math.abs(angleX + Math.PI * rotX / 180) == 360) {
        angleX += -angleX
      }
      else {
        angleX += Math.PI * rotX / 180
      }
    }
    if (Math.abs(rotY) > 0) {
      if (Math.abs(angleY + Math.PI * rotY / 180) == 360) {
        angleY += -angleY
      }
      else {
        angleY += Math.PI * rotY / 180
      }
    }
    if (rotX > 0) {
      GL11.glRotated(angleX, rotX, 0.0, 0.0)
    }
    else {
      GL11.glRotated(angleX, 1.0, 0.0, 0.0)
    }
    if (rotY > 0) {
      GL11.glRotated(angleY, 0.0, rotY, 0.0)
    }
    else {
      GL11.glRotated(angleY, 0.0, 1.0, 0.0)
    }

  }

  private def resetRotation() {
    angleX = 0
    angleY = 0
  }

  /**
   * Moves originalVec by rotating a translation matrix through angleX about X and then angleY
   * about Y, with both angles converted from degrees. It returns the moved translation column.
   */
  private def getNormalVector(originalVec: Vector3f): Vector3f = {
    val result = new Vector3f(1, 0, 0)
    val newMat = new org.lwjgl.util.vector.Matrix4f()
    newMat.m03 = originalVec.x
    newMat.m13 = originalVec.y
    newMat.m23 = originalVec.z
    org.lwjgl.util.vector.Matrix4f.rotate(Math.toRadians(angleX).toFloat, result, newMat, newMat)
    result.set(0, 1, 0)
    org.lwjgl.util.vector.Matrix4f.rotate(Math.toRadians(angleY).toFloat, result, newMat, newMat)
    result.set(newMat.m03, newMat.m13, newMat.m23)
    result
  }

  /**
   * Only atoms passing the chain filter count toward the weighted center. H and unlisted symbols
   * weigh 0. Every atom is then shifted by the center, so the model sits on the origin that
   * rotateAtom turns it about.
   */
  private def calculateCenterOfGravity() {
    var weight: Double = 0
    var sumOfWeight: Double = 0
    for (atom <- atomList if chainID.indexOf(atom.getChainID()) > -1) {
      atom.getAtomSymbol() match {
        case "O" => weight = 16.0
        case "C" => weight = 12.0
        case "N" => weight = 14.0
        case "MG" => weight = 24.3f
        case "P" => weight = 30.9f
        case "S" => weight = 32.1f
        case "Na" => weight = 23.0
        case _ => weight = 0.0
      }

      // cog starts from a fresh AtomInfo, so this sum assumes its coordinates start at 0.
      cog.setXCoordinate(cog.getXCoordinate() + atom.getXCoordinate() * weight)
      cog.setYCoordinate(cog.getYCoordinate() + atom.getYCoordinate() * weight)
      cog.setZCoordinate(cog.getZCoordinate() + atom.getZCoordinate() * weight)
      sumOfWeight += weight
    }

    cog.setXCoordinate(cog.getXCoordinate() / sumOfWeight)
    cog.setYCoordinate(cog.getYCoordinate() / sumOfWeight)
    cog.setZCoordinate(cog.getZCoordinate() / sumOfWeight)

    atomList.foreach {
      it =>
        it.setXCoordinate(it.getXCoordinate() - cog.getXCoordinate())
        it.setYCoordinate(it.getYCoordinate() - cog.getYCoordinate())
        it.setZCoordinate(it.getZCoordinate() - cog.getZCoordinate())
    }
  }

  /** Update chain filter with new values
    * @param newFilter new filter value
    */
  def updateChainFilter(newFilter: String) {
    // Clearing every flag forces each mode to recompile with the new filter the next time it is
    // shown. Old list contents are replaced by glNewList on reuse of the same number.
    chainID = newFilter
    bInited = Array.fill[Boolean](bInited.length) {
      false
    }
  }

  def handleDisplayResize() {
  }

  /**
   * Resets the viewport and projection to the new size with far plane 1000. The translate here
   * affects only the modelview matrix, which drawBuffer reloads to identity each frame anyway.
   */
  def resize(width: Float, height: Float) {
    canvas.setSize(width.toInt, height.toInt)
    GL11.glViewport(0, 0, width.toInt, height.toInt)
    GL11.glMatrixMode(GL11.GL_PROJECTION)
    GL11.glLoadIdentity()

    val aspect: Float = width / height
    val zNear = 0.1f
    val zFar = 1000f
    val fovy = 45.0f
    GL11.glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    GLU.gluPerspective(fovy, aspect.toFloat, zNear, zFar)
    GL11.glMatrixMode(GL11.GL_MODELVIEW)
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST)
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT)
    GL11.glTranslatef(0.0f, 0.0f, -zScale)

  }

  /**
   * Toggles stereo by disposing the canvas and creating one with the flipped stereo flag. The new
   * context has none of the old lists or listeners, so depth, the mouse and resize listeners and
   * the bInited flags are set up again. Without a matching renderer it only prints a message.
   */
  def goToStereoMode() {
    if (canUseStereo && !isStereo) {
      glData.stereo = true
      val bound = canvas.getBounds
      // Only the canvas itself is disposed. Other children of comp are kept.
      for (p <- comp.getChildren if p == canvas) {
        p.dispose()
      }

      canvas = new GLCanvas(comp, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)

      initDepth()
      initMouseEvent(canvas)
      canvas.addListener(SWT.Resize, new Listener {
        def handleEvent(event: Event): Unit = {
          val bounds = canvas.getBounds
          resize(bounds.width, bounds.height)
        }
      })

      resize(bound.width, bound.height)
      bInited = Array.fill[Boolean](bInited.length) {
        false
      }
      isStereo = true
    }
    else if (canUseStereo && isStereo) {
      glData.stereo = false
      val bound = canvas.getBounds
      for (p <- comp.getChildren if p == canvas) {
        p.dispose()
      }

      canvas = new GLCanvas(comp, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)

      initDepth()
      initMouseEvent(canvas)
      canvas.addListener(SWT.Resize, new Listener {
        def handleEvent(event: Event): Unit = {
          val bounds = canvas.getBounds
          resize(bounds.width, bounds.height)
        }
      })
      bInited = Array.fill[Boolean](bInited.length) {
        false
      }

      resize(bound.width, bound.height)
      isStereo = false
    }
    else {
      println("Can not use Stereo Mode!!")
    }
  }

  override def run() {
    start()
  }
}
