/*
 * Builds an interactive shell that reads lines through a JLine console, treats the first word as a
 * command name and runs the matching handler from the merged predefined and user-defined command
 * maps. RISMCUIBase works out platform-dependent settings (separator, ST_HOME, the tinker path
 * from conf/path.ini) and keeps the current and previous directory for the commands to read and
 * change. RISMCUI.main installs tab completion, then shows a prompt holding the current
 * directory's name. It loops until end of input or "exit" and hands every non-blank line to
 * selectAction.
 */
package raltanix.tinker.cui

import raltanix.tinker.cui.command.{PreDefinedCommand, UserDefinedCommand}
import jline.console.ConsoleReader
import jline.console.completer.{FileNameCompleter, StringsCompleter, ArgumentCompleter}
import java.io.File
import sys.process._

class RISMCUIBase extends PreDefinedCommand with UserDefinedCommand {

  /**
   * Command name to handler; when both maps have a name, the user-defined entry wins because ++
   * keeps the right-hand value.
   */
  val availableCommands      : scala.collection.immutable.Map[String,(String) => Unit] = {
    preDefinedCommands ++ userDefinedCommands
  }
  /**
   * Same merge for the option text of each command.
   */
  val optionForAvailableCommands : scala.collection.immutable.Map[String,String] = {
    optionForPreDefinedCommands ++ optionForUserDefinedCommands
  }

  /**
   * On Linux, awk prints the second colon-separated field of lines whose first field starts with
   * "tinker". Elsewhere it takes the first line starting with "tinker:", minus that prefix, or ""
   * when none matches.
   */
  def initTinkerPath(): String = {
    if(osName == "Linux"){
      // get the tinker path from path.ini
      val tPath = Seq("awk","-F:","{ if($1~/^tinker/) print $2}",pathFile.getAbsolutePath).!!
      tPath.replace("\n","").replace("tinker:","")
    }else {
      val iStream = scala.io.Source.fromFile(pathFile.getAbsolutePath)
      val  line = iStream.getLines().find(line => line.indexOf("tinker:") == 0).getOrElse("")
      iStream.close()
      line.replace("tinker:","")
    }
  }
  /**
   * Any os.name starting with "Windows", such as "Windows 10", gives "windows"; names not listed
   * give "".
   */
  def initOSPath(): String = {
    val windowsPattern = """(Windows).*""".r
    osName match {
      case "Linux" => "linux"
      case windowsPattern(_) => "windows"
      case "MacOSX" => "macosx"
      case _ =>  ""
    }
  }
  /**
   * Prefix for command lines: "cmd /c " on Windows, empty otherwise.
   */
  def initShell(): String = {
    val windowsPattern = """(Windows).*""".r
    osName match {
      case "Linux" => ""
      case windowsPattern(_) => "cmd /c "
      case _ => ""
    }
  }
  /**
   * Declared before the vals below that read it, so it is already set when they are initialized.
   */
  val osName                   :       String  = System.getProperty("os.name")
  val winPattern             : scala.util.matching.Regex = """^(Windows).*""".r
  val separator              :       String  = {
    osName match {
      case winPattern(_) => "\\"
      case _             => "/"
    }
  }
  /**
   * ST_HOME with a trailing separator added, e.g. "/opt/st" becomes "/opt/st/"; when unset it is
   * "", so paths built from it are relative to the working directory.
   */
  val stHome                 :       String  = {
    val st_home = System.getenv("ST_HOME")
    val out = {
      if(st_home == null) ""
      else if(st_home.endsWith(separator)) st_home
      else if(!st_home.endsWith(separator)) st_home + separator
      else ""
    }
    out
  }
  val pathFile               :       File    = new File(stHome + "conf/path.ini")
  // A relative path in path.ini is taken from ST_HOME, e.g. "stubs/tinker/".
  val tinkerPath             :       String  = { val p = initTinkerPath; if (new File(p).isAbsolute) p else stHome + p }
  val classPath              :       String  = stHome + "jar/scala-tinker.jar"
  val swtPath                :       String  = stHome + "lib/swt/"
  var currentDir             :       File    = new File("").getAbsoluteFile // The path of current directory
  var lastDir                :       File    = new File("").getAbsoluteFile // The path of previous directory

  /**
   * Holds the completer made by addCompleterTo so that commands can fetch or replace it.
   */
  private var currentCompleter       :       ArgumentCompleter = null
  def  setCurrentFileNameCompleter():ArgumentCompleter = currentCompleter
  def setCurrentFileNameCompleter(newC:ArgumentCompleter):Unit = {
    currentCompleter = newC
  }
  var cr                     :       ConsoleReader = null
  val osPath                 :       String  = initOSPath
  val shell                  :       String  = initShell

  override def getCurrentDir(): File = currentDir
  override def setCurrentDir(newDir: File): Unit = {
    currentDir = newDir
  }
  override def getLastDir(): File = lastDir
  override def setLastDir(newDir: File): Unit = {
    lastDir = newDir
  }

  // dispatch the first word of the line to its command, passing the rest of the line
  def selectAction(arg:String): Unit = {
    // Expects at least one word, as main ensures. For example, "cd  docs" runs the "cd" handler
    // with "  docs", keeping the leading spaces.
    val argArray               :       Array[String] = arg.split(" ").filterNot(_ == "")
    var commandName            :       String  = argArray(0)
    availableCommands.get(commandName) match {
      case Some(anyMethod) => anyMethod(arg.dropWhile(_ == ' ').drop(commandName.length))
      case None        => Console.println("No such option!!")
    }
  }
}

object RISMCUI extends RISMCUIBase {

  /**
   * Returns on "exit" or when readLine gives null at end of input; blank lines are skipped.
   */
  def main(args: Array[String]) {
    val userName               :       String  = System.getProperty("user.name")
    val hostName               :       String  = java.net.InetAddress.getLocalHost.getHostName
    cr                        =               new ConsoleReader()
    cr.setAutoprintThreshold(40)
    addCompleterTo(cr)
    var line                   :       String  = ""
    val prePS                  :       String  = shellColor + userName + "@" + hostName + " "
    // Console.RESET ends the colour begun by shellColor, so the typed text is not coloured.
    while ( {(line = cr.readLine(prePS + getCurrentDir.getName + "> " + Console.RESET)); line != null}){
      val argArray               :       Array[String] = line.split(" ").filterNot(_ == "")
      if(argArray.nonEmpty) {
        val firstParam             :       String  = argArray(0)
        if(firstParam == "exit") {
          Console.println("End...")
          return
        }
        selectAction(line)
      }
    }
    Console.println("End...")
  }

  /**
   * The first word completes from command names and later words from file names.
   */
  def addCompleterTo(cr:ConsoleReader): Unit = {
    import scala.collection.convert.wrapAsJava._
    val sC = new StringsCompleter(asJavaCollection(availableCommands.keys))
    val fileC = new FileNameCompleter()
    val argC : ArgumentCompleter = new ArgumentCompleter(sC, fileC)
    cr.addCompleter(argC)
    setCurrentFileNameCompleter(argC)
  }
}
