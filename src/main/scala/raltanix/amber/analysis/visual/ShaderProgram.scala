/**
 * Shader Program class.
 *
 * This is the class for loading shaders.
 *
 */
package raltanix.amber.analysis.visual

import java.io.BufferedReader
import java.io.File

import raltanix.amber.analysis.reader.GenericReader
import org.lwjgl.opengl.{GL20 ⇒ LWJGL20}

class ShaderProgram extends GenericReader {
  /**
   * Stays 0 until init runs; 0 is never a valid program object.
   */
  var programID :Int = 0 //the programID

  //init
  def init(vertexShaderfileName : String, fragmentShaderfileName : String) {
    //create the program
    programID = LWJGL20.glCreateProgram()
    // If either shader fails to compile, this throws before anything is attached.
    val vertShader = try loadAndCompileShader(
      vertexShaderfileName, LWJGL20.GL_VERTEX_SHADER)
    catch { case e: Exception ⇒ LWJGL20.glDeleteProgram(programID); programID = 0; throw e }
    val fragShader = try loadAndCompileShader(
      fragmentShaderfileName, LWJGL20.GL_FRAGMENT_SHADER)
    catch { case e: Exception ⇒
      LWJGL20.glDeleteShader(vertShader); LWJGL20.glDeleteProgram(programID); programID = 0; throw e }
    //attach frag and vertex
    LWJGL20.glAttachShader(programID, vertShader)
    LWJGL20.glAttachShader(programID, fragShader)
    //link the program
    LWJGL20.glLinkProgram(programID)
    // A status of 0 means linking failed. The info log is cut at 1000 characters.
    if (LWJGL20.glGetProgram(programID, LWJGL20.GL_LINK_STATUS) == 0) {
      throw new RuntimeException("could not link shader. Reason: "
        + LWJGL20.glGetProgramInfoLog(programID, 1000))
    }
    // Validation runs only after a successful link.
    LWJGL20.glValidateProgram(programID);
    if (LWJGL20.glGetProgram(programID, LWJGL20.GL_VALIDATE_STATUS) == 0) {
      throw new RuntimeException("could not validate shader. Reason: "
        + LWJGL20.glGetProgramInfoLog(programID, 1000))
    }
  }

  /**
   * load, compile an attach to this shader
   * @param fileName the file to be loaded
   * @param shaderType the shaderType
   */
  def loadAndCompileShader(fileName : String, shaderType : Int) : Int = {
    val handle = LWJGL20.glCreateShader(shaderType)
    // A handle of 0 means the shader object could not be created.
    if (handle == 0) {
      throw new RuntimeException("could not created shader of type " + shaderType
        + " for file " + fileName +". "
        + LWJGL20.glGetProgramInfoLog(programID, 1000))
    }
    //load the code
    val code = loadFile(fileName)
    LWJGL20.glShaderSource(handle, code)
    // The source must be set before compiling. Errors surface only through the status check below.
    LWJGL20.glCompileShader(handle)
    //check for compilation errors
    val shaderStatus = LWJGL20.glGetShader(handle, LWJGL20.GL_COMPILE_STATUS)
    if (shaderStatus == 0) {
      val log = LWJGL20.glGetShaderInfoLog(handle, 1000)
      LWJGL20.glDeleteShader(handle)
      throw new IllegalStateException("compilation error for shader ["
        + fileName + "]. Reason: "
        + log)
    }

    handle
  }

  /**
   * load the shader code from the file
   * @param fileName the name of the file
   */
  def loadFile(fileName : String) : String = {
    //load the code
    var line : String  = null
    val vertexCode = new StringBuilder()
    val br : BufferedReader = createReaderFor(new File(fileName))
    do {
      line = br.readLine();
      if (line != null) {
        vertexCode.append(line);
        // readLine strips line endings, so one is added back. Lines "a" and "b" give "a\nb\n", and
        // an empty file gives "".
        vertexCode.append('\n');
      }
    } while (line != null);
    br.close();

    vertexCode.toString()
  }

  /**
   * get the programID
   */
  def getProgramID() = programID

}
