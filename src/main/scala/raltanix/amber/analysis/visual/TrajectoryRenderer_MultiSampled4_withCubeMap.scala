/*
 * Draws each trajectory frame of atoms and bonds six times into a cross-shaped 4-by-3 grid of
 * tiles, turning the view matrix by a fixed rotation on each pass, and copies each tile into one
 * face of a cube-map texture. It then covers the canvas with a rectangle drawn by a second shader
 * that samples that cube map. initUniformLocation builds that shader and the rectangle's vertex
 * array, while initDepth leads to initFBO, which sets up a 4-sample depth-stencil framebuffer, the
 * sampler and the cube-map name in that order. The tiles, rotations and names arrays are parallel:
 * entry i gives the viewport corner, the view turn and the target face of one pass, and resize
 * rebuilds the tiles from the canvas size. The read methods save framebuffer regions as vertically
 * flipped PNG files while stepIndex is below 10, and drawAtomSphere triggers the cube-map dumps
 * once per instance.
 */
package raltanix.amber.analysis.visual

import raltanix.amber.analysis.types.crd.Crd

import java.awt.image.BufferedImage
import java.nio.ByteBuffer

import javax.imageio.ImageIO
import raltanix.tinker.gui.storage.InfoContainer
import org.eclipse.swt.widgets.Display
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.EXTFramebufferMultisample.glRenderbufferStorageMultisampleEXT
import org.lwjgl.opengl.EXTFramebufferObject.GL_COLOR_ATTACHMENT0_EXT
import org.lwjgl.opengl.EXTFramebufferObject.GL_FRAMEBUFFER_EXT
import org.lwjgl.opengl.EXTFramebufferObject.GL_RENDERBUFFER_EXT
import org.lwjgl.opengl.EXTFramebufferObject.glBindFramebufferEXT
import org.lwjgl.opengl.EXTFramebufferObject.glBindRenderbufferEXT
import org.lwjgl.opengl.EXTFramebufferObject.glFramebufferRenderbufferEXT
import org.lwjgl.opengl.EXTFramebufferObject.glGenFramebuffersEXT
import org.lwjgl.opengl.EXTFramebufferObject.glGenRenderbuffersEXT
import org.lwjgl.opengl.GL11
import org.lwjgl.opengl.GL11._
import org.lwjgl.opengl.GL13.GL_TEXTURE0
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_X
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_X
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Y
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Y
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP_POSITIVE_Z
import org.lwjgl.opengl.GL13.GL_TEXTURE_CUBE_MAP_NEGATIVE_Z
import org.lwjgl.opengl.GL13.glActiveTexture
import org.lwjgl.opengl.GL15._
import org.lwjgl.opengl.GL20._
import org.lwjgl.opengl.GL30._
import org.lwjgl.opengl.GL33._

import org.lwjgl.opengl._
import org.lwjgl.util.vector._

/**
 * Adds the cube-map pass on top of the multisampled parent renderer; every constructor argument
 * goes to the parent unchanged, and inherited members such as canvas, shader, trajectory,
 * modelMatrix and the uLoc_ uniform locations are used as they stand.
 */
class TrajectoryRenderer_MultiSampled4_withCubeMap(_trajectory: Array[Map[Int, Crd]], _pName: String,
                                                   atomNumber: Int, atomNames: Map[Int, String] = Map(),
                                                   bonds: Array[(Int, Int)] = Array.empty,
                                                   _iContainer: InfoContainer = null, _disp: Display = null)
  extends TrajectoryRenderer_MultiSampled4(_trajectory, _pName, atomNumber, atomNames, bonds, _iContainer, _disp) {

  /**
   * Second program, compiled in initUniformLocation from the two cube-map shader files under
   * stHome/conf/shader; it draws the final textured rectangle.
   */
  val shader2: ShaderProgram = new ShaderProgram
  val vertexShaderPath2: String = stHome + "/conf/shader/simple_cubeMap.vertex"
  val fragmentShaderPath2: String = stHome + "/conf/shader/simple_cubeMap.fragment"

  /**
   * Handle of the rectangle vertex array, set in initUniformLocation; vertexNumber is filled by
   * constructVertexArrayObject.
   */
  var vaoHandleForTexture = 0
  var vertexNumber = 0

  /**
   * Both stay 0 until initFBO runs initTextureSampler and initTexture; the draw methods bind them
   * to texture unit 0.
   */
  var samplerID = 0
  var textureID = 0

  /**
   * Size of one tile in pixels; these defaults last only until resize sets them to a quarter of
   * the canvas width and a third of its height.
   */
  var texHeight = 240
  var texWidth = 135

  /**
   * Lower-left corners of the six tiles in framebuffer pixels, laid out as a cross: four tiles
   * side by side in the middle row, then one above and one below the second tile. With 200-pixel
   * tiles the corners are (0,200), (200,200), (400,200), (600,200), (200,400) and (200,0).
   */
  var tiles: Array[Array[Int]] = Array(Array(0, texHeight), Array(texWidth, texHeight),
    Array(texWidth * 2, texHeight), Array(texWidth * 3, texHeight),
    Array(texWidth, texHeight * 2), Array(texWidth, 0))

  /**
   * Angle in radians and axis of the view rotation for each tile, indexed like tiles; tile 1 keeps
   * the original view, while the others turn it by 90 or 180 degrees about the y or x axis.
   */
  val rotations: Array[(Double, Vector3f)] = Array((Math.toRadians(90), new Vector3f(0f, 1f, 0f)),
    (0, new Vector3f(0f, 1f, 0f)), (Math.toRadians(90), new Vector3f(0f, -1f, 0f)),
    (Math.toRadians(180), new Vector3f(0f, 1f, 0f)),
    (Math.toRadians(-90), new Vector3f(1f, 0f, 0f)), (Math.toRadians(90), new Vector3f(1f, 0f, 0f)))
  /**
   * Cube-map face that receives each tile, indexed like tiles and rotations; the unrotated tile 1
   * fills the +Z face.
   */
  val names = Array(GL_TEXTURE_CUBE_MAP_POSITIVE_X, GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GL_TEXTURE_CUBE_MAP_NEGATIVE_X,
    GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, GL_TEXTURE_CUBE_MAP_POSITIVE_Y)

  /**
   * Location of the cTexture uniform in shader2, set in initUniformLocation and given texture unit
   * 0 before the rectangle is drawn.
   */
  var uLoc_texture = 0
  var uLoc_textureFlag = 0

  /**
   * Runs the parent setup first, then builds the second program before asking for the cTexture
   * location, since a location can only be queried from a linked program; a name the program lacks
   * yields -1.
   */
  override def initUniformLocation() {
    super.initUniformLocation
    shader2.init(vertexShaderPath2, fragmentShaderPath2)
    vaoHandleForTexture = constructVertexArrayObjectForTexture
    uLoc_texture = glGetUniformLocation(shader2.getProgramID, "cTexture")
  }

  /**
   * Sets up depth testing with multisampling and then builds the framebuffer objects, so the
   * canvas must already have its final bounds here; GL_LEQUAL lets a fragment at the same depth as
   * the stored one pass.
   */
  override def initDepth() {
    GL11.glClearDepth(1)
    glEnable(GL13.GL_MULTISAMPLE)
    glEnable(GL_DEPTH_TEST)
    GL11.glDepthFunc(GL_LEQUAL)
    initFBO
  }

  /**
   * Creates a framebuffer with a 4-sample depth-stencil renderbuffer the size of the canvas and
   * leaves the default framebuffer bound. It then creates the sampler before the cube-map texture,
   * because initTexture binds samplerID.
   */
  override def initFBO() {
    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height

    vboID = glGenTextures
    fboID = glGenFramebuffersEXT
    drbID = glGenRenderbuffersEXT
    glBindRenderbufferEXT(GL_RENDERBUFFER_EXT, drbID)
    // The queried maximum is only printed; the sample count passed on below is fixed at 4.
    val maxSampleNumber: Int = GL11.glGetInteger(GL30.GL_MAX_SAMPLES)
    println("Max sample number: " + maxSampleNumber.toString)
    val sampleNumber = 4

    // Allocates multisampled storage for the bound renderbuffer, with 24 depth bits and 8 stencil
    // bits per sample, at the canvas size read above.
    glRenderbufferStorageMultisampleEXT(GL_RENDERBUFFER_EXT, sampleNumber,
      GL30.GL_DEPTH24_STENCIL8, width, height)

    glBindFramebufferEXT(GL_FRAMEBUFFER_EXT, fboID)
    glFramebufferRenderbufferEXT(GL_FRAMEBUFFER_EXT, GL30.GL_DEPTH_STENCIL_ATTACHMENT,
      GL_RENDERBUFFER_EXT, drbID)
    // Unbinding returns drawing to the default framebuffer; the FBO keeps only the depth-stencil
    // attachment set here.
    glBindFramebufferEXT(GL_FRAMEBUFFER_EXT, 0)
    initTextureSampler
    initTexture
  }

  /**
   * Returns the canvas-sized area of color attachment 0 of the current read framebuffer as tightly
   * packed RGBA bytes, bottom row first as glReadPixels gives it; the buffer holds width*height*4
   * bytes, for example 1,920,000 for 800 by 600.
   */
  def readBackBuffer(): ByteBuffer = {
    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height
    val bpp = 4
    val buffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(GL_COLOR_ATTACHMENT0)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)
    buffer
  }

  /**
   * Reads the whole canvas from the given read buffer, for example GL_BACK or
   * GL_COLOR_ATTACHMENT0, and writes it as test_<BUFFER>_<stepIndex>.png in the working directory,
   * but only while stepIndex is below 10.
   */
  def readBuffer(BUFFER: Int) {
    val bound = canvas.getBounds
    val width = bound.width
    val height = bound.height
    val bpp = 4
    val buffer: ByteBuffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(BUFFER)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    // TYPE_INT_RGB keeps no alpha, so the 0xFF alpha packed below does not reach the file.
    val image: BufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        // i is the byte offset of pixel (x, y) in the RGBA buffer. The pixel goes to image row
        // height-(y+1) because GL rows start at the bottom and image rows at the top, so with
        // height 600 GL row 0 becomes image row 599.
        val i = (x + (width * y)) * bpp
        val iNew = (x + (width * (height - y - 1)))
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i + 1) & 0xFF
        val b = buffer.get(i + 2) & 0xFF
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }

    val file = new java.io.File("test_" + BUFFER + "_" + stepIndex + ".png")
    val format = "PNG"
    if (stepIndex < 10)
      ImageIO.write(image, format, file)
  }

  /**
   * Set by the first call of either draw method, so the cube-map dump in drawAtomSphere happens at
   * most once per instance, and never if drawAtomBallAndStick runs first.
   */
  var savedImage = false

  /**
   * Reads one tile, texWidth by texHeight starting at tiles(index), from color attachment 0 and
   * writes it as cubeMap_<index>_<stepIndex>.png while stepIndex is below 10; the area is the
   * whole tile, not only the square copied into the cube face.
   */
  def readCubeMap(index: Int) {
    val width = texWidth
    val height = texHeight
    val bpp = 4
    val buffer: ByteBuffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(GL_COLOR_ATTACHMENT0)
    glReadPixels(tiles(index)(0), tiles(index)(1), width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    val image: BufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        val i = (x + (width * y)) * bpp
        val iNew = (x + (width * (height - y - 1)))
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i + 1) & 0xFF
        val b = buffer.get(i + 2) & 0xFF
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }
    val file = new java.io.File("cubeMap_" + index + "_" + stepIndex + ".png")
    val format = "PNG"
    if (stepIndex < 10)
      ImageIO.write(image, format, file)
  }

  /**
   * Reads the whole tile grid from the origin, 4*texWidth by 3*texHeight pixels (800 by 600 with
   * 200-pixel tiles), and writes it flipped as cubeMap_wholePart_<stepIndex>.png while stepIndex
   * is below 10.
   */
  def readCubeMap() {
    val width = texWidth * 4
    val height = texHeight * 3
    val bpp = 4
    val buffer: ByteBuffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(GL_COLOR_ATTACHMENT0)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    val image: BufferedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        val i = (x + (width * y)) * bpp
        val iNew = (x + (width * (height - y - 1)))
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i + 1) & 0xFF
        val b = buffer.get(i + 2) & 0xFF
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }
    val file = new java.io.File("cubeMap_wholePart_" + stepIndex + ".png")
    val format = "PNG"
    if (stepIndex < 10)
      ImageIO.write(image, format, file)
  }

  /**
   * Sphere mode: renders the atoms as scaled spheres once per tile with a rotated view and copies
   * each tile into its cube face. It then clears and draws the full-canvas rectangle with shader2,
   * which samples the cube map on unit 0.
   */
  override def drawAtomSphere(index: Int) {
    glUseProgram(shader.getProgramID)
    glBindVertexArray(vaoHandle)
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)

    // Lighting uniforms are set once per call; only the colour and the two matrices change per
    // atom.
    glUniform3(uLoc_lDirection, lightPositionBuffer)
    glUniform3(uLoc_lColor, lightColorBuffer)
    glUniform3(uLoc_ambColor, ambBuffer)
    glUniform2(uLoc_albSpec, specBuffer)

    val modelMatrix = this.modelMatrix
    val viewMatrix = this.viewMatrix
    val projectionMatrix = this.projectionMatrix
    val traj = trajectory(index)

    // The cube map stays bound while glCopyTexImage2D below rewrites its faces, since that call
    // acts on the texture bound to GL_TEXTURE_CUBE_MAP.
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID)
    glBindSampler(0, samplerID)

    // A copy of the view matrix, so each tile's rotation starts from the same view and
    // this.viewMatrix is left as it was.
    val originalViewMatrix: Matrix4f = Matrix4f.load(this.viewMatrix, new Matrix4f())

    for (i <- 0 until tiles.length) {
      glViewport(tiles(i)(0), tiles(i)(1), texWidth, texHeight)

      glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
      // glClear is not limited by the viewport, so this wipes the whole framebuffer; each tile
      // must therefore reach its face before the next pass begins, which the copy at the end of
      // this loop ensures.
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

      val viewRotationMatrix = new Matrix4f()
      viewRotationMatrix.rotate(rotations(i)._1.toFloat, rotations(i)._2)
      // Rotation times view applies the tile's turn after the camera transform, so the scene turns
      // about the eye's axes. The atom loop below reuses the name i only inside its closure, so
      // names(i) after that loop still means the tile.
      val viewMatrix = Matrix4f.mul(viewRotationMatrix, originalViewMatrix, new Matrix4f())

      //draw sphere
      traj.keys.foreach { i =>
        //apply transformation
        val transMatrix = new Matrix4f().translate(traj(i).toVector3f())
        // atomNames must hold every atom index in the frame; Map.apply throws
        // NoSuchElementException for a missing key.
        val scale = getRadius2(atomNames(i))
        val scaleVec = new Vector3f(scale.toFloat, scale.toFloat, scale.toFloat)
        val scaleMatrix = new Matrix4f().scale(scaleVec)

        // Translate times scale sizes the sphere mesh about its own origin before moving it to the
        // atom's coordinate; the model, view and projection matrices are then applied in that
        // order.
        val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f())
        val transformMatrix = Matrix4f.mul(modelMatrix, transformMatrixTmp, new Matrix4f())
        val colorBuffer = getColor(atomNames(i))
        glUniform3(uLoc_albDifAmb, colorBuffer)

        val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix, new Matrix4f())
        val vmBuffer = createFloatBufferFor(vmMatrix)

        val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
        val pvmBuffer = createFloatBufferFor(pvmMatrix)

        glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)

        renderSphere()
      }
      // Cube faces must be square, so only a side-by-side square at the tile's lower-left corner
      // is copied; with 250 by 200 tiles side is 200 and a 50-pixel strip on the right is left
      // out. Each call reallocates the face at this size, so the texture follows resize without
      // other setup.
      val side = Math.min(texWidth, texHeight)
      glCopyTexImage2D(names(i), 0, GL_RGB, tiles(i)(0), tiles(i)(1), side, side, 0)
    }

    // Dumps the whole grid and each of the six tiles once, after all faces are drawn and before
    // the clear below erases them.
    if (!savedImage) {
      savedImage = true
      readCubeMap()
      (0 until 6).foreach { index =>
        readCubeMap(index)
      }
    }

    glBindTexture(GL_TEXTURE_CUBE_MAP, 0)
    glBindSampler(0, 0)

    // The whole framebuffer is cleared so that the tile grid is gone before the rectangle is drawn
    // in the full canvas viewport.
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

    val bound = canvas.getBounds
    glViewport(0, 0, bound.width, bound.height)

    // Final pass: shader2 samples the freshly filled cube map through samplerID on unit 0, and
    // cTexture is set to 0 to match glActiveTexture(GL_TEXTURE0).
    glUseProgram(shader2.getProgramID)
    glActiveTexture(GL_TEXTURE0)
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID)
    glBindSampler(0, samplerID)
    glBindVertexArray(vaoHandleForTexture)

    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)
    glEnableVertexAttribArray(2)

    glUniform1i(uLoc_texture, 0)
    renderRectangle()

    glUseProgram(0)
  }

  /**
   * Ball-and-stick mode: runs the same six-tile cube-map pass as drawAtomSphere, but each tile
   * gets bond cylinders first and then spheres sized by getRadiusForBallAndStick; this method
   * makes no PNG dump.
   */
  override def drawAtomBallAndStick(index: Int) {
    glUseProgram(shader.getProgramID)
    glBindVertexArray(vaoHandle)
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)

    glUniform3(uLoc_lDirection, lightPositionBuffer)
    glUniform3(uLoc_lColor, lightColorBuffer)
    glUniform3(uLoc_ambColor, ambBuffer)
    glUniform2(uLoc_albSpec, specBuffer)

    val modelMatrix = this.modelMatrix
    val viewMatrix = this.viewMatrix
    val projectionMatrix = this.projectionMatrix
    val traj = trajectory(index)

    glActiveTexture(GL_TEXTURE0)
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID)

    val originalViewMatrix: Matrix4f = Matrix4f.load(this.viewMatrix, new Matrix4f())

    for (i <- 0 until tiles.length) {
      glViewport(tiles(i)(0), tiles(i)(1), texWidth, texHeight)

      glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

      val viewRotationMatrix = new Matrix4f()
      viewRotationMatrix.rotate(rotations(i)._1.toFloat, rotations(i)._2)
      val viewMatrix = Matrix4f.mul(viewRotationMatrix, originalViewMatrix, new Matrix4f())

      //draw bond cylinder
      bonds.foreach { bond =>
        // Both bond ends must be keys of the frame's map, or traj(from) and traj(to) throw
        // NoSuchElementException.
        val from = bond._1
        val to = bond._2

        val crd1 = traj(from)
        val crd2 = traj(to)

        val zAxis = new Crd(0, 0, 1)
        val zAxisInv = zAxis.getInverse
        val newZaxis = (crd2 - crd1).getNormal

        // The cylinder mesh lies along +z and is turned onto the bond direction: theta is the
        // angle between z and the unit bond vector, taken about their normalized cross product.
        val theta = zAxis.getAngleWith(newZaxis)
        val crossProduct = zAxis.getCrossProductWith(newZaxis).getNormal
        val rotationAxis = crossProduct.toVector3f
        val thetaInv = zAxisInv.getAngleWith(newZaxis)
        val crossProductInv = zAxisInv.getCrossProductWith(newZaxis).getNormal
        val rotationAxisInv = crossProductInv.toVector3f

        //from.mid.to
        val midPoint = crd2.getMidPointWith(crd1)
        // height is half the bond length, the distance from the second atom to the midpoint; it
        // becomes the z scale of one half-cylinder.
        val height = crd2.distFrom(midPoint)

        val colorBuffer = getColor(atomNames(from))
        val colorBuffer2 = getColor(atomNames(to))
        // FloatBuffer.compareTo gives 0 only when the remaining colour values are equal, so atoms
        // of the same colour share one cylinder, while different colours get two halves, each
        // coloured by its own atom.
        val sameAtomType = colorBuffer.compareTo(colorBuffer2)

        val scale = height
        val scaleVec = new Vector3f(1f, 1f, scale.toFloat)
        val scaleMatrix = new Matrix4f().scale(scaleVec)
        val rotMatrix = new Matrix4f().rotate(theta.toFloat, rotationAxis)

        // Example: atoms at (0,0,0) and (0,0,2) give direction (0,0,1), theta 0, midpoint (0,0,1)
        // and height 1. Same colour draws one piece with z scale 2 placed at the first atom;
        // different colours draw two pieces with z scale 1 placed at (0,0,0) and (0,0,1).
        if (sameAtomType == 0) {
          val scaleVec2 = new Vector3f(1f, 1f, scale.toFloat * 2f)
          val scaleMatrix2 = new Matrix4f().scale(scaleVec2)
          val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix2, new Matrix4f())
          val transMatrix = new Matrix4f().translate(crd1.toVector3f)
          val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f())

          val transformMatrix2 = Matrix4f.mul(modelMatrix, transformMatrix, new Matrix4f())

          val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix2, new Matrix4f())
          val vmBuffer = createFloatBufferFor(vmMatrix)

          val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
          val pvmBuffer = createFloatBufferFor(pvmMatrix)

          glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
          glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)

          glUniform3(uLoc_albDifAmb, colorBuffer)
          renderCylinder2()

        } else {
          // Matrices apply right to left: scale along z, rotate onto the bond, then translate to
          // the first atom. The second half below reuses the same scale and rotation with the
          // midpoint as its origin.
          val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix, new Matrix4f())
          val transMatrix = new Matrix4f().translate(crd1.toVector3f)
          val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f())

          val transformMatrix2 = Matrix4f.mul(modelMatrix, transformMatrix, new Matrix4f())

          val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix2, new Matrix4f())
          val vmBuffer = createFloatBufferFor(vmMatrix)

          val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
          val pvmBuffer = createFloatBufferFor(pvmMatrix)

          glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
          glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)

          glUniform3(uLoc_albDifAmb, colorBuffer)
          renderCylinder2()

          val transMatrix2 = new Matrix4f().translate(midPoint.toVector3f)
          val transformMatrix3 = Matrix4f.mul(transMatrix2, transformMatrixTmp, new Matrix4f())

          val transformMatrix4 = Matrix4f.mul(modelMatrix, transformMatrix3, new Matrix4f())

          val vmMatrix2 = Matrix4f.mul(viewMatrix, transformMatrix4, new Matrix4f())
          val vmBuffer2 = createFloatBufferFor(vmMatrix2)

          val pvmMatrix2 = Matrix4f.mul(projectionMatrix, vmMatrix2, new Matrix4f())
          val pvmBuffer2 = createFloatBufferFor(pvmMatrix2)

          glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer2)
          glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer2)

          glUniform3(uLoc_albDifAmb, colorBuffer2)
          renderCylinder2()
        }
      }

      // Atom spheres are drawn after the bonds in the same tile, each with the ball-and-stick
      // radius for its atom name.
      traj.keys.foreach { i =>
        //apply transformation
        val transMatrix = new Matrix4f().translate(traj(i).toVector3f())
        val scale = getRadiusForBallAndStick(atomNames(i))
        val scaleVec = new Vector3f(scale.toFloat, scale.toFloat, scale.toFloat)
        val scaleMatrix = new Matrix4f().scale(scaleVec)

        val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f())
        val transformMatrix = Matrix4f.mul(modelMatrix, transformMatrixTmp, new Matrix4f())
        val colorBuffer = getColor(atomNames(i))
        glUniform3(uLoc_albDifAmb, colorBuffer)

        val vmMatrix = Matrix4f.mul(viewMatrix, transformMatrix, new Matrix4f())
        val vmBuffer = createFloatBufferFor(vmMatrix)

        val pvmMatrix = Matrix4f.mul(projectionMatrix, vmMatrix, new Matrix4f())
        val pvmBuffer = createFloatBufferFor(pvmMatrix)

        glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)

        renderSphere()
      }
      // Same square copy into this tile's face as in drawAtomSphere.
      val side = Math.min(texWidth, texHeight)
      glCopyTexImage2D(names(i), 0, GL_RGB, tiles(i)(0), tiles(i)(1), side, side, 0)
    }

    if (!savedImage) {
      savedImage = true
    }

    glBindTexture(GL_TEXTURE_CUBE_MAP, 0)
    glBindSampler(0, 0)

    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

    val bound = canvas.getBounds
    glViewport(0, 0, bound.width, bound.height)

    glUseProgram(shader2.getProgramID)
    glActiveTexture(GL_TEXTURE0)
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID)
    glBindSampler(0, samplerID)
    glBindVertexArray(vaoHandleForTexture)

    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)
    glEnableVertexAttribArray(2)

    glUniform1i(uLoc_texture, 0)

    renderRectangle()

    glUseProgram(0)
  }

  /**
   * Packs the sphere, cylinder and second half-sphere meshes back to back, in that order, into one
   * position buffer and one normal buffer, so one vertex array serves all three shapes. Attribute
   * 0 takes positions and attribute 1 takes normals, three floats each, tightly packed.
   */
  override def constructVertexArrayObject(): Int = {
    val verticesAndNormals = initSphere
    val verticesAndNormals2 = initCylinder
    val verticesAndNormals3 = initHalfSphere2
    val positionData = verticesAndNormals(0) ++ verticesAndNormals2(0) ++ verticesAndNormals3(0)
    val normalData = verticesAndNormals(1) ++ verticesAndNormals2(1) ++ verticesAndNormals3(1)
    // Counts floats, not vertices: a mesh of 100 vertices adds 300.
    vertexNumber = positionData.length

    // Position VBO
    val positionBuffer = BufferUtils.createFloatBuffer(positionData.length)
    positionBuffer.put(positionData)
    positionBuffer.rewind()

    // Normal VBO
    val normalBuffer = BufferUtils.createFloatBuffer(normalData.length)
    normalBuffer.put(normalData)
    normalBuffer.rewind()

    val positionBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, positionBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, positionBuffer, GL_STATIC_DRAW)

    val normalBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, normalBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, normalBuffer, GL_STATIC_DRAW)

    glBindBuffer(GL_ARRAY_BUFFER, 0)

    // Each attribute pointer records the buffer bound to GL_ARRAY_BUFFER at the time of the call,
    // which is why each buffer is bound just before its pointer is set and can be unbound
    // afterwards.
    val vaoHandle = glGenVertexArrays()
    glBindVertexArray(vaoHandle)

    glEnableVertexAttribArray(0) // Vertices
    glEnableVertexAttribArray(1) // Normals

    // Set the 1st VBO _positionBufferHandle (vertex positions)
    glBindBuffer(GL_ARRAY_BUFFER, positionBufferHandle)
    glVertexAttribPointer(
      0, // attribute
      3, // number of elements per vertex
      GL_FLOAT, // type
      false, // normalized
      0, // stride
      0) // pointer to bound buffer

    // Set the 2nd VBO _normalBufferHandle (normals)
    glBindBuffer(GL_ARRAY_BUFFER, normalBufferHandle)
    glVertexAttribPointer(
      1, // attribute
      3, // number of elements per vertex
      GL_FLOAT, // type
      false, // normalized
      0, // stride
      0) // pointer to bound buffer

    glBindBuffer(GL_ARRAY_BUFFER, 0)

    vaoHandle
  }

  /**
   * Builds the vertex array for renderRectangle: four corners covering -1 to 1 in x and y at z 0,
   * with a colour per corner as attribute 1 and a texture coordinate as attribute 2.
   */
  def constructVertexArrayObjectForTexture(): Int = {
    //rectangular
    val texturePositionData = Array(-1f, 1f, 0f, -1f, -1f, 0f, 1f, -1f, 0f, 1f, 1f, 0f)
    val textureColorData = Array(1, 0, 0, 0, 1, 0, 0, 0, 1, 1, 1, 1)
    // Texture coordinates per corner, in the same order as the positions: top-left (0,0),
    // bottom-left (0,1), bottom-right (1,1), top-right (1,0).
    val texture2DcoordinateData = Array(0f, 0f, 0f, 1f, 1f, 1f, 1f, 0f)

    // Position VBO
    val texturePositionBuffer = BufferUtils.createFloatBuffer(texturePositionData.size)
    texturePositionBuffer.put(texturePositionData)
    texturePositionBuffer.rewind()

    // Color VBO
    val textureColorBuffer = BufferUtils.createIntBuffer(12)
    textureColorBuffer.put(textureColorData)
    textureColorBuffer.rewind()

    // Texture coordinate VBO
    val texture2DcoordinateBuffer = BufferUtils.createFloatBuffer(32)
    // The buffer holds 32 floats but only 8 are put; after rewind the limit stays at capacity, so
    // the upload below covers all 32, the last 24 being zero.
    texture2DcoordinateBuffer.put(texture2DcoordinateData)
    texture2DcoordinateBuffer.rewind()

    val texturePositionBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, texturePositionBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, texturePositionBuffer, GL_STATIC_DRAW)

    val textureColorBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, textureColorBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, textureColorBuffer, GL_STATIC_DRAW)

    val texture2DcoordinateBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, texture2DcoordinateBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, texture2DcoordinateBuffer, GL_STATIC_DRAW)

    glBindBuffer(GL_ARRAY_BUFFER, 0)

    val vaoHandle = glGenVertexArrays()
    glBindVertexArray(vaoHandle)

    glEnableVertexAttribArray(0) // Vertices
    glEnableVertexAttribArray(1) // Colors
    glEnableVertexAttribArray(2) // Texture coordinates

    // Set the 1st VBO texturePositionBufferHandle (vertex positions)
    glBindBuffer(GL_ARRAY_BUFFER, texturePositionBufferHandle)
    glVertexAttribPointer(
      0, // attribute
      3, // number of elements per vertex
      GL_FLOAT, // type
      false, // normalized
      0, // stride
      0) // pointer to bound buffer

    // Set the 2nd VBO textureColorBufferHandle (colors)
    glBindBuffer(GL_ARRAY_BUFFER, textureColorBufferHandle)
    // GL_INT with normalized set to false makes the shader read these integers as the float values
    // 0 or 1.
    glVertexAttribPointer(
      1, // attribute
      3, // number of elements per vertex
      GL_INT, // type
      false, // normalized
      0, // stride
      0) // pointer to bound buffer

    // Set the 3rd VBO texture2DcoordinateBufferHandle (texture coordinates)
    glBindBuffer(GL_ARRAY_BUFFER, texture2DcoordinateBufferHandle)
    glVertexAttribPointer(
      2, // attribute
      2, // number of elements per vertex
      GL_FLOAT, // type
      false, // normalized
      0, // stride
      0) // pointer to bound buffer

    glBindBuffer(GL_ARRAY_BUFFER, 0)

    vaoHandle
  }

  /**
   * Clamps at the edges and filters linearly without mipmaps; because GL_LINEAR needs no mipmap
   * levels, the single level written by glCopyTexImage2D is enough to sample. While bound, a
   * sampler overrides the texture's own parameters.
   */
  def initTextureSampler() {
    samplerID = glGenSamplers
    glSamplerParameteri(samplerID, GL_TEXTURE_WRAP_S, GL12.GL_CLAMP_TO_EDGE)
    glSamplerParameteri(samplerID, GL_TEXTURE_WRAP_T, GL12.GL_CLAMP_TO_EDGE)
    glSamplerParameteri(samplerID, GL_TEXTURE_MIN_FILTER, GL_LINEAR)
    glSamplerParameteri(samplerID, GL_TEXTURE_MAG_FILTER, GL_LINEAR)
  }

  /**
   * Creates the cube-map name, and the first bind to GL_TEXTURE_CUBE_MAP fixes it as a cube map;
   * face storage is only allocated later by glCopyTexImage2D in the draw methods. Both bindings
   * are reset to 0 before returning.
   */
  def initTexture() {
    textureID = glGenTextures
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID)

    glBindSampler(0, samplerID)

    glBindTexture(GL_TEXTURE_CUBE_MAP, 0)
    glBindSampler(0, 0)
  }

  /**
   * Builds a texHeight by texWidth pattern of RGB triples, row by row, where red is the row, green
   * the column and blue 255; with the default 240 by 135 size the result has 97,200 values.
   */
  def initTexColor(): Array[Int] = {
    var colors: Array[Array[Int]] = Array()
    for (i <- 0 until texHeight) {
      val r = i
      for (j <- 0 until texWidth) {
        val g = j
        colors = colors :+ Array(r, g, 255)
      }
    }
    colors.flatten
  }

  /**
   * Builds a unit sphere as divisionNumber+1 latitude bands, each a strip of (divisionNumber+1)*2
   * vertices alternating between latitudes phi and phi2. Normals point inward, toward the centre.
   * For divisionNumber 2 that gives 3 bands of 6 vertices and 54 floats per array.
   */
  def initSphereForEquirectangular(): Array[Array[Float]] = {
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val DIMENSION = 3
    val vertices = Array.fill[Double](NUM_VERT * DIMENSION)(0)
    val normals = Array.fill[Double](NUM_VERT * DIMENSION)(0)

    for (i <- 0 to divisionNumber) {
      // phi starts at pi/2 for i=0 and drops by pi/divisionNumber per band; theta below runs once
      // around from 0 to 2*pi, with theta 0 on the +z axis.
      val phi = Math.PI * (0.5 - i.toDouble / divisionNumber.toDouble)
      val phi2 = Math.PI * (0.5 - (i + 1).toDouble / divisionNumber.toDouble)
      for (j <- 0 to divisionNumber) {
        val index = (i * NUM_VERT_ONEBAND + 2 * j) * DIMENSION
        val index2 = index + DIMENSION
        val theta = 2 * Math.PI * (j.toDouble / divisionNumber.toDouble)
        //x
        vertices(index) = Math.sin(theta) * Math.cos(phi)
        normals(index) = -vertices(index)
        vertices(index2) = Math.sin(theta) * Math.cos(phi2)
        normals(index2) = -vertices(index2)
        //y
        vertices(index + 1) = Math.sin(phi)
        normals(index + 1) = -vertices(index + 1)
        vertices(index2 + 1) = Math.sin(phi2)
        normals(index2 + 1) = -vertices(index2 + 1)
        //z
        vertices(index + 2) = Math.cos(theta) * Math.cos(phi)
        normals(index + 2) = -vertices(index + 2)
        vertices(index2 + 2) = Math.cos(theta) * Math.cos(phi2)
        normals(index2 + 2) = -vertices(index2 + 2)
      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))
  }

  /**
   * Draws the four rectangle corners as one polygon from the start of the currently bound vertex
   * array, so vaoHandleForTexture must be bound first.
   */
  def renderRectangle() {
    var currentIndex = 0
    val NUM_VERT = 4
    GL11.glDrawArrays(GL11.GL_POLYGON, currentIndex, NUM_VERT)
  }

  /**
   * Draws the sphere from initSphereForEquirectangular band by band, one triangle strip of
   * NUM_VERT_ONEBAND vertices each; the counts must match that layout, and its vertices must start
   * at offset 0 of the bound array.
   */
  def renderSphereForEquirectangular() {
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)
    var currentIndex = 0
    while (currentIndex < NUM_VERT) {
      GL11.glDrawArrays(GL11.GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONEBAND)
      currentIndex += NUM_VERT_ONEBAND
    }
  }

  /**
   * Runs the parent resize, then sets the tile size by integer division of the new canvas size:
   * 800 by 600 gives 200 by 200, and 1000 by 600 gives 250 by 200. The tile corners are rebuilt in
   * the same cross layout, so the draw passes and PNG reads follow the new size.
   */
  override def resize(width: Float, height: Float) {
    super.resize(width, height)
    texHeight = height.toInt / 3
    texWidth = width.toInt / 4

    tiles = Array(Array(0, texHeight), Array(texWidth, texHeight),
      Array(texWidth * 2, texHeight), Array(texWidth * 3, texHeight),
      Array(texWidth, texHeight * 2), Array(texWidth, 0))
  }
}
