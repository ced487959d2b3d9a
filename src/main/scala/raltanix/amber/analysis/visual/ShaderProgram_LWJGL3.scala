/**
 * Shader Program class.  
 * 
 * This is the class for loading shaders.
 * 
 */
package raltanix.amber.analysis.visual

import org.lwjgl.opengl.{GL20 ⇒ LWJGL20}

/**
 * Same steps as the parent, but status is read with glGetProgrami and glGetShaderi.
 */
class ShaderProgram_LWJGL3 extends ShaderProgram{

  /**
   * init
   */
  override def init(vertexShaderfileName : String, fragmentShaderfileName : String)  {
    //create the program
    programID = LWJGL20.glCreateProgram()
    val vertShader = loadAndCompileShader(
      vertexShaderfileName, LWJGL20.GL_VERTEX_SHADER)
    val fragShader = loadAndCompileShader(
      fragmentShaderfileName, LWJGL20.GL_FRAGMENT_SHADER)
    //attach frag and vertex
    LWJGL20.glAttachShader(programID, vertShader)
    LWJGL20.glAttachShader(programID, fragShader)
    //link the program
    LWJGL20.glLinkProgram(programID)
    // A link status of 0 aborts with the first 1000 characters of the program log.
    if (LWJGL20.glGetProgrami(programID, LWJGL20.GL_LINK_STATUS) == 0) {
      throw new RuntimeException("could not link shader. Reason: "
        + LWJGL20.glGetProgramInfoLog(programID, 1000))
    }
    LWJGL20.glValidateProgram(programID)
    // Validation is checked only after a successful link.
    if (LWJGL20.glGetProgrami(programID, LWJGL20.GL_VALIDATE_STATUS) == 0) {
      throw new RuntimeException("could not validate shader. Reason: "
        + LWJGL20.glGetProgramInfoLog(programID, 1000))
    }
  }

  /**
   * load, compile an attach to this shader
   * @param fileName the file to be loaded
   * @param shaderType the shaderType
   */
  override def loadAndCompileShader(fileName : String, shaderType : Int) : Int = {
    val handle = LWJGL20.glCreateShader(shaderType)
    // 0 means shader creation failed; nothing has been compiled yet.
    if (handle == 0) {
      throw new RuntimeException("could not created shader of type " + shaderType
        + " for file " + fileName + ". "
        + LWJGL20.glGetProgramInfoLog(programID, 1000))
    }
    //load the code
    val code = loadFile(fileName)
    LWJGL20.glShaderSource(handle, code)
    LWJGL20.glCompileShader(handle)
    //check for compilation errors
    val shaderStatus = LWJGL20.glGetShaderi(handle, LWJGL20.GL_COMPILE_STATUS)
    if (shaderStatus == 0) {
      throw new IllegalStateException("compilation error for shader ["
        + fileName + "]. Reason: "
        + LWJGL20.glGetShaderInfoLog(handle, 1000))
    }

    // init attaches the returned handle; it is not deleted here.
    handle
  }

}
