/*
 * Shows an array of atoms in an SWT window through an LWJGL OpenGL canvas, as spheres or as
 * backbone line strips coloured by element, residue or chain. start first shifts every atom so the
 * weighted centre of the selected chains sits at the origin, then builds the window and light
 * buffers, and runs the SWT event loop until the shell closes. A self-rescheduling 16 ms timer
 * repaints through drawBuffer, which resets the modelview, lights the scene, moves back by zScale,
 * applies the mouse-driven spin and calls render. render compiles each mode's display list once,
 * named by the mode number and tracked in bInited, and replays it afterwards; a new chain filter
 * or a stereo toggle clears those flags. Keys 1 to 6 pick the mode, 'i' toggles stereo, and the
 * mouse wheel zooms.
 */
package raltanix.tinker.visual

import java.nio.FloatBuffer
import org.eclipse.swt._
import org.eclipse.swt.events._
import org.eclipse.swt.layout.FillLayout
import org.eclipse.swt.opengl._
import org.eclipse.swt.widgets._
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.GL11._
import org.lwjgl.opengl.GLContext
import org.lwjgl.util.glu.GLU
import org.lwjgl.util.glu.Sphere
import org.lwjgl.util.vector.Matrix4f
import org.lwjgl.util.vector.Vector3f
import scala.math._
import raltanix.tinker.visual.storage.AtomInfo
import raltanix.tinker.gui.storage.InfoContainer

/**
 * When _iContainer is null the chain filter covers every chain in _aList and _chainID is ignored.
 * When _disp is null, a Display is created in initDisplay and disposed at the end of start; a
 * Display passed in is left open.
 */
class ModelViewer(_aList: Array[AtomInfo], _pName: String, _chainID: String = "", _iContainer: InfoContainer = null, _disp: Display = null) extends Runnable {
  val pName = _pName
  var atomList = _aList
  val iContainer = _iContainer
  /**
   * Must stay after atomList and iContainer, because initChainID reads both during construction.
   * Chains are matched with indexOf, so "AB" selects chains "A" and "B", and an empty chain ID
   * matches any filter.
   */
  var chainID = initChainID(_chainID)
  /**
   * Filled by calculateCenterOfGravity: it first holds the weighted coordinate sums, then the
   * centre.
   */
  var cog = new AtomInfo
  private var mapSpecular: FloatBuffer = null
  private var lightPosition: FloatBuffer = null
  private var whiteLight: FloatBuffer = null
  private var diffuseLight: FloatBuffer = null
  private var lModelAmbient: FloatBuffer = null
  /**
   * Distance the scene is pushed down -z each frame; the wheel lowers it. The light position
   * copies it only once, in initLightArray.
   */
  private var zScale = 130.0f
  /**
   * One flag per mode 1 to 6, at index mode - 1; true once that mode's display list has been
   * compiled in the current GL context.
   */
  private var bInited = Array.fill[Boolean](6)(false)
  private var mouseX = 0
  private var mouseY = 0
  private var lastX = 0
  private var lastY = 0
  private var isHoldingLeftButton = false
  /**
   * Time of the left-button press; releases more than 1000 ms later leave the spin unchanged.
   */
  private var lastEventTime = 0l
  /**
   * Per-frame spin increments set on mouse release. They persist, so the model keeps turning until
   * a drag of 50 px or less on that axis sets them back to 0.
   */
  private var rotX = 0.0
  private var rotY = 0.0
  var angleX = 0.0
  var angleY = 0.0
  var coordinate = new Vector3f
  var sphere = new Sphere
  /**
   * The mode value doubles as the display list name. Mode 0 makes render draw nothing.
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
   * canUseStereo becomes true only when the GL renderer string contains this text.
   */
  val stereoRendererPattern = """Quadro""".r

  var rendererName = ""
  var canUseStereo = false
  var isStereo = false

  var shell: Shell = null
  var display: Display = _disp
  var comp: Composite = null
  var glData: GLData = null
  var canvas: GLCanvas = null

  /**
   * Called again after each canvas swap, because the new canvas has its own GL context with
   * default depth state.
   */
  def initDepth() = {
    glClearDepth(1.0f)
    glEnable(GL_DEPTH_TEST)
    glDepthFunc(GL_LEQUAL)
  }

  /**
   * Example: atoms in chains A, A, B give "AB".
   */
  def initChainID(chainID:String):String = {
    if(iContainer == null){
      atomList.map(p => p.getChainID()).distinct.mkString("")
    }else{
      chainID
    }
  }

  // Short Cut Key Event Handler
  def initShortCut(shell: Shell) = {
    // Installed on the Display rather than the canvas, so keys act whichever widget has focus;
    // Ctrl-modified presses are ignored.
    val keyFilter: Listener = new Listener {
      override def handleEvent(e: Event) = {
        e.keyCode match {
          case '1' => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_spacefill_atom
          case '2' => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_spacefill_amino
          case '3' => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_spacefill_asym
          case '4' => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_line_atom
          case '5' => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_line_amino
          case '6' => if ((e.stateMask & SWT.CTRL) == 0) currentMode = mode_line_asym
          case 'i' => if ((e.stateMask & SWT.CTRL) == 0) goToStereoMode
          case _ => ()
        }
      }
    }
    shell.getDisplay().addFilter(SWT.KeyDown, keyFilter)
    // Removes the display-wide filter when the shell goes away, so it does not outlive this
    // viewer.
    shell.addListener(SWT.Dispose, new Listener {
      override def handleEvent(e: Event) = shell.getDisplay().removeFilter(SWT.KeyDown, keyFilter)
    })
  }
  
  /**
   * Centering must come before the first draw, because the display lists capture coordinates. The
   * light buffers are filled before the loop, and the repaint timer scheduled in initDisplay only
   * fires inside readAndDispatch.
   */
  def start():Unit = {
    calculateCenterOfGravity
    initDisplay
    initLightArray
    while(!shell.isDisposed()){
      if(!display.readAndDispatch()){
        display.sleep()
      }
    }
    // Deletes list names 1 to 6, which cover every mode that compiles a list.
    for(i <- 1 to mode_line_asym by 1) glDeleteLists(i, 1)
    if(iContainer != null) iContainer.removeModelViwer()
    println("Disposed GL Display!!")
    shell.dispose()
    // Only a Display this viewer created is disposed; a shared one stays alive for its owner.
    if(_disp == null) display.dispose()
  }

  /**
   * Lighting is applied after glLoadIdentity, so the light position is in eye coordinates. In
   * stereo, the scene is drawn twice into the left and right back buffers, shifted by +0.3 and
   * -0.3 on x.
   */
  def drawBuffer() = {
    if (canUseStereo && isStereo) {
      glDrawBuffer(GL_BACK_LEFT)
      glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT)
      glLoadIdentity
      initLight
      glRotated(1.0, 0.0, 0.0, 0.0)
      glTranslatef(0.3f, 0.0f, -zScale)
      rotateAtom
      render
      glFlush

      glDrawBuffer(GL_BACK_RIGHT)
      glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT)
      glLoadIdentity
      initLight
      glRotated(-1.0, 0.0, 0.0, 0.0)
      glTranslatef(-0.3f, 0.0f, -zScale)
      rotateAtom
      render
      glFlush

    } else {
      glDrawBuffer(GL_BACK)

      glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT)
      glLoadIdentity
      initLight

      glTranslatef(0.0f, 0.0f, -zScale)
      rotateAtom

      render
      glFlush
    }
  }
  
  def initDisplay() = {
    if (display == null) display = new Display()
    shell = new Shell(display)
    shell.setLayout(new FillLayout)
    shell.setText(_pName)
    shell.setSize(480, 360)
      
    comp = new Composite(shell, SWT.NONE)
    comp.setLayout(new FillLayout)

    glData = new GLData
    glData.doubleBuffer = true
    // Double buffering here is matched by the swapBuffers call in the repaint timer.
    glData.depthSize = 24 // a depth buffer, or spheres overlap in drawing order
    glData.stereo = false
    glData.accumAlphaSize = 1
    glData.alphaSize = 1

    canvas = new GLCanvas(comp, SWT.NONE, glData)
    canvas.setSize(480, 360)
    // The context must be current, and registered with LWJGL, before any gl call, including the
    // glGetString below.
    canvas.setCurrent()
    GLContext.useContext(canvas)

    // On each canvas resize, the viewport and projection are rebuilt from the new bounds.
    canvas.addListener(SWT.Resize, new Listener {
      def handleEvent(event: Event) = {
        var bounds = canvas.getBounds()
        resize(bounds.width, bounds.height)
      }
    })
      
    initShortCut(shell)
    initMouseEvent(canvas)

    rendererName = glGetString(GL_RENDERER)
    val option = stereoRendererPattern.findFirstIn(rendererName)
    canUseStereo = if (option != None) true else false

    println(rendererName)

    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    initDepth

    glMatrixMode(GL_PROJECTION)
    val fovy = 45.0f
    val bound = canvas.getBounds
    // The bounds are Ints, so this is integer division: 480 by 360 gives 1. resize later
    // recomputes the aspect in Float.
    val aspect = bound.width / bound.height
    val zNear = 0.1f
    val zFar = 750.0f
    GLU.gluPerspective(fovy, aspect, zNear, zFar)
    glMatrixMode(GL_MODELVIEW)
    glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST)

    glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT)
    glLoadIdentity

    shell.open()

    // 0x10 ms between frames. The callback reads the canvas field each time, so after
    // goToStereoMode swaps canvases it repaints the new one, and it stops rescheduling once the
    // canvas is disposed.
    display.timerExec(0x10, new Runnable {
      override def run() = { 
        if (!canvas.isDisposed()) {
          drawBuffer
          canvas.update
          canvas.swapBuffers
          display.timerExec(0x10, this)
        }
      }
    })

  }

  /**
   * Each flip resets the buffer position to 0, so GL reads all four values. The light's w is
   * zScale, which makes it a positional light: with 130, (0, 0, -65, 130) is the point (0, 0,
   * -0.5).
   */
  def initLightArray(): Unit = {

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
   * Run every frame before the translation, so the light stays fixed relative to the camera while
   * the model rotates.
   */
  private def initLight() = {
    glShadeModel(GL_SMOOTH)
    glMaterial(GL_FRONT, GL_SPECULAR, mapSpecular)
    glMaterialf(GL_FRONT, GL_SHININESS, 10.0f)
    glLight(GL_LIGHT0, GL_POSITION, lightPosition)
    glLight(GL_LIGHT0, GL_SPECULAR, whiteLight)
    glLight(GL_LIGHT0, GL_DIFFUSE, diffuseLight)
    glLightModel(GL_LIGHT_MODEL_AMBIENT, lModelAmbient)
    glEnable(GL_LIGHTING)
    glEnable(GL_LIGHT0)
    glEnable(GL_COLOR_MATERIAL)
    glColorMaterial(GL_FRONT, GL_AMBIENT_AND_DIFFUSE)
    glEnable(GL_CULL_FACE)
    glCullFace(GL_BACK)
    glEnable(GL_NORMALIZE)
    glEnable(GL_AUTO_NORMAL)
  }

  /**
   * On the first frame in a mode, the list is only compiled (GL_COMPILE does not draw), so the
   * model appears from the next frame. Mode 0 takes neither branch.
   */
  private def render() = {
    if(0 < currentMode && bInited(currentMode - 1) == false){
      bInited(currentMode - 1) = true
      currentMode match {
        case p if(p <= mode_spacefill_asym) => drawAtomSphere
        case q if(q >= mode_line_atom) => drawAtomLine
	case _ => Unit
      }
    }else if(0 < currentMode){
      glPushMatrix()
      glCallList(currentMode)
      glPopMatrix()
    }
  }

  // Backbone atoms are CA, C, N and C1'. Example: a CA in chain "B" with chainID "AB" gives true,
  // and an O in chain "B" gives false.
  def checkIFInMainChain(atom: AtomInfo): Boolean = {
    val isValidChain = if (chainID.indexOf(atom.getChainID()) > -1) true else false
    val atomName = atom.getAtomName()
    val isMainChain = if (atomName == "CA" || atomName == "C1'" || atomName == "C" || atomName == "N") true else false
    if (isValidChain && isMainChain) true else false
  }

  // Compiles into the list named by currentMode, covering only atoms of the selected chains.
  private def drawAtomSphere() = {
    sphere.setDrawStyle(GLU.GLU_FILL)
    sphere.setNormals(GLU.GLU_SMOOTH)

    currentMode match {
      case p if(p == mode_spacefill_atom) => glNewList(mode_spacefill_atom, GL_COMPILE)
      case q if(q == mode_spacefill_amino) => glNewList(mode_spacefill_amino, GL_COMPILE)
      case r if(r == mode_spacefill_asym) => glNewList(mode_spacefill_asym, GL_COMPILE)
      case _ => Unit
    }

    atomList.withFilter(p => chainID.indexOf(p.getChainID()) > -1).foreach(drawAtom)
    
    glEndList()
  }
  
  // Previous atom in the strip, used to detect a chain change; drawAtomLine resets it before each
  // compile.
  private var lastAtom:AtomInfo = null //save atom info for compare chain_id

  // Translates to the atom, sets the colour for the sphere mode, and draws a sphere with 8 slices
  // and 8 stacks. Unlisted symbols get radius 0, so nothing visible is drawn for them.
  private[this] val drawAtom = (atomInfo:AtomInfo) => {
    glPushMatrix()
    glTranslated(atomInfo.getXCoordinate(), atomInfo.getYCoordinate(), atomInfo.getZCoordinate())
    currentMode match {
      case p if(p == mode_spacefill_atom) => setColor(atomInfo.getAtomSymbol())
      case q if(q == mode_spacefill_amino) => setColorAAWise(atomInfo.getResidueName())
      case r if(r == mode_spacefill_asym) => setColorAsymmetryWise(atomInfo.getChainID())
      case _ => Unit
    }
    sphere.draw(getRadius(atomInfo.getAtomSymbol()), 8, 8)
    glPopMatrix()
  }

  // A change of chain ID between consecutive atoms closes the strip and opens a new one, so
  // separate chains are not joined. A chain whose atoms are not contiguous in atomList is split
  // into several strips.
  private[this] val drawMainChain = (atomInfo : AtomInfo) => {
    if(lastAtom != null && lastAtom.getChainID() != atomInfo.getChainID()){
      glEnd()
      glBegin(GL_LINE_STRIP)
    }
    lastAtom = atomInfo
    currentMode match {
      case p if(p == mode_line_atom) =>	setColor(atomInfo.getAtomSymbol())
      case q if(q == mode_line_amino) => setColorAAWise(atomInfo.getResidueName())
      case r if(r == mode_line_asym) => setColorAsymmetryWise(atomInfo.getChainID())
      case _ => Unit
    }
    glVertex3d(atomInfo.getXCoordinate(), atomInfo.getYCoordinate(), atomInfo.getZCoordinate());
  }

  private def drawAtomLine() = {
    lastAtom = null //initiation for AtomInfo
    currentMode match {
      case p if(p == mode_line_atom) => glNewList(mode_line_atom, GL_COMPILE)
      case q if(q == mode_line_amino) => glNewList(mode_line_amino, GL_COMPILE)
      case r if(r == mode_line_asym) => glNewList(mode_line_asym, GL_COMPILE)
      case _ => Unit
    }
    // Recorded into the list, so it takes effect each time the list is replayed.
    glLineWidth(5.0f)
    glBegin(GL_LINE_STRIP)
    atomList.withFilter(atom => checkIFInMainChain(atom)).foreach(drawMainChain)
    glEnd()
    glEndList()
  }

  // Matching is exact: "MG" is upper case but "Na" is mixed, so "NA" or "Mg" get 0.
  private def getRadius(atomSymbol: String): Float = {
    atomSymbol match {
      case "" | null => 0.0f
      case "C" => 1.7f
      case "O" => 1.52f
      case "N" => 1.55f
      case "MG" => 1.73f
      case "P" => 1.80f
      case "S" => 1.80f
      case "Na" => 2.27f
      case "H" => 1.20f
      case _ => 0.0f
    }
  }

  // A null or empty symbol issues no glColor, so the previous colour carries over to that atom.
  // Unlisted symbols get grey-teal.
  private def setColor(atomSymbol: String) = {
    atomSymbol match {
      case "" | null => ()
      case "C" => glColor3f(0.2f, 0.2f, 0.2f)
      case "O" => glColor3f(0.8f, 0, 0)
      case "N" => glColor3f(0.1f, 0.1f, 0.8f)
      case "MG" => glColor3f(0, 0.39f, 0)
      case "P" => glColor3f(0.8f, 0.41f, 0.12f)
      case "S" => glColor3f(1, 1, 0)
      case "Na" => glColor3f(0.0f, 0.0f, 0.5f)
      case "H" => glColor3f(1.0f, 1.0f, 1.0f)
      case _ => glColor3f(0.3f, 0.5f, 0.5f)
    }
  }

  // Residue names are compared in upper case: basic, acidic, SER/TYR and CYS/MET groups each get a
  // colour, other residues grey, and null or empty leaves the previous colour.
  private def setColorAAWise(compID: String) = {
    compID match {
      case "" | null => ()
      case _ =>
        compID.toUpperCase() match {
          case "LYS" | "ARG" | "HIS" => glColor3f(0.3f, 0.3f, 0.8f)
          case "ASP" | "GLU" => glColor3f(0.8f, 0.3f, 0.3f)
          case "SER" | "TYR" => glColor3f(0.68f, 1.0f, 0.18f)
          case "CYS" | "MET" => glColor3f(0.7f, 0.7f, 0.2f)
          case _ => glColor3f(0.4f, 0.4f, 0.4f)
        }
    }
  }

  // Chains A to F get fixed colours, other IDs grey, and null or empty leaves the previous colour.
  private def setColorAsymmetryWise(asymID: String) = {
    if (asymID != null) {
      asymID match {
        case "" => Unit
        case _ =>
          asymID.toUpperCase() match {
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
  }

  // Spin is set on release from the drag distance. Example: press at x=100 and release at x=300
  // within a second gives 200 > 50, so rotY = 50.
  private def initMouseEvent(canvas: GLCanvas) = {
    canvas.addMouseListener(new MouseListener {
      def mouseDoubleClick(e: MouseEvent) = {}
      def mouseUp(e: MouseEvent) = {
        e.button match {
          case 1 => if (isHoldingLeftButton) {
            //for click evasion
            if (System.currentTimeMillis() - lastEventTime < 1000) {
              mouseX = e.x
              mouseY = e.y
              if (abs(mouseX - lastX) > 50) {
                rotY = (mouseX - lastX) / 4.0f
              } else { rotY = 0 }
              if (abs(mouseY - lastY) > 50) {
                rotX = (mouseY - lastY) / 4.0f
              } else { rotX = 0 }
            }
            isHoldingLeftButton = false
          }
          case _ =>
        }
      }
      def mouseDown(e: MouseEvent) = {
        e.button match {
          case 1 => if (!isHoldingLeftButton) {
            isHoldingLeftButton = true
            lastX = e.x
            lastY = e.y
            lastEventTime = System.currentTimeMillis()
          }
          case _ =>
        }
      }
    })

    // A positive count moves the camera closer: count 3 lowers zScale by 1.5, from 130 to 128.5.
    canvas.addMouseWheelListener(new MouseWheelListener {
      def mouseScrolled(e: MouseEvent) = {
        e.count match {
          case 0 => ()
          case _ => scaleView( (0.5 * e.count).toFloat)
        }
      }
    })
  }

  private def scaleView(zoomDeg: Float) = {
    zScale -= zoomDeg
  }

  // Example: rotY = 50 adds Pi*50/180 ≈ 0.873 to angleY each frame, and glRotated reads that as
  // degrees. The wrap to 0 happens only when the new sum is exactly ±360. glRotated normalizes its
  // axis, so (rotX, 0, 0) turns about x just as (1, 0, 0) does.
  private def rotateAtom() = {
    if (abs(rotX) > 0) {
      if ((abs(this.angleX + Pi * this.rotX / 180)) == 360) {
        this.angleX += -this.angleX
      } else {
        this.angleX += Pi * this.rotX / 180
      }
    }

    if (abs(rotY) > 0) {
      if ((abs(this.angleY + Pi * this.rotY / 180)) == 360) {
        this.angleY += -this.angleY
      } else {
        this.angleY += Pi * this.rotY / 180
      }
    }

    if (this.rotX > 0) {
      glRotated(this.angleX, this.rotX, 0, 0)
    } else {
      glRotated(this.angleX, 1.0, 0.0, 0.0)
    }

    if (this.rotY > 0) {
      glRotated(this.angleY, 0, this.rotY, 0)
    } else {
      glRotated(this.angleY, 0.0, 1.0, 0.0)
    }
  }

  // Zeroes the accumulated angles only; rotX and rotY keep spinning.
  private def resetRotation() = {
    this.angleX = 0
    this.angleY = 0
  }

  // Puts the vector in the translation column, rotates the matrix about x by angleX and about y by
  // angleY (read as degrees and converted with toRadians), then reads the translation column back.
  private def getNormalVector(originalVec: Vector3f): Vector3f = {
    val result = new Vector3f(1.0f, 0.0f, 0.0f);
    val newMat = new Matrix4f();
    newMat.m03 = originalVec.x
    newMat.m13 = originalVec.y
    newMat.m23 = originalVec.z
    Matrix4f.rotate(toRadians(this.angleX).toFloat, result, newMat, newMat);
    result.set(0.0f, 1.0f, 0.0f);
    Matrix4f.rotate(toRadians(this.angleY).toFloat, result, newMat, newMat);
    result.set(newMat.m03, newMat.m13, newMat.m23)
    result
  }

  // Weights are atomic masses; H and unlisted symbols weigh 0. Example: C at x=0 and O at x=7 give
  // (0*12 + 7*16)/28 = 4. Only selected chains set the centre, but every atom is shifted, in
  // place, on the AtomInfo objects passed in.
  private def calculateCenterOfGravity() = {
    var weight = 0.0
    var sumOfWeight = 0.0
    
    atomList.filter(p => chainID.indexOf(p.getChainID()) > -1).foreach(atom => {
      val atomSymbol = atom.getAtomSymbol()
      if (atomSymbol == "O") {
        weight = 16.0
      } else if (atomSymbol == "C") {
        weight = 12.0
      } else if (atomSymbol == "N") {
        weight = 14.0
      } else if (atomSymbol == "MG") {
        weight = 24.3f
      } else if (atomSymbol == "P") {
        weight = 30.9f
      } else if (atomSymbol == "S") {
        weight = 32.1f
      } else if (atomSymbol == "Na") {
        weight = 23.0
      } else weight = 0.0
      cog.setXCoordinate(cog.getXCoordinate() + atom.getXCoordinate() * weight)
      cog.setYCoordinate(cog.getYCoordinate() + atom.getYCoordinate() * weight)
      cog.setZCoordinate(cog.getZCoordinate() + atom.getZCoordinate() * weight)
      sumOfWeight += weight
    })

    cog.setXCoordinate(cog.getXCoordinate() / sumOfWeight)
    cog.setYCoordinate(cog.getYCoordinate() / sumOfWeight)
    cog.setZCoordinate(cog.getZCoordinate() / sumOfWeight)

    //center of geometryを中心に移動
    atomList.foreach(p => {
      p.setXCoordinate(p.getXCoordinate() - cog.getXCoordinate())
      p.setYCoordinate(p.getYCoordinate() - cog.getYCoordinate())
      p.setZCoordinate(p.getZCoordinate() - cog.getZCoordinate())
    })
  }

  // Clearing the flags makes render recompile the current mode with the new filter; glNewList on
  // the same name replaces the old list. The centre is not recomputed.
  def updateChainFilter(newFilter: String) = {
    chainID = newFilter
    bInited = Array.fill[Boolean](bInited.length)(false)
  }

  def handleDisplayResize() = {

  }

  // The projection here uses a Float aspect (480x360 gives 1.333) and a far plane of 1000. The
  // closing translation is discarded on the next frame by glLoadIdentity in drawBuffer.
  def resize(width: Float, height: Float) = {
    canvas.setSize(width.toInt, height.toInt)
    glViewport(0, 0, width.toInt, height.toInt)
    glMatrixMode(GL_PROJECTION)
    glLoadIdentity

    val aspect = width / height
    val zNear = 0.1f
    val zFar = 1000.0f
    val fovy = 45.0f
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    GLU.gluPerspective(fovy, aspect, zNear, zFar)
    glMatrixMode(GL_MODELVIEW)
    glHint(GL_PERSPECTIVE_CORRECTION_HINT, GL_NICEST)
    glClear(GL_DEPTH_BUFFER_BIT | GL_COLOR_BUFFER_BIT)
    glTranslatef(0.0f, 0.0f, -zScale)

  }

  // A GLCanvas fixes its pixel format when created, so toggling stereo disposes the canvas and
  // builds a new one from the updated glData. The new context lacks depth settings, mouse and
  // resize listeners and display lists, so each is set up again and the bInited flags are cleared.
  // The key filter sits on the Display and survives the swap.
  def goToStereoMode() {
    if (canUseStereo && !isStereo) {
      glData.stereo = true
      val bound = canvas.getBounds()
      for (p <- comp.getChildren() if (p == canvas)) p.dispose()
      canvas = new GLCanvas(comp, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)

      initDepth
      initMouseEvent(canvas)

      canvas.addListener(SWT.Resize, new Listener {
        def handleEvent(event: Event) = {
          var bounds = canvas.getBounds()
          resize(bounds.width, bounds.height)
        }
      })
      resize(bound.width, bound.height)
      bInited = Array.fill[Boolean](bInited.length)(false)
      isStereo = true
    } else if (canUseStereo && isStereo) {
      glData.stereo = false
      val bound = canvas.getBounds()
      for (p <- comp.getChildren() if (p == canvas)) p.dispose()
      canvas = new GLCanvas(comp, SWT.NONE, glData)
      canvas.setSize(bound.width, bound.height)
      canvas.setBounds(bound.x, bound.y, bound.width, bound.height)
      canvas.setCurrent()
      canvas.update()
      GLContext.useContext(canvas)

      initDepth
      initMouseEvent(canvas)

      canvas.addListener(SWT.Resize, new Listener {
        def handleEvent(event: Event) = {
          var bounds = canvas.getBounds()
          resize(bounds.width, bounds.height)
        }
      })
      bInited = Array.fill[Boolean](bInited.length)(false)
      resize(bound.width, bound.height)
      isStereo = false
    } else println("Can not use Stereo Mode!!")
  }

  // start blocks until the shell is closed, so running this occupies the calling thread for the
  // viewer's lifetime.
  override def run(){
    start
  }
}
