/*
 * Implements console commands that mimic shell built-ins: renaming files, listing directories,
 * changing and printing the working directory, and listing commands. Each command is looked up by
 * name in nativeCommands and given one raw argument string. Most handlers split that string on
 * spaces, drop empty tokens, and pick a branch by the token count. Listing and cd read and update
 * directory state through currentDir, getCurrentDir, setCurrentDir, getLastDir and setLastDir. A
 * successful cd saves the previous directory before it replaces the current one.
 */
package raltanix.tinker.cui.command

import java.io.File

import scala.sys.process._
import scala.collection.immutable.HashMap
import scala.collection.convert.wrapAsJava._

trait NativeCommand extends CommandBase {

  /**
   * Every handler takes the argument string; the pwd, man and exit handlers ignore it, and exit
   * only prints the word "exit".
   */
  val nativeCommands: HashMap[String, String => Unit] = HashMap(
    "rename" -> ((argument: String) => renameFile(argument)),
    "ls" -> ((argument: String) => validateLS(argument)),
    "cd" -> ((argument: String) => validateCD(argument)),
    "pwd" -> ((argument: String) => showPWD()),
    "man" -> ((argument: String) => showManual()),
    "exit" -> ((argument: String) => Console.println("exit")))

  /**
   * Usage suffixes keyed by the same names as nativeCommands; commands that take no argument map
   * to an empty string so callers can append it directly.
   */
  val optionForNativeCommands: HashMap[String, String] = HashMap(
    "rename" -> "  [current file name] [new file name]",
    "ls" -> "  [no argument] / [directory path] / [option] [directory path]  ",
    "cd" -> "  [directory path]",
    "pwd" -> "",
    "man" -> "",
    "exit" -> "")
  // Define variables for console color
  val directoryColor = "\u001B[36m"
  /**
   * ANSI escape sequences written just before a name; every colored name is closed with
   * Console.RESET so the color does not spill into later output.
   */
  val executableColor = "\u001B[32m"
  val shellColor = "\u001B[31m"

  /**
   * Splitting on single spaces leaves empty tokens for repeated spaces, and the filter removes
   * them, so "a.txt   b.txt" still counts as two names. Exactly two names are needed; any other
   * count, including none, prints usage and renames nothing.
   */
  def renameFile(arg: String): Unit = {
    val argArray = arg.split(" ")
    val argArrayWithoutEmpty = argArray.filterNot(_ == "")
    val numberOfParameter = argArrayWithoutEmpty.length
    numberOfParameter match {
      case 2 => {
        val firstParam = argArrayWithoutEmpty(0)
        val secondParam = argArrayWithoutEmpty(1)
        val oldFile = fileOf(firstParam)
        val newFile = fileOf(secondParam)

        // Each path is passed to mv as its own argument, so spaces in the paths are kept.
        val command = Seq("mv", oldFile.getAbsolutePath, newFile.getAbsolutePath)
        // `!` blocks until mv exits and returns its exit code, which is discarded here; a failed
        // rename shows only mv's own message.
        command.!
      }
      case _ => {
        Console.println("[Error]Invalid number of argument!!")
        Console.println("[format]")
        Console.println("rename" + optionForAvailableCommands.get("rename").getOrElse(""))
        Console.println("[e.g.]")
        Console.println("rename   1rvb_A.xyz_2 1rvb_AB.xyz")
      }
    }
  }

  /**
   * Token count picks the form: none lists the current directory, one is either an option or a
   * path, two is option then path, and three or more print nothing.
   */
  def validateLS(line: String): Unit = {

    val argArray = line.split(" ")
    val argArrayWithoutEmpty = argArray.filterNot(_ == "")

    val numberOfParameter = argArrayWithoutEmpty.length

    numberOfParameter match {

      case 0 => {
        // Case when get no argument
        showDirectoryContents()
      }

      case 1 => {

        val firstParam = argArrayWithoutEmpty(0)

        // The pattern must match the whole token, so a path such as "a-b" is taken as a
        // directory rather than an option.
        val option = "^-[a-zA-Z]+$".r findFirstIn firstParam
        // For example "-la" matches and is passed as the option, while "docs" gives None and is
        // listed as a directory.
        if (option == None) {
          // Case when " ls [Path to new directory]"
          showDirectoryContents("", firstParam)
        } else {
          // Case when " ls [OPTION]"
          showDirectoryContents(firstParam)
        }
      }

      case 2 => {
        // Case when " ls [OPTION] [Path to new directory]"
        val option = argArrayWithoutEmpty(0)
        val newDirPath = argArrayWithoutEmpty(1)

        // This pattern is unanchored, so any first token that contains a dash followed by a letter
        // counts as an option; otherwise the first token is dropped and only the second is listed.
        val option2 = "-[a-zA-Z]+".r findFirstIn option
        if (option2 == None) {
          // Case when " ls [Path to new directory] [Path to new directory]"
          showDirectoryContents("", newDirPath)
        } else {
          showDirectoryContents(option, newDirPath)
        }
      }

      case _ =>
    }
  }

  /**
   * Runs ls as a process and splits its output on the platform line separator; `!!` throws if ls
   * exits with a non-zero code. Any "l" in the option selects the long form. Names are colored by
   * a File lookup under the target directory.
   */
  def showDirectoryContentsOld(option: String = "", dir: String = currentDir.getAbsolutePath): Unit = {

    val lineSeparator = System.getProperty("line.separator")

    val targetDir = new File(dir)
    val files = ("ls " + option + " " + targetDir) !!
    val fileArray = files split (lineSeparator)

    var gotListOption = false
    val option2 = "l".r findFirstIn option
    if (option2 == None) {
      gotListOption = false
    } else {
      gotListOption = true
    }

    var buffer = ""

    if (gotListOption) {
      // Show file list with detailed information
      fileArray.foreach {

        file: String =>
          // In the long form each line is echoed into awk: field 10 is taken as the file name and
          // fields 1 to 9 are rejoined with two spaces as the detail columns.
          val filePath = ("echo " + file) #> Seq("awk", "{print $10}") !!
          val cFile = new File(targetDir + "/" + filePath.replace("\n", ""))
          val fileParam = (("echo " + file) #> Seq("awk", "-v", "OFS=  ", "{print $1,$2,$3,$4,$5,$6,$7,$8,$9}") !!)
          buffer += fileParam.replace("\n", "") + " "

          if (cFile.isDirectory()) {
            buffer += directoryColor + cFile.getName() + Console.RESET + "\n"
          } else if (cFile.canExecute()) {
            buffer += executableColor + cFile.getName() + Console.RESET + "\n"
          } else {
            buffer += cFile.getName() + "\n"
          }
      }
      Console.println(buffer)

    } else {
      // show file list
      var cNum = 1
      Console.println("File num:" + fileArray.length)

      // Case for number of file is less than 3
      if (fileArray.length < 3) {
        fileArray.foreach {
          file: String =>
            val cFile = new File(targetDir + "/" + file)
            if (cFile.isDirectory()) {
              buffer += directoryColor + cFile.getName() + Console.RESET + "\t"
            } else if (cFile.canExecute()) {
              buffer += executableColor + cFile.getName() + Console.RESET + "\t"
            } else {
              buffer += cFile.getName() + "\t"
            }
        }
        Console.println(buffer)
        return
      }

      fileArray.foreach {
        file =>
          {
            val cFile = new File(targetDir + "/" + file)
            if (cFile.isDirectory()) {
              buffer += directoryColor + cFile.getName() + Console.RESET + "\t"
            } else if (cFile.canExecute()) {
              buffer += executableColor + cFile.getName() + Console.RESET + "\t"
            } else {
              buffer += cFile.getName() + "\t"
            }

            // Prints a row after every third name and after the last one; for 7 entries rows are
            // flushed at cNum 3, 6 and 7.
            if (cNum % 3 == 0 || cNum == fileArray.length) {
              Console.println(buffer)
              buffer = ""
            }

            cNum += 1
          }
      }
    }
  }

  /**
   * Produces the same output as showDirectoryContentsOld, but aligns columns with printf widths
   * computed from the listing.
   */
  def showDirectoryContents_Linux(option: String = "", dir: String = currentDir.getAbsolutePath): Unit = {

    val lineSeparator = System.getProperty("line.separator")

    val targetDir = new File(dir)
    val files = ("ls " + option + " " + targetDir) !!
    val fileArray = files split (lineSeparator)

    var gotListOption = false
    val option2 = "l".r findFirstIn option
    if (option2 == None) {
      gotListOption = false
    } else {
      gotListOption = true
    }

    var buffer = new StringBuffer

    if (gotListOption) {
      // Show file list with detailed information
      val fileParamList = fileArray.map(p=>p.split("[ ]{1,10}"))
      val lengthList = fileParamList.map(_.map(_.length))
      val maxLengthList = (0 to 9 by 1).map{
        index=>{
          // Width of column index is the longest field at that index among the remaining lines.
          // There must be at least one such line, and each needs ten fields, or maxBy or the index
          // lookup throws. For example, sizes "512" and "4096" give width 4, so "%4s" prints "
          // 512".
          val maxValue = (lengthList.slice(1,lengthList.length).maxBy(_(index))).apply(index)
          (index,maxValue)
        }
      }.map { case (_, maxValue) => maxValue }

      fileParamList.slice(1,fileParamList.length).foreach{
        fileParam=>{
          val cFile = new File(targetDir + "/" + fileParam(9))
          if (cFile.isDirectory()) {
            Console.printf("%"+maxLengthList(0)+"s %"+ maxLengthList(1)+"s %"+ maxLengthList(2)+"s %"+ maxLengthList(3)+"s %"+ maxLengthList(4)+"s %"+ maxLengthList(5)+"s %"+ maxLengthList(6)+"s %"+ maxLengthList(7)+"s %"+ maxLengthList(8)+"s " + directoryColor + "%"+maxLengthList(9)+"s " + Console.RESET + "\n",
              fileParam(0),fileParam(1),fileParam(2),fileParam(3),fileParam(4),fileParam(5),fileParam(6),fileParam(7),fileParam(8),fileParam(9).padTo(maxLengthList(9), " ").mkString(""))
          } else if (cFile.canExecute()) {
            Console.printf("%"+maxLengthList(0)+"s %"+ maxLengthList(1)+"s %"+ maxLengthList(2)+"s %"+ maxLengthList(3)+"s %"+ maxLengthList(4)+"s %"+ maxLengthList(5)+"s %"+ maxLengthList(6)+"s %"+ maxLengthList(7)+"s %"+ maxLengthList(8)+"s " + executableColor  + "%"+maxLengthList(9)+"s " + Console.RESET + "\n",
              fileParam(0),fileParam(1),fileParam(2),fileParam(3),fileParam(4),fileParam(5),fileParam(6),fileParam(7),fileParam(8),fileParam(9).padTo(maxLengthList(9), " ").mkString(""))
          } else {
            Console.printf("%"+maxLengthList(0)+"s %"+ maxLengthList(1)+"s %"+ maxLengthList(2)+"s %"+ maxLengthList(3)+"s %"+ maxLengthList(4)+"s %"+ maxLengthList(5)+"s %"+ maxLengthList(6)+"s %"+ maxLengthList(7)+"s %"+ maxLengthList(8)+"s " +"%"+maxLengthList(9)+"s\n",
              fileParam(0),fileParam(1),fileParam(2),fileParam(3),fileParam(4),fileParam(5),fileParam(6),fileParam(7),fileParam(8),fileParam(9).padTo(maxLengthList(9), " ").mkString(""))
          }
        }
      }
    } else {
      // show file list
      // Case for number of file is less than 3
      if (fileArray.length < 3) {
        fileArray.foreach {
          file: String =>
            val cFile = new File(targetDir + "/" + file)
            if (cFile.isDirectory()) {
              buffer.append(directoryColor)
              buffer.append(cFile.getName())
              buffer.append(Console.RESET)
              buffer.append("\t")
            } else if (cFile.canExecute()) {
              buffer.append(executableColor)
              buffer.append(cFile.getName())
              buffer.append(Console.RESET)
              buffer.append("\t")
            } else {
              buffer.append(cFile.getName())
              buffer.append("\t")
            }
        }
        Console.println(buffer.toString)
        return
      }

      // Arrange width for file list
      var firstMax: Int = 0
      var secondMax: Int = 0
      var thirdMax: Int = 0
      val remainder = fileArray.length % 3

      // Column widths are taken per position modulo 3: firstMax over entries 0, 3, 6, secondMax
      // over 1, 4, 7, thirdMax over 2, 5, 8.
      for (index <- 0 until fileArray.length by 3) {
        if (firstMax < fileArray(index).length) {
          firstMax = fileArray(index).length
        }
      }
      for (index <- 1 until fileArray.length by 3) {
        if (secondMax < fileArray(index).length) {
          secondMax = fileArray(index).length
        }
      }
      for (index <- 2 until fileArray.length by 3) {
        if (thirdMax < fileArray(index).length) {
          thirdMax = fileArray(index).length
        }
      }

      var fileLineArray: Array[String] = Array("", "", "")
      val defaultMaxLengthArray: Array[Int] = Array(firstMax, secondMax, thirdMax)
      var fileLineLengthArray: Array[Int] = Array(0, 0, 0)

      // setting and show array
      var cNum = 0
      for (index <- 0 until fileArray.length by 1) {
        val cFile = new File(targetDir + "/" + fileArray(index))
        if (cFile.isDirectory()) {
          fileLineArray(cNum % 3) = directoryColor + cFile.getName() + Console.RESET
          // A colored entry's width is increased by the length of its escape sequences, because
          // padTo counts those characters; the visible name then still fills the column's plain
          // width.
          fileLineLengthArray(cNum % 3) = defaultMaxLengthArray(cNum % 3) + (directoryColor + Console.RESET).length()
        } else if (cFile.canExecute()) {
          fileLineArray(cNum % 3) = executableColor + cFile.getName() + Console.RESET
          fileLineLengthArray(cNum % 3) = defaultMaxLengthArray(cNum % 3) + (executableColor + Console.RESET).length()
        } else {
          fileLineArray(cNum % 3) = cFile.getName()
          fileLineLengthArray(cNum % 3) = defaultMaxLengthArray(cNum % 3)
        }

        // A row is printed after each third entry or at the last one. The name slots are cleared
        // afterwards but the widths are not, so a final row with one entry prints two blank slots
        // padded to the previous widths.
        if (cNum % 3 == 2 || cNum == fileArray.length - 1) {
          Console.printf("%" + fileLineLengthArray(0) + "s %" + fileLineLengthArray(1) + "s %" + fileLineLengthArray(2) + "s\n",
            fileLineArray(0).padTo(fileLineLengthArray(0), " ").mkString(""),
            fileLineArray(1).padTo(fileLineLengthArray(1), " ").mkString(""),
            fileLineArray(2).padTo(fileLineLengthArray(2), " ").mkString(""))
          fileLineArray(0) = ""
          fileLineArray(1) = ""
          fileLineArray(2) = ""
        }

        cNum += 1
      }
    }

  }

  /**
   * Lists the target with Java File calls instead of running ls. The names are colored and handed
   * to cr.printColumns as a Java collection.
   */
  def showDirectoryContents(option: String = "", dir: String = currentDir.getAbsolutePath): Unit = {
    val lineSeparator = System.getProperty("line.separator")
    val targetDir = fileOf(dir)
    // listFiles returns null on an I/O error, and Option turns that into an empty listing. A
    // target that is not a directory, even one that does not exist, is shown as its own single
    // name.
    val files = if (targetDir.isDirectory) Option(targetDir.listFiles).getOrElse(Array.empty[File]) else Array(targetDir)
    val fileList = asJavaCollection(files.map(setFileColorTo(_)))
    cr.printColumns(fileList)
  }

  /**
   * Directory is tested before executable, so a directory with execute permission gets the
   * directory color. Only the file name is used, never its path.
   */
  def setFileColorTo(file: java.io.File): String = {
    val buffer = new StringBuffer
    if (file.isDirectory()) {
      buffer.append(directoryColor)
      buffer.append(file.getName())
      buffer.append(Console.RESET)
    } else if (file.canExecute()) {
      buffer.append(executableColor)
      buffer.append(file.getName())
      buffer.append(Console.RESET)
    } else {
      buffer.append(file.getName())
    }

    return buffer.toString
  }

  /**
   * No argument means "~" (home); exactly one is a path; two or more tokens are ignored without a
   * message.
   */
  def validateCD(arg: String): Unit = {

    val argArray = arg.split(" ").filterNot(_ == "")
    val numberOfParam = argArray.length
    numberOfParam match {
      case 0 => {
        changeDirectory("~")
      }
      case 1 => {
        val newDirPath = argArray(0)
        changeDirectory(newDirPath)
      }
      case _ =>
    }
  }

  /**
   * Needs a non-empty argument, since path.last and charAt(0) throw on an empty string; validateCD
   * never passes one. Relative forms are resolved against currentDir. For example, from /home/u,
   * "../x" becomes "/home" + "/x", and "docs" becomes "/home/u/docs".
   */
  def changeDirectory(newDirPath: String): Unit = {

    var path = newDirPath

    // Adjust String for new directory
    if (path.last != '/') {
      // Only absolute input keeps this trailing slash, since every relative branch below reassigns
      // path; normalization drops it later anyway.
      path += "/"
    }

    if (newDirPath.charAt(0) != '/') {

      if (newDirPath.indexOf("./") == 0) {

        // Case when input is  ./
        if (newDirPath == "./") {
          path = currentDir.getAbsolutePath()
          // Case when input is ./[Path to new directory]
        } else {
          path = currentDir.getAbsolutePath() + "/" + newDirPath.substring(2)
        }
        // Case when input starts with ../
      } else if (newDirPath.indexOf("../") == 0) {

        // Case when input is ../
        if (newDirPath == "../") {
          // getParent is null at the filesystem root, so "../" there stays in the current
          // directory.
          path = Option(currentDir.getParent()).getOrElse(currentDir.getAbsolutePath())
          // Case when input is ../[Path to new directory]
        } else {
          path = Option(currentDir.getParent()).getOrElse(currentDir.getAbsolutePath()) + "/" + newDirPath.substring(3)
        }

        // Case when input starts with ~/
      } else if (newDirPath.indexOf("~/") == 0) {
        val home = System.getProperty("user.home")
        path = home + "/" + newDirPath.substring(2)
      } else {

        newDirPath match {

          // Case when input is ..
          case ".." => {
            path = Option(currentDir.getParent()).getOrElse(currentDir.getAbsolutePath())
          }

          // Case when input is .
          case "." => {
            path = currentDir.getAbsolutePath()
          }

          // Case when input is ~
          case "~" => {
            val home = System.getProperty("user.home")
            path = home + "/"
          }

          // Case when input is - 
          case "-" => {
            // Goes to the directory returned by getLastDir, which setLastDir below records on each
            // successful change.
            path = getLastDir().getAbsolutePath()
          }
          case _ => path = currentDir.getAbsolutePath + "/" + newDirPath
        }
      }
    }

    // normalize removes "." and ".." segments and repeated slashes, so "/home/u/./a/../b/" becomes
    // "/home/u/b".
    val newDir = new File(path).getAbsoluteFile.toPath.normalize.toFile
    if (newDir.exists() && newDir.isDirectory()) {
      // Changing to the same directory does nothing, so "cd ." does not overwrite the last
      // directory. The previous directory is saved before the current one is replaced, and the new
      // path is also copied into the user.dir property.
      if (newDir != currentDir) {
        setLastDir(currentDir.getAbsoluteFile)
        setCurrentDir(newDir.getAbsoluteFile)
        System.setProperty("user.dir", newDir.getAbsolutePath())
      }
    } else if (!newDir.exists()) {
      Console.println("No such directory or file!!")
    } else if (!newDir.isDirectory()) {
      Console.println(path + " is not a directory!!")
    }
  }

  /**
   * Builds the colored absolute path of the current directory and passes it to cr.println.
   */
  def showPWD(): Unit = {
    val buffer = new StringBuffer
    buffer.append(directoryColor)
    buffer.append(getCurrentDir().getAbsolutePath())
    buffer.append(Console.RESET)
    val result = buffer.toString()
    cr.println(result)
  }

  /**
   * Numbers each name in availableCommands from 1, in key iteration order, and appends its usage
   * suffix, or nothing when it has none.
   */
  def showManual(): Unit = {
    Console.println("[Available commands]")
    var index = 1
    availableCommands.keys.foreach { p => { Console.println(index + ". " + p + optionForAvailableCommands.get(p).getOrElse("")); index += 1 } }
  }
}
