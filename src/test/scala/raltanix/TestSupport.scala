package raltanix

import java.io.{ByteArrayInputStream, File, PrintWriter}
import java.nio.file.Files
import scala.sys.process._

/** Runs the programs as they run each other: Debian's scala runner on $ST_HOME/jar/scala-tinker.jar. */
object TestSupport {
  val stHome: File = new File(sys.env.getOrElse("ST_HOME", ".")).getAbsoluteFile
  val jar: String = new File(stHome, "jar/scala-tinker.jar").getPath

  def tempDir(): File = Files.createTempDirectory("st-test").toFile

  def write(file: File, text: String): File = {
    file.getParentFile.mkdirs()
    val pw = new PrintWriter(file)
    pw.write(text)
    pw.close()
    file
  }

  def read(file: File): String = new String(Files.readAllBytes(file.toPath))

  /** Runs a main in dir and returns (exit code, stdout and stderr). */
  def run(dir: File, mainClass: String, args: String*): (Int, String) = runWithInput(dir, "", mainClass, args: _*)

  def runWithInput(dir: File, input: String, mainClass: String, args: String*): (Int, String) = {
    val out = new StringBuilder
    val log = ProcessLogger(l => out.append(l).append('\n'), l => out.append(l).append('\n'))
    val code = (Process(Seq("scala", "-nc", "-classpath", jar, mainClass) ++ args, dir, "ST_HOME" -> stHome.getPath) #<
      new ByteArrayInputStream(input.getBytes)).!(log)
    (code, out.toString)
  }

  /** Numbers of the data lines of a whitespace-separated file, comment lines left out. */
  def table(file: File): Array[Array[Double]] =
    read(file).split("\n").filterNot(l => l.trim.isEmpty || l.trim.startsWith("#"))
      .map(_.trim.split("\\s+").map(_.toDouble))
}
