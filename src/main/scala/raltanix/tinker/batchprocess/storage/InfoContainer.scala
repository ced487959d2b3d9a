/*
 * Holds the mutable settings of one batch run: the Tinker path, the output location, the option,
 * input and parameter files, the chains to process, a translation vector and three on/off flags.
 * Setting the input file also derives the output base name, so a later setOutputFileName call
 * overrides it. The chain list is one string of single-character chain identifiers, kept in sorted
 * order. The translation vector can be set one axis at a time or parsed from an "x,y,z" string.
 */
package raltanix.tinker.batchprocess.storage

import java.io.File

class InfoContainer {

  // Info Container Contents

  private var outputDir: String = ""

  private var outputFileName: String = ""

  private var directoryPrefix: String = ""

  private var tinkerPath: String = ""

  private var optionFile: File = null

  private var inputFile: File = null

  private var parameterFile: File = null

  /**
   * Each character is one chain identifier, and an empty string means no chain has been selected
   * yet.
   */
  private var chainListToBeProcessed: String = ""

  private var autoTranslationSelected = false

  private var shouldTranslateAtom = false

  private var translationX: Double = 0

  private var translationY: Double = 0

  private var translationZ: Double = 0

  private var shouldGeneratePDBForPLT = false

  def getInputFile(): File = inputFile

  def setInputFile(newInputFile: File): Unit = {

    inputFile = newInputFile

    val absPath = newInputFile.getAbsolutePath

    // Keeps the name between the last slash and the last dot, so "/data/1abc.pdb" gives "1abc".
    // The path must have an extension after its last slash, or substring throws.
    setOutputFileName(absPath.substring(absPath.lastIndexOf("/") + 1, absPath.lastIndexOf(".")))
  }

  def getOptionFile(): File = optionFile

  def setOptionFile(newOptionFile: File): Unit = {

    optionFile = newOptionFile
  }

  def getParameterFile(): File = parameterFile

  def setParameterFile(newParameterFile: File): Unit = {

    parameterFile = newParameterFile
  }

  def getOutputFileName(): String = outputFileName

  def setOutputFileName(newWriteFile: String): Unit = {

    outputFileName = newWriteFile
  }

  def getDirectoryPrefix(): String = directoryPrefix

  def setDirectoryPrefix(newPrefix: String): Unit = {

    directoryPrefix = newPrefix
  }

  def getTinkerPath(): String = tinkerPath

  def setTinkerPath(newPath: String): Unit = {

    tinkerPath = newPath
  }

  def getOutputDir(): String = outputDir

  def setOutputDir(newDir: String): Unit = {
    outputDir = newDir
  }

  def addChainToBeProcessed(newChain: String) = {

    chainListToBeProcessed += newChain

    // Sorting the characters makes the result independent of call order: "CA" plus "B" gives
    // "ABC". Duplicates stay, so adding "A" twice gives "AA".
    chainListToBeProcessed = chainListToBeProcessed.sortBy(cChar => cChar)

  }

  def removeChainToBeProcessed(chainToBeDeleted: String) = {

    // Removes every occurrence of the given text, so removing "A" from "AAB" leaves "B".
    chainListToBeProcessed = chainListToBeProcessed.replace(chainToBeDeleted, "")
  }

  def getChainListToBeProcessed(): String = chainListToBeProcessed

  def getTranslationVectX(): Double = translationX

  def setTranslationVectX(newX: Double): Unit = {
    translationX = newX
  }

  def getTranslationVectY(): Double = translationY

  def setTranslationVectY(newY: Double): Unit = {
    translationY = newY
  }

  def getTranslationVectZ(): Double = translationZ

  def setTranslationVectZ(newZ: Double): Unit = {
    translationZ = newZ
  }

  def setTranslationVectorString(newVect: String): Unit = {
    val firstComma = newVect.indexOf(",")
    val lastComma = newVect.lastIndexOf(",")

    // Needs at least two commas. With more than two, the middle part still holds a comma and fails
    // the pattern below.
    if (firstComma != lastComma) {
      val xStr = newVect.substring(0, firstComma)
      val yStr = newVect.substring(firstComma + 1, lastComma)
      val zStr = newVect.substring(lastComma + 1, newVect.length)

      // Spaces, an uppercase E and a signed exponent are not accepted. For example, "1.5,-2,3e2"
      // sets 1.5, -2.0 and 300.0, while " 1.5" is rejected.
      val regexFloat = "[+-]?((\\d+(e\\d+)?[lL]?)|(((\\d+(\\.\\d*)?)|(\\.\\d+))(e\\d+)?[fF]?))"

      val isValidX = xStr.matches(regexFloat)
      val isValidY = yStr.matches(regexFloat)
      val isValidZ = zStr.matches(regexFloat)

      // A rejected component leaves that axis at its previous value, and the valid axes are still
      // set.
      if (isValidX) {
        setTranslationVectX(xStr.toDouble)
      }
      if (isValidY) {
        setTranslationVectY(yStr.toDouble)
      }
      if (isValidZ) {
        setTranslationVectZ(zStr.toDouble)
      }
    }
    else {
      println("[Error]\nInvalid Vector!! Please check option file!!")
    }
  }

  def enableAutoTranslation(): Unit = {
    autoTranslationSelected = true
  }

  def disableAutoTranslation(): Unit = {
    autoTranslationSelected = false
  }

  def allowsAutoTranslation: Boolean = {
    autoTranslationSelected
  }

  def shouldTranslate(): Boolean = {
    shouldTranslateAtom
  }

  def enableTranslation(): Unit = {
    shouldTranslateAtom = true
  }

  def disableTranslation(): Unit = {
    shouldTranslateAtom = false
  }

  def allowGenerationPDBForPLT(): Boolean = {
    shouldGeneratePDBForPLT
  }

  def enablePDBGenerationForPLT(): Unit = {
    shouldGeneratePDBForPLT = true
  }

  def disablePDBGenerationForPLT(): Unit = {
    shouldGeneratePDBForPLT = false
  }

  /**
   * The option, input and parameter files must all be set before calling, since their absolute
   * paths are read here.
   */
  override def toString(): String = {
    s"=========== InfoContainer Contents================\n\nTinker programs path : $getTinkerPath" +
      s"\nOutput file name : $getOutputFileName" +
      s"\nOption File name : ${this.getOptionFile.getAbsolutePath}" +
      s"\nInput File name : ${this.getInputFile.getAbsolutePath}" +
      s"\nParameter File name : ${this.getParameterFile.getAbsolutePath}" +
      s"\nChain list to be processed : $getChainListToBeProcessed" +
      s"\nUse Auto Translation : $allowsAutoTranslation" +
      s"\nTranslation Vector : ${getTranslationVectX},${getTranslationVectY},${getTranslationVectZ}"
  }

}
