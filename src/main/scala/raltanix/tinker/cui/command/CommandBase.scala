package raltanix.tinker.cui.command

import java.io.File

import jline.console.ConsoleReader

import scala.sys.process._

import scala.collection.immutable.HashMap

trait CommandBase {
  var cr:ConsoleReader
  val optionForAvailableCommands: Map[String, String]
  val availableCommands: Map[String, (String) => Unit]
  val stHome: String
  val osName: String
  val pathFile: File
  val tinkerPath: String
  val classPath: String
  val swtPath: String
  var currentDir: File
  var lastDir: File

  val osPath: String
  val shell: String

    
  def getCurrentDir(): File
  def setCurrentDir(newDir: File): Unit
  def getLastDir(): File
  def setLastDir(newDir: File): Unit

  // arguments are passed one by one so that paths containing spaces stay whole
  protected def runConverter(mainClass: String, args: String*): Int =
    (shell.split("\\s+").filterNot(_.isEmpty).toSeq ++ Seq("scala", "-classpath", classPath, mainClass) ++ args).!

  // A relative path is taken from the console's current directory, which cd changes.
  def fileOf(path: String): File = { val file = new File(path); if (file.isAbsolute) file else new File(getCurrentDir(), path) }

}
