package raltanix.amber.analysis.visual

import java.awt.image.BufferedImage
import java.io.File
import java.nio.ByteBuffer

import javax.imageio.ImageIO

import org.eclipse.swt.widgets.Display
import org.lwjgl.BufferUtils
import org.lwjgl.opengl.EXTFramebufferMultisample._
import org.lwjgl.opengl.EXTFramebufferObject._
import org.lwjgl.opengl.GL11._
import org.lwjgl.opengl.GL12.GL_CLAMP_TO_EDGE
import org.lwjgl.opengl.GL13._
import org.lwjgl.opengl.GL15._
import org.lwjgl.opengl.GL20._
import org.lwjgl.opengl.GL30._
import org.lwjgl.opengl.GL33._
import org.lwjgl.util.vector.Matrix4f
import org.lwjgl.util.vector.Vector3f

import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class uses multi-sampled frame buffer
 */
class TrajectoryRenderer_MultiSampled3_withCubeMap(_trajectory: Array[Map[Int, Crd]], _pName: String, atomNumber: Int, atomNames: Map[Int, String] = Map.empty[Int, String], bonds: Array[(Int, Int)] = Array.empty[(Int, Int)], _iContainer: InfoContainer = null, _disp: Display = null) extends TrajectoryRenderer_MultiSampled3(_trajectory, _pName, atomNumber, atomNames, bonds, _iContainer, _disp) {

  val shader2 = new ShaderProgram
  val vertexShaderPath2 = s"$stHome/conf/shader/simple_cubeMap.vertex"
  val fragmentShaderPath2 = s"$stHome/conf/shader/simple_cubeMap.fragment"
  var vaoHandleForTexture = 0
  var vertexNumber = 0
  var samplerID = 0
  var textureID = 0
  var texHeight = 240
  var texWidth = 135
  /**
   * Lower-left pixel corner of each face tile, laid out as a cross on a 4 x 3 grid. With the
   * defaults 135 x 240 the corners are (0,240), (135,240), (270,240), (405,240), (135,480) and
   * (135,0), and the grid spans 540 x 720. Entry i goes with rotations(i) and names(i).
   */
  var tiles = Array(Array(0, texHeight), Array(texWidth, texHeight), Array(texWidth * 2, texHeight), Array(texWidth * 3, texHeight), Array(texWidth, texHeight * 2), Array(texWidth, 0))
  /**
   * One view rotation per tile, matched to tiles and names by index. Reordering one array without
   * the other two sends a view to the wrong cube face.
   */
  val rotations = Array((90.0f, new Vector3f(0.0f, 1.0f, 0.0f)), (0.0f, new Vector3f(0.0f, 1.0f, 0.0f)), (-90.0f, new Vector3f(0.0f, 1.0f, 0.0f)), (180.0f, new Vector3f(0.0f, 1.0f, 0.0f)), (-90.0f, new Vector3f(1.0f, 0.0f, 0.0f)), (90.0f, new Vector3f(1.0f, 0.0f, 0.0f)))
    .map { case (degrees, axis) => (math.toRadians(degrees).toFloat, axis) } // Matrix4f.rotate takes radians
  /**
   * Cube face that receives tile i. The order must stay aligned with tiles and rotations.
   */
  val names = Array(GL_TEXTURE_CUBE_MAP_NEGATIVE_X, GL_TEXTURE_CUBE_MAP_POSITIVE_Z, GL_TEXTURE_CUBE_MAP_POSITIVE_X, GL_TEXTURE_CUBE_MAP_NEGATIVE_Z, GL_TEXTURE_CUBE_MAP_NEGATIVE_Y, GL_TEXTURE_CUBE_MAP_POSITIVE_Y)
  var uLoc_texture: Int = 0
  var uLoc_textureFlag: Int = 0
  var savedImage = false

  override def initUniformLocation(): Unit = {
    // The base shader and its uniform locations are set up before the second program.
    super.initUniformLocation

    // shaders for second pass (for test)
    shader2.init(vertexShaderPath2, fragmentShaderPath2)
    vaoHandleForTexture = constructVertexArrayObjectForTexture()

    // The uniform location can only be looked up after shader2.init has created the program.
    uLoc_texture = glGetUniformLocation(shader2.getProgramID, "cTexture");

  }

  override def initDepth(): Unit = {
    glClearDepth(1.0f)
    glEnable(GL_MULTISAMPLE)
    glEnable(GL_DEPTH_TEST)
    glDepthFunc(GL_LEQUAL)
    initFBO()
  }

  /**
   *  Init FBO. Using multi-sampling.
   */
  override def initFBO(): Unit = {
    val bound = canvas.getBounds
    val (width, height) = (bound.width, bound.height)

    // generate a texture name
    vboID = glGenTextures()

    // create frame buffer and render buffer
    fboID = glGenFramebuffersEXT
    drbID = glGenRenderbuffersEXT

    // multi-sampled color storage for the render buffer
    glBindRenderbufferEXT(GL_RENDERBUFFER_EXT, drbID);
    val sampleNumber = 4
    // Four samples per pixel. The storage size is fixed to the canvas bounds at the moment of this
    // call.
    glRenderbufferStorageMultisampleEXT(GL_RENDERBUFFER_EXT, sampleNumber, GL_RGBA8, width, height)

    glBindFramebufferEXT(GL_FRAMEBUFFER_EXT, fboID);

    // attach render buffer to color attachment
    glFramebufferRenderbufferEXT(GL_FRAMEBUFFER_EXT, GL_COLOR_ATTACHMENT0_EXT, GL_RENDERBUFFER_EXT, drbID);
    glBindFramebufferEXT(GL_FRAMEBUFFER_EXT, 0);

    initTextureSampler()
    initTexture()

  }

  def readBackBuffer(): ByteBuffer = {

    val bound = canvas.getBounds
    val (width, height) = (bound.width, bound.height)
    val bpp = 4 // RGBA

    // GL_RGBA with GL_UNSIGNED_BYTE returns 4 bytes per pixel, so the buffer must hold width *
    // height * 4 bytes.
    val buffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(GL_COLOR_ATTACHMENT0_EXT)

    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    buffer

  }

  def readBuffer(BUFFER: Int): Unit = {
    val bound = canvas.getBounds
    val (width, height) = (bound.width, bound.height)
    val bpp = 4 // RGBA

    var buffer = BufferUtils.createByteBuffer(width * height * bpp)
    glReadBuffer(BUFFER)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        // GL rows start at the bottom and BufferedImage rows start at the top, so source row y
        // goes to image row height - y - 1. For width 4, pixel (1,0) is read at byte 4 and lands
        // in the last image row.
        val i = (x + (width * y)) * bpp
        val iNew = x + (width * (height - y - 1))
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i + 1) & 0xFF
        val b = buffer.get(i + 2) & 0xFF
        // Alpha is forced to opaque; TYPE_INT_RGB drops it anyway.
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }

    val file = new File(s"test_${BUFFER}_$stepIndex.png") // The file to save to.
    val format = "PNG" // Could be "gif", "tiff", "jpeg"
    // Files are written only for steps 0 to 9.
    if (stepIndex < 10) ImageIO.write(image, format, file)

  }

  def readCubeMap(index: Int): Unit = {

    val width = texWidth
    val height = texHeight
    val bpp = 4 // RGBA

    var buffer = BufferUtils.createByteBuffer(width * height * bpp)

    glReadBuffer(names(index))
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        val i = (x + (width * y)) * bpp
        val iNew = x + (width * (height - y - 1))
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i + 1) & 0xFF
        val b = buffer.get(i + 2) & 0xFF
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }

    val file = new File(s"cubeMap_${index}_$stepIndex.png") // The file to save to.
    val format = "PNG" // Could be "gif", "tiff", "jpeg"
    if (stepIndex < 10) ImageIO.write(image, format, file)

  }

  def readCubeMap(): Unit = {
    val width = texWidth * 4
    val height = texHeight * 3
    val bpp = 4 // RGBA

    var buffer = BufferUtils.createByteBuffer(width * height * bpp)

    glReadBuffer(GL_TEXTURE_CUBE_MAP)
    glReadPixels(0, 0, width, height, GL_RGBA, GL_UNSIGNED_BYTE, buffer)

    val image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    val maxIndex = width * height
    for (y <- 0 until height) {
      for (x <- 0 until width) {
        val i = (x + (width * y)) * bpp
        val iNew = x + (width * (height - y - 1))
        val r = buffer.get(i) & 0xFF
        val g = buffer.get(i + 1) & 0xFF
        val b = buffer.get(i + 2) & 0xFF
        image.setRGB(x, height - (y + 1), (0xFF << 24) | (r << 16) | (g << 8) | b)
      }
    }

    val file = new File(s"cubeMap_wholePart_$stepIndex.png") // The file to save to.
    val format = "PNG" // Could be "gif", "tiff", "jpeg"
    if (stepIndex < 10) ImageIO.write(image, format, file)

  }

  override def drawAtomSphere(index: Int): Unit = {
    // Use the shader program
    glUseProgram(shader.getProgramID)

    // Bind the vertex array object
    glBindVertexArray(vaoHandle)
    // Enable the vertex attribute arrays
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)

    // Set-up light information    
    glUniform3(uLoc_lDirection, lightPositionBuffer)
    glUniform3(uLoc_lColor, lightColorBuffer)

    // Set-up material information: ambient color
    glUniform3(uLoc_ambColor, ambBuffer)

    // Set-up material information: specular color and shininess 
    glUniform2(uLoc_albSpec, specBuffer)

    // Set-up the model matrix
    val modelMatrix1 = modelMatrix
    val viewMatrix1 = viewMatrix
    val projectionMatrix1 = projectionMatrix

    // Get the next trajectory step
    val traj = trajectory(index)

    // bind texture
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID);
    // glCopyTexImage2D at the end of each tile writes into whichever cube map is bound to
    // GL_TEXTURE_CUBE_MAP, so textureID must stay bound for the whole face loop.
    glBindSampler(0, samplerID);

    for (i <- 0 until tiles.length) {
      // set viewport
      glViewport(tiles(i)(0), tiles(i)(1), texWidth, texHeight)
      // Clear the colour and depth buffers and set the background colour to grey.
      glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
      // glClear ignores the viewport and wipes the whole framebuffer. Each tile therefore has to
      // be copied into its face before the next iteration clears it again.
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

      // rotate the view
      val originalViewMatrix = new Matrix4f
      // Matrix4f.rotate changes the matrix it is called on, so the view matrix is copied first.
      // Rotating viewMatrix directly would stack the six face rotations on top of each other and
      // carry them into later frames.
      Matrix4f.load(viewMatrix, originalViewMatrix)
      // the face rotation comes after the view (R * V), so every face shares the camera position
      val viewMatrix1 = Matrix4f.mul(new Matrix4f().rotate(rotations(i)._1, rotations(i)._2), originalViewMatrix, new Matrix4f())
      // Loop through all the atoms and draw each one

      for (i <- traj.keys) {
        // Set-up the transformation matrix for the current atom
        val transMatrix = new Matrix4f().translate(traj(i).toVector3f)
        // Inside this loop i is the atom key and hides the tile index. Once the loop ends, the
        // outer i is back in scope, so the face copy below uses the tile index. atomNames must
        // have an entry for every key in the step, or atomNames(i) throws NoSuchElementException;
        // the default empty map fails on the first atom.
        val scale = getRadius2(atomNames(i))
        val scaleVec = new Vector3f(scale.toFloat / 1.0f, scale.toFloat / 1.0f, scale.toFloat / 1.0f)
        val scaleMatrix = new Matrix4f().scale(scaleVec)
        // Scale is applied before translation, so the radius does not move the atom's centre.
        val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f)
        val transformMatrix = Matrix4f.mul(modelMatrix1, transformMatrixTmp, new Matrix4f)

        // set atom color
        val colorBuffer = getColor(atomNames(i))
        glUniform3(uLoc_albDifAmb, colorBuffer)

        // Pass the modelview matrix to the vertex shader
        val vmMatrix = Matrix4f.mul(viewMatrix1, transformMatrix, new Matrix4f)
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionMatrix1, vmMatrix, new Matrix4f)
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)

        // Draw the current atom
        renderSphere
      }

      // copy the rendered tile into the cube map face
      val side = Math.min(texWidth, texHeight)
      glCopyTexImage2D(names(i), 0, GL_RGB, tiles(i)(0), tiles(i)(1), side, side, 0);
    }

    // Images are written to disk only on the first draw after construction.
    if (!savedImage) {
      savedImage = true
      readCubeMap()
      Array.range(0, 6).foreach { index => readCubeMap(index) }
    }

    // Unbind texture and sampler
    glBindTexture(GL_TEXTURE_CUBE_MAP, 0);
    glBindSampler(0, 0);

    // second pass
    // Clear the colour and depth buffers and set the background colour to grey.
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

    // set viewport
    val bound = canvas.getBounds
    // The face loop leaves the viewport on the last tile, so the full canvas is restored before
    // drawing the quad.
    glViewport(0, 0, bound.width, bound.height)
    // Use the shader program
    glUseProgram(shader2.getProgramID)

    // Unit 0 must match the value given to uLoc_texture below. The sampler bound to that unit
    // overrides the texture's own filtering and wrap settings.
    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID);
    glBindSampler(0, samplerID);

    // Bind the vertex array object
    glBindVertexArray(vaoHandleForTexture)
    // Enable the vertex attribute arrays
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)
    glEnableVertexAttribArray(2)

    // set texture
    glUniform1i(uLoc_texture, 0)

    renderRectangle()

    // Unbind the shader program
    glUseProgram(0)

  }

  override def drawAtomBallAndStick(index: Int): Unit = {

    // Use the shader program
    glUseProgram(shader.getProgramID)

    // Bind the vertex array object
    glBindVertexArray(vaoHandle)
    // Enable the vertex attribute arrays
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)

    // Set-up light information    
    glUniform3(uLoc_lDirection, lightPositionBuffer)
    glUniform3(uLoc_lColor, lightColorBuffer)

    // Set-up material information: ambient color
    glUniform3(uLoc_ambColor, ambBuffer)

    // Set-up material information: specular color and shininess 
    glUniform2(uLoc_albSpec, specBuffer)
    // Set-up the model matrix
    val modelMatrix1 = modelMatrix
    val viewMatrix1 = viewMatrix
    val projectionMatrix1 = projectionMatrix
    // Get the next trajectory step
    val traj = trajectory(index)

    // bind texture
    glActiveTexture(GL_TEXTURE0);
    // glCopyTexImage2D at the end of each tile writes into the cube map bound here, so the binding
    // must stay in place until the face loop finishes.
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID);

    for (i <- 0 until tiles.length) {
      // set viewport
      glViewport(tiles(i)(0), tiles(i)(1), texWidth, texHeight)
      // Clear the colour and depth buffers and set the background colour to grey.
      glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
      glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

      // rotate the view
      val originalViewMatrix = new Matrix4f
      Matrix4f.load(viewMatrix, originalViewMatrix)
      // the face rotation comes after the view (R * V), so every face shares the camera position
      val viewMatrix1 = Matrix4f.mul(new Matrix4f().rotate(rotations(i)._1, rotations(i)._2), originalViewMatrix, new Matrix4f())
      // Loop through the bonds and draw each one

      for (bond <- bonds) {
        val from = bond._1
        val to = bond._2
        // Map apply throws NoSuchElementException when a bond names an atom that is missing from
        // this step.
        val crd1 = traj(from)
        val crd2 = traj(to)
        // calculate axis and angle for rotation
        val zAxis = new Crd(0, 0, 1.0)
        val zAxisInv = zAxis.getInverse
        val newZaxis = (crd2 - crd1).getNormal
        val theta = zAxis.getAngleWith(newZaxis)
        val crossProduct = zAxis.getCrossProductWith(newZaxis).getNormal
        val rotationAxis = crossProduct.toVector3f
        val thetaForInv = zAxisInv.getAngleWith(newZaxis)
        val crossProductInv = zAxisInv.getCrossProductWith(newZaxis).getNormal
        val rotationAxisInv = crossProductInv.toVector3f
        val midPoint = crd2.getMidPointWith(crd1)
        // Half the bond length. For crd1 (0,0,0) and crd2 (0,0,2), midPoint is (0,0,1) and height
        // is 1.
        val height = crd2.distFrom(midPoint)
        // set color
        val colorBuffer = getColor(atomNames(from))
        val colorBuffer2 = getColor(atomNames(to))

        // compareTo returns 0 when both atoms get the same colour. In that case a single cylinder
        // scaled to the full bond length is drawn from crd1. Otherwise two half-length pieces are
        // drawn, each in its own atom's colour.
        val sameAtomType = colorBuffer.compareTo(colorBuffer2)

        /*
         * First half
         */
        val scale = height
        val scaleVec = new Vector3f(1.0f / 1.0f, 1.0f / 1.0f, scale.toFloat / 1.0f)
        val scaleMatrix = new Matrix4f().scale(scaleVec)
        val rotMatrix = new Matrix4f().rotate(theta.toFloat, rotationAxis)

        if (sameAtomType == 0) {

          // Twice the half length, so one draw spans crd1 to crd2.
          val scaleVec2 = new Vector3f(1.0f / 1.0f, 1.0f / 1.0f, scale.toFloat * 2.0f / 1.0f)

          val scaleMatrix2 = new Matrix4f().scale(scaleVec2)

          val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix2, new Matrix4f)
          val transMatrix = new Matrix4f().translate(crd1.toVector3f)
          val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f)
          val transformMatrix2 = Matrix4f.mul(modelMatrix1, transformMatrix, new Matrix4f)
          // Pass the modelview matrix to the vertex shader
          val vmMatrix = Matrix4f.mul(viewMatrix1, transformMatrix2, new Matrix4f)
          val vmBuffer = createFloatBufferFor(vmMatrix)
          val pvmMatrix = Matrix4f.mul(projectionMatrix1, vmMatrix, new Matrix4f)
          val pvmBuffer = createFloatBufferFor(pvmMatrix)
          glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
          glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
          glUniform3(uLoc_albDifAmb, colorBuffer)

          renderCylinder2

        } else {

          val transformMatrixTmp = Matrix4f.mul(rotMatrix, scaleMatrix, new Matrix4f)
          val transMatrix = new Matrix4f().translate(crd1.toVector3f)
          val transformMatrix = Matrix4f.mul(transMatrix, transformMatrixTmp, new Matrix4f)
          val transformMatrix2 = Matrix4f.mul(modelMatrix1, transformMatrix, new Matrix4f)
          // Pass the modelview matrix to the vertex shader
          val vmMatrix = Matrix4f.mul(viewMatrix1, transformMatrix2, new Matrix4f)
          val vmBuffer = createFloatBufferFor(vmMatrix)
          val pvmMatrix = Matrix4f.mul(projectionMatrix1, vmMatrix, new Matrix4f)
          val pvmBuffer = createFloatBufferFor(pvmMatrix)
          glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
          glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)
          glUniform3(uLoc_albDifAmb, colorBuffer)

          renderCylinder2

          /*
         * Second half
         */
          val transMatrix2 = new Matrix4f().translate(midPoint.toVector3f)
          // Reuses the same rotation and half-length scale, but starts at the midpoint so the
          // second piece continues where the first ended.
          val transformMatrix3 = Matrix4f.mul(transMatrix2, transformMatrixTmp, new Matrix4f)
          val transformMatrix4 = Matrix4f.mul(modelMatrix1, transformMatrix3, new Matrix4f)
          // Pass the modelview matrix to the vertex shader
          val vmMatrix2 = Matrix4f.mul(viewMatrix1, transformMatrix4, new Matrix4f)
          val vmBuffer2 = createFloatBufferFor(vmMatrix2)
          val pvmMatrix2 = Matrix4f.mul(projectionMatrix1, vmMatrix2, new Matrix4f)
          val pvmBuffer2 = createFloatBufferFor(pvmMatrix2)
          glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer2)
          glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer2)
          glUniform3(uLoc_albDifAmb, colorBuffer2)

          renderCylinder2

        }

      }

      // Atoms are drawn after the bonds in every tile.
      for (i <- traj.keys) {
        // Set-up the transformation matrix for the current atom
        val transMatrix = new Matrix4f().translate(traj(i).toVector3f)
        val scale = getRadiusForBallAndStick(atomNames(i))
        val scaleVec = new Vector3f(scale.toFloat / 1.0f, scale.toFloat / 1.0f, scale.toFloat / 1.0f)
        val scaleMatrix = new Matrix4f().scale(scaleVec)
        val transformMatrixTmp = Matrix4f.mul(transMatrix, scaleMatrix, new Matrix4f)
        val transformMatrix = Matrix4f.mul(modelMatrix1, transformMatrixTmp, new Matrix4f)

        // set atom color
        val colorBuffer = getColor(atomNames(i))
        glUniform3(uLoc_albDifAmb, colorBuffer)

        // Pass the modelview matrix to the vertex shader
        val vmMatrix = Matrix4f.mul(viewMatrix1, transformMatrix, new Matrix4f)
        val vmBuffer = createFloatBufferFor(vmMatrix)
        val pvmMatrix = Matrix4f.mul(projectionMatrix1, vmMatrix, new Matrix4f)
        val pvmBuffer = createFloatBufferFor(pvmMatrix)
        glUniformMatrix4(uLoc_vmMatrix, false, vmBuffer)
        glUniformMatrix4(uLoc_pvmMatrix, false, pvmBuffer)

        // Draw the current atom
        renderSphere
      }

      // copy the rendered tile into the cube map face
      val side = Math.min(texWidth, texHeight)
      glCopyTexImage2D(names(i), 0, GL_RGB, tiles(i)(0), tiles(i)(1), side, side, 0);

    }

    if (!savedImage) {
      savedImage = true
    }

    // Unbind texture and sampler
    glBindTexture(GL_TEXTURE_CUBE_MAP, 0);
    glBindSampler(0, 0);

    // second pass
    // Clear the colour and depth buffers and set the background colour to grey.
    glClearColor(0.5f, 0.5f, 0.5f, 0.0f)
    glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT)

    // set viewport
    val bound = canvas.getBounds
    glViewport(0, 0, bound.width, bound.height)
    // Use the shader program
    glUseProgram(shader2.getProgramID)

    glActiveTexture(GL_TEXTURE0);
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID);
    glBindSampler(0, samplerID);

    // Bind the vertex array object
    glBindVertexArray(vaoHandleForTexture)
    // Enable the vertex attribute arrays
    glEnableVertexAttribArray(0)
    glEnableVertexAttribArray(1)
    glEnableVertexAttribArray(2)

    // set texture
    glUniform1i(uLoc_texture, 0)

    renderRectangle()

    // Unbind the shader program
    glUseProgram(0)

  }

  /**
   * Construct VAO
   */
  override def constructVertexArrayObject(): Int = {

    // sphere is unit sphere
    val verticesAndNormals = initSphere

    // construct cylinder for drawing bonds
    val verticesAndNormals2 = initCylinder

    // construct hemisphere
    val verticesAndNormals3 = initHalfSphere2

    // concatenate vertex data
    val positionData = verticesAndNormals(0) ++ verticesAndNormals2(0) ++ verticesAndNormals3(0)

    // concatenate normal data
    val normalData = verticesAndNormals(1) ++ verticesAndNormals2(1) ++ verticesAndNormals3(1)

    // This counts floats, three per vertex, not vertices.
    vertexNumber = positionData.size

    // create position and normal buffer
    val positionBuffer = BufferUtils.createFloatBuffer(positionData.length)
    positionBuffer.put(positionData)
    positionBuffer.rewind();
    val normalBuffer = BufferUtils.createFloatBuffer(normalData.length)
    normalBuffer.put(normalData)
    normalBuffer.rewind()

    // Create a new Vertex Buffer Object in memory and select it (bind)
    // A VBO is a collection of Vectors which in this case resemble the location of each vertex.    
    val positionBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, positionBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, positionBuffer, GL_STATIC_DRAW)

    // Do the same for normals
    val normalBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, normalBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, normalBuffer, GL_STATIC_DRAW)

    // Deselect (bind to 0) the VBO
    glBindBuffer(GL_ARRAY_BUFFER, 0)

    //Create a new Vertex Array Object in memory and select it (bind)
    // A VAO is a collection of VBOs which represents a renderable entity.
    val vaoHandle = glGenVertexArrays()
    glBindVertexArray(vaoHandle)

    // Enable the first attribute array: vertex position
    glEnableVertexAttribArray(0);
    // Enable the second attribute array: normal vector
    glEnableVertexAttribArray(1);

    // Bind the position buffer and bind it to the vertex array object's first attribute
    glBindBuffer(GL_ARRAY_BUFFER, positionBufferHandle);
    // Stride 0 means the three floats per vertex are tightly packed. Attribute 0 is position and 1
    // is the normal.
    glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, 0);

    // Bind the normal buffer and bind it to the vertex array object's second attribute
    glBindBuffer(GL_ARRAY_BUFFER, normalBufferHandle);
    glVertexAttribPointer(1, 3, GL_FLOAT, false, 0, 0);

    // Deselect (bind to 0) the VBO    
    glBindBuffer(GL_ARRAY_BUFFER, 0)

    return vaoHandle
  }

  def constructVertexArrayObjectForTexture(): Int = {

    // Four corners in normalized device coordinates, top-left, bottom-left, bottom-right,
    // top-right, at z 0. They cover the whole viewport, and each corner pairs with the texture
    // coordinate at the same position.
    val texturePositionData = Array(-1.0f, 1.0f, 0.0f, -1.0f, -1.0f, 0.0f, 1.0f, -1.0f, 0.0f, 1.0f, 1.0f, 0.0f)
    // vertex colors: red, green, blue, white
    val textureColorData = Array(
      1, 0, 0,
      0, 1, 0,
      0, 0, 1,
      1, 1, 1)
    // Texture coordinates for the four corners
    val texture2DcoordinateData = Array(
      0.0f, 0.0f,
      0.0f, 1.0f,
      1.0f, 1.0f,
      1.0f, 0.0f)

    // create position, color and texture coordinate buffer
    val texturePositionBuffer = BufferUtils.createFloatBuffer(texturePositionData.length)
    texturePositionBuffer.put(texturePositionData)
    texturePositionBuffer.rewind();
    val textureColorBuffer = BufferUtils.createIntBuffer(3 * 4)
    textureColorBuffer.put(textureColorData)
    textureColorBuffer.rewind();
    val texture2DcoordinateBuffer = BufferUtils.createFloatBuffer(2 * 4 * 4)
    texture2DcoordinateBuffer.put(texture2DcoordinateData)
    texture2DcoordinateBuffer.rewind()

    // Create a new Vertex Buffer Object in memory and select it (bind)
    // A VBO is a collection of Vectors which in this case resemble the location of each vertex.    
    val texturePositionBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, texturePositionBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, texturePositionBuffer, GL_STATIC_DRAW)

    // Do the same for colors
    val textureColorBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, textureColorBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, textureColorBuffer, GL_STATIC_DRAW)

    // for texture coordinates
    val texture2DcoordinateBufferHandle = glGenBuffers()
    glBindBuffer(GL_ARRAY_BUFFER, texture2DcoordinateBufferHandle)
    glBufferData(GL_ARRAY_BUFFER, texture2DcoordinateBuffer, GL_STATIC_DRAW)

    // Deselect (bind to 0) the VBO
    glBindBuffer(GL_ARRAY_BUFFER, 0)

    //Create a new Vertex Array Object in memory and select it (bind)
    // A VAO is a collection of VBOs which represents a renderable entity.
    val vaoHandle = glGenVertexArrays()
    glBindVertexArray(vaoHandle)

    // Enable the first attribute array: vertex position
    glEnableVertexAttribArray(0);
    // Enable the second attribute array: vertex color
    glEnableVertexAttribArray(1);
    // Enable the third attribute array: texture coordinate
    glEnableVertexAttribArray(2);

    // Bind the position buffer and bind it to the vertex array object's first attribute
    glBindBuffer(GL_ARRAY_BUFFER, texturePositionBufferHandle);
    glVertexAttribPointer(0, 3, GL_FLOAT, false, 0, 0);

    // Bind the color buffer and bind it to the vertex array object's second attribute
    glBindBuffer(GL_ARRAY_BUFFER, textureColorBufferHandle);
    glVertexAttribPointer(1, 3, GL_INT, false, 0, 0);

    // Bind the texture coordinate buffer and bind it to the vertex array object's third attribute
    glBindBuffer(GL_ARRAY_BUFFER, texture2DcoordinateBufferHandle);
    // Two floats per vertex, matching the four coordinate pairs above.
    glVertexAttribPointer(2, 2, GL_FLOAT, false, 0, 0);

    // Deselect (bind to 0) the VBO    
    glBindBuffer(GL_ARRAY_BUFFER, 0)

    return vaoHandle
  }

  /**
   * Init texture sampler
   */
  def initTextureSampler(): Unit = {
    // create sampler
    samplerID = glGenSamplers
    // Clamping keeps linear filtering from pulling texels across from the opposite edge of a face.
    glSamplerParameteri(samplerID, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE)
    glSamplerParameteri(samplerID, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE)
    glSamplerParameteri(samplerID, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
    glSamplerParameteri(samplerID, GL_TEXTURE_MAG_FILTER, GL_LINEAR);

  }

  /**
   * Init texture.
   */
  def initTexture(): Unit = {

    // create texture
    textureID = glGenTextures
    // No image storage is allocated here. Each face gets its size and pixels from glCopyTexImage2D
    // during drawing, and that call re-specifies the face, so new tile sizes after a resize are
    // picked up automatically.
    glBindTexture(GL_TEXTURE_CUBE_MAP, textureID);
    glBindSampler(0, samplerID)
    glBindTexture(GL_TEXTURE_CUBE_MAP, 0)
    glBindSampler(0, 0)

  }

  /**
   * load texture pixels
   */
  def initTexColor(): Array[Int] = {

    var colors = Array.empty[Array[Int]]

    for (row <- 0 until texHeight) {
      val r = row
      for (col <- 0 until texWidth) {
        val g = col
        colors = colors :+ Array(r, g, 255)
      }
    }

    // The result is row-major with three ints per texel: red is the row, green is the column, blue
    // is 255. With the defaults the length is 240 * 135 * 3 = 97200.
    colors.flatMap { x => x }
  }

  /**
   * This is for drawing environment sphere
   */
  def initSphereForEquirectangular(): Array[Array[Float]] = {

    // Each band holds two vertices per longitude step, one on latitude i and one on i + 1, so it
    // can be drawn as a single triangle strip. For divisionNumber 4 a band has 10 vertices, there
    // are 50 in total, and each array holds 150 values.
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)
    val DIMENSION = 3
    var vertices = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)
    var normals = Array.fill[Double](NUM_VERT * DIMENSION)(0.0)

    for (i <- 0 to divisionNumber) {
      // phi starts at pi/2, where y is 1, and decreases as i grows.
      val phi = Math.PI * (0.5f - (i.toDouble / divisionNumber))
      val phi2 = Math.PI * (0.5f - ((i + 1).toDouble / divisionNumber))

      for (j <- 0 to divisionNumber) {

        // For divisionNumber 4, i 1 and j 2, index is (10 + 4) * 3 = 42 and index2 is 45.
        val index = (i * NUM_VERT_ONEBAND + 2 * j) * DIMENSION
        val index2 = index + DIMENSION
        // j runs up to divisionNumber inclusive, so theta reaches 2 pi and repeats the first
        // column, closing the strip.
        val theta = 2.0f * Math.PI * (j.toDouble / divisionNumber)

        // x
        vertices(index) = Math.sin(theta) * Math.cos(phi)
        // Normals are the negated positions and point inward, toward the centre.
        normals(index) = -vertices(index)
        vertices(index2) = Math.sin(theta) * Math.cos(phi2)
        normals(index2) = -vertices(index2)
        // y
        vertices(index + 1) = Math.sin(phi)
        normals(index + 1) = -vertices(index + 1)
        vertices(index2 + 1) = Math.sin(phi2)
        normals(index2 + 1) = -vertices(index2 + 1)
        // z
        vertices(index + 2) = Math.cos(theta) * Math.cos(phi)
        normals(index + 2) = -vertices(index + 2)
        vertices(index2 + 2) = Math.cos(theta) * Math.cos(phi2)
        normals(index2 + 2) = -vertices(index2 + 2)
      }
    }

    Array(vertices.map(_.toFloat), normals.map(_.toFloat))

  }

  /**
   * Render Rectangle
   */
  def renderRectangle(): Unit = {
    var currentIndex = 0;
    val NUM_VERT = 4
    // draw the vertex array
    glDrawArrays(GL_POLYGON, currentIndex, NUM_VERT);
  }

  /**
   *  Render sphere
   */
  def renderSphereForEquirectangular(): Unit = {
    val NUM_VERT_ONEBAND = (divisionNumber + 1) * 2
    val NUM_VERT = NUM_VERT_ONEBAND * (divisionNumber + 1)

    var currentIndex = 0
    // One strip per band, stepping by NUM_VERT_ONEBAND to match the layout of
    // initSphereForEquirectangular. The sphere's vertices must start at offset 0 in the bound
    // vertex array.
    while (currentIndex < NUM_VERT) {

      // draw the vertex array
      glDrawArrays(GL_TRIANGLE_STRIP, currentIndex, NUM_VERT_ONEBAND);
      currentIndex += NUM_VERT_ONEBAND
    }
  }

  override def resize(width: Float, height: Float) {
    super.resize(width, height)
    texHeight = height.toInt / 3
    texWidth = width.toInt / 4
    // tiles is built from the sizes when it is created, so it has to be rebuilt whenever they
    // change. Integer division truncates: an 801 x 600 canvas gives 200 x 200 tiles at (0,200),
    // (200,200), (400,200), (600,200), (200,400) and (200,0).
    tiles = Array(Array(0, texHeight), Array(texWidth, texHeight), Array(texWidth * 2, texHeight), Array(texWidth * 3, texHeight), Array(texWidth, texHeight * 2), Array(texWidth, 0))
  }

}
