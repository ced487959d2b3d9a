/*
 * Parses the argument string of each PDB command, checks how many tokens it has and passes the
 * absolute paths from fileOf, plus plain values, to a named converter class through runConverter.
 * The two tables share their keys, so a command name finds both its handler and its usage text. On
 * a wrong token count a handler prints an error, the usage line from optionForAvailableCommands
 * and an example, and runs no converter. Tokens come from splitting on spaces and dropping empty
 * pieces, so a run of spaces counts as one separator but tabs do not split.
 */
package raltanix.tinker.cui.command

import java.io.File

import scala.collection.immutable.HashMap
import scala.sys.process._

trait PDBCommand extends CommandBase {
  // each command runs its converter in a separate scala process
  val pdbCommands = HashMap(
    "extractpdb" -> extractPDB _,
    "cutpdb" -> cutPDB _,
    "regxHETATM" -> extractHETATMwithRegx _,
    "appendpdb" -> appendPDB _,
    "removeWaterFromPDB" -> removeWaterFromPDB _,
    "validatePDB" -> validatePDB _)

  /**
   * Usage text per command; each starts with spaces so that the name followed by the text prints
   * as one usage line.
   */
  val optionForPDBCommands = HashMap(
    "cutpdb" -> """  [pdb file path]  [chain name to be generated] """,
    "appendpdb" -> """  [first pdb file path]  [second pdb file path]  [output pdb file path]""",
    "extractpdb" -> """  [pdb file path]  [chains to be extracted] """,
    "regxHETATM" -> """ [pdb file path] [regx]""",
    "removeWaterFromPDB" -> """  [pdb file path]""",
    "validatePDB" -> """ [pdb file path]""")

  def extractHETATMwithRegx(arg: String): Unit = {
    val argArray = arg.split(" ")
    // Dropping empties turns "a.pdb   ^H$" into two tokens instead of four.
    val argArrayWithoutEmpty = argArray.filterNot { x => x.equals("") }
    if (argArrayWithoutEmpty.size == 2) {
      val inputFile = fileOf(argArrayWithoutEmpty(0))
      // The expression is passed through unchanged, so it cannot contain a space.
      val regx = (argArrayWithoutEmpty(1))
      runConverter("raltanix.tinker.converter.pdb.PDBRegExForHETATM", inputFile.getAbsolutePath, regx)
    } else {
      println("[Error]Invalid number of argument!!")
      println("[format]")
      println("regxHETATM" + optionForAvailableCommands.get("regxHETATM").getOrElse(""))
      println("[e.g.]")
      println("regxHETATM" + "   " + "pdb1rvb.pdb" + "    " + "^H$")
    }
  }

  def cutPDB(arg: String): Unit = {
    val argArray = (arg.split(" "))
    val argArrayWithoutEmpty = argArray.filterNot { x => x.equals("") }

    if (argArrayWithoutEmpty.size == 2) {
      val inputFile = fileOf(argArrayWithoutEmpty(0))
      // The chain letters stay one token, e.g. AB, and are passed as written.
      val chain = (argArrayWithoutEmpty(1))
      runConverter("raltanix.tinker.converter.pdb.PDBCutter", inputFile.getAbsolutePath, chain)
    } else {
      println("[Error]Invalid number of argument!!")
      println("[format]")
      println("cutpdb" + optionForAvailableCommands.get("cutpdb").getOrElse(""))
      println("[e.g.]")
      println("cutpdb" + "   " + "pdb1rvb.pdb" + "    " + "AB")

    }
  }

  def appendPDB(arg: String): Unit = {

    // The regex splits on runs of up to 20 spaces; a longer run leaves empty pieces, which the
    // filter removes.
    val argArray = (arg.split("[ ]{1,20}")).filter { x => !x.equals("") }

    if (argArray.size == 3) {
      val inputFile = fileOf(argArray(0))
      val inputFile2 = fileOf(argArray(1))
      val outputFile = fileOf(argArray(2))

      println(inputFile.getAbsolutePath)
      println(inputFile2.getAbsolutePath)
      println(outputFile.getAbsolutePath)
      runConverter("raltanix.tinker.converter.pdb.PDBCombiner", inputFile.getAbsolutePath, inputFile2.getAbsolutePath, outputFile.getAbsolutePath)
    } else {
      println("[Error]Invalid number of argument!!")
      println("[format]")
      println("appendpdb" + optionForAvailableCommands.get("appendpdb").getOrElse(""))
      println("[e.g.]")
      println("appendpdb" + "  " + " pdb1rvb_A.pdb pdb1rvb_B.pdb pdb1rvb_AB.pdb " + " ")
    }
  }

  def extractPDB(arg: String): Unit = {

    val argArray = (arg.split(" "))
    val argArrayWithoutEmpty = argArray.filterNot { x => x.equals("") }

    argArrayWithoutEmpty.size match {
      case 2 => {
        val firstParam = argArrayWithoutEmpty(0)
        val secondParam = argArrayWithoutEmpty(1)

        // Newlines are stripped because only spaces split, so a line break would otherwise stay
        // inside a token, e.g. "AB\n" becomes AB.
        val inputFile = fileOf(firstParam.replace("\n", ""))
        val chains = secondParam.replace("\n", "")
        runConverter("raltanix.tinker.converter.pdb.PDBExtracter", inputFile.getAbsolutePath, chains)
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("extractpdb" + optionForAvailableCommands.get("extractpdb").getOrElse(""))
        println("[e.g.]")
        println("extractpdb" + "   " + "1rvb.xml" + "    " + "AB")

      }
    }

  }
  
   def removeWaterFromPDB(arg: String): Unit = {

    val argArray = (arg.split(" "))
    val argArrayWithoutEmpty = argArray.filterNot { x => x.equals("") }

    (argArrayWithoutEmpty.size) match {
      case 1 => {
        val firstParam = argArrayWithoutEmpty(0)
        // Exactly one token is accepted; any extra token sends control to the usage branch.
        val inputFile = fileOf(firstParam)
        runConverter("raltanix.tinker.converter.pdb.PDBWaterRemover", inputFile.getAbsolutePath())
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("removeWaterFromPDB" + optionForAvailableCommands.get("removeWaterFromPDB").getOrElse(""))
        println("[e.g.]")
        println("removeWaterFromPDB" + "   " + "pdb1rvb.pdb")
      }
    }

  }
  
  def validatePDB(arg:String): Unit = {
    val argArray = (arg.split(" "))
    val argArrayWithoutEmpty = argArray.filterNot { x => x.equals("") }
    (argArrayWithoutEmpty.size) match {
      // With one or two tokens, the first becomes an absolute path and drop(1) adds the second
      // unchanged, so "pdb1rvc.pdb a" yields the path followed by a.
      case 1|2=>
        runConverter("raltanix.tinker.converter.pdb.PDBValidator", (Seq(fileOf(argArrayWithoutEmpty(0)).getAbsolutePath) ++ argArrayWithoutEmpty.drop(1)): _*)
        case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("validatePDB" + optionForAvailableCommands.get("validatePDB").getOrElse(""))
        println("[e.g.]")
        println("validatePDB" + "   " + "pdb1rvb.pdb")
        println("validatePDB" + "   " + "pdb1rvc.pdb a")
      }
    }
  }
  
}
