/*
 * Holds one session's settings in mutable fields: input and output file names, directories, the
 * parameter file, the chains to process, a translation vector with its flags, status codes and
 * option-file flags. Most members are plain getters and setters. The chain mutators also send the
 * processed-chain list to an attached ModelViewer, so a viewer set through setModelViewer is
 * refreshed on every chain edit. setTranslationVectorString parses a comma-separated string into
 * the three translation components.
 */
package raltanix.tinker.gui.storage

import raltanix.tinker.visual.ModelViewer
import java.io.File

class InfoContainer {  
  private var file : String = ""
  private var outputDir : String = ""
  private var fileNameWithoutPath : String = ""
  private var outputFileName : String = ""
  
  private var directoryPrefix : String = ""
  private var tinkerPath : String = ""
  
  /**
   * Stays null until setOptionFile is called, so getOptionFile can return null.
   */
  private var optionFile : File = null
  
    
  /**
   * These two start as null, unlike the other string fields, so callers of their getters must
   * allow for null.
   */
  private var parameterFilePath : String = null
  private var parameterFileNameWithoutPath : String = null
  
  /**
   * Chain identifiers are joined into one string; addChainToBeProcessed keeps it sorted by
   * character.
   */
  private var chainListToBeProcessed : String = ""
  private var availableChainList : String = ""
  
  
  /* options for translation */
  private var autoTranslationSelected :Boolean = false
  private var shouldTranslateAtom : Boolean = false
  private var shouldGeneratePDBForPLT : Boolean = false
  private var translationX : Double = 0.0
  private var translationY : Double = 0.0
  private var translationZ : Double = 0.0
  
  private var responseCode : Int = 0
  private var errorCode : Int = 0
  
  /**
   * No method in this class sets either flag back to false, so each stays true once set.
   */
  private var readOptionFile : Boolean = false
  private var modifiedAfterLoadingOption : Boolean = false
  
  /* reference holding */
  private var mViewer : ModelViewer = null
  
  /* access methods */
    
  def getOptionFile()  = this.optionFile
  def setOptionFile( newOptionFile : File ) = {
    this.optionFile = newOptionFile
  }
  
  def getOutputFileName() = this.outputFileName
  def setOutputFileName( newWriteFile : String ) = {
    this.outputFileName = newWriteFile
  }
  
  def getDirectoryPrefix() = this.directoryPrefix
  def setDirectoryPrefix( newPrefix : String ) = {
    this.directoryPrefix = newPrefix
  }
  
  def getTinkerPath() = this.tinkerPath
  def setTinkerPath( newPath : String ) = {
    this.tinkerPath = newPath
  }
  
    
  def getFileName() = this.file
  def setFileName( newFileName : String ) = {
    this.file = newFileName
  }
  
  def getFileNameWithoutPath() : String = this.fileNameWithoutPath
  def setFileNameWithoutPath( newFileName : String ) = {
    this.fileNameWithoutPath = newFileName
  }
  
  /**
   * Returns the text after the last dot without the dot, e.g. "model.pdb" gives index 5 + 1 = 6
   * and so "pdb". With no dot, lastIndexOf gives -1 + 1 = 0, which fails the check, so the result
   * is ""; a name ending in a dot also yields "", as does a null name.
   */
  def getOpenFileExtension() : String = {
     if ( this.getFileNameWithoutPath() != null) {
        val lastDotIndex : Int = this.getFileNameWithoutPath().lastIndexOf(".") + 1
    
        if ( lastDotIndex > 0 ) {
          return this.getFileNameWithoutPath().substring( lastDotIndex , this.getFileNameWithoutPath().length() )
        }   
     }
     ""
  }
  
  def getOutputDir() = this.outputDir
  def setOutputDir( newDir : String ) = {
    this.outputDir = newDir
  }
  
  def getParameterFilePath() : String = this.parameterFilePath
  def setParameterFilePath( newParamFilePath : String ) = {
    this.parameterFilePath = newParamFilePath 
  }
  
  def setParamFileNameWithoutPath( newFileName : String ) = {
    this.parameterFileNameWithoutPath = newFileName
  }
  
  def getParamFileNameWithoutPath() : String = this.parameterFileNameWithoutPath
   
  
  /**
   * Appends and then sorts the whole string by character, e.g. "CA" plus "B" gives "ABC".
   * Duplicates are not filtered, so adding "A" twice keeps both.
   */
  def addChainToBeProcessed( newChain : String ) = {
    this.chainListToBeProcessed += newChain
    this.chainListToBeProcessed = this.chainListToBeProcessed.sortBy{ cChar => cChar }
    if ( this.mViewer != null ) {
      this.mViewer.updateChainFilter(this.getChainListToBeProcessed())
    }
  }
  
  /**
   * replace removes every occurrence, so duplicated entries disappear together. An absent chain
   * leaves the list unchanged, but the viewer is still refreshed.
   */
  def removeChainToBeProcessed( chainToBeDeleted : String ) = {
    this.chainListToBeProcessed = this.chainListToBeProcessed.replace(chainToBeDeleted , "")
    if ( this.mViewer != null ) {
      this.mViewer.updateChainFilter(this.getChainListToBeProcessed())
    }
  }
  
  def getAvailableChainList() : String = this.availableChainList
  /**
   * Also refreshes the viewer, passing the to-be-processed list rather than the new available
   * list.
   */
  def setAvailableChainList( newChainList : String ) = {
    this.availableChainList = newChainList
    if ( this.mViewer != null ) {
      this.mViewer.updateChainFilter(this.getChainListToBeProcessed())
    }
  }
  
  def getChainListToBeProcessed() : String = this.chainListToBeProcessed
    
  def getTranslationVectX() : Double = this.translationX
  def setTranslationVectX( newX : Double ) = {
    this.translationX = newX
  }
  
  def getTranslationVectY() : Double = this.translationY
  def setTranslationVectY( newY : Double ) = {
    this.translationY = newY
  }
  
  def getTranslationVectZ() : Double = this.translationZ
  def setTranslationVectZ( newZ : Double ) = {
    this.translationZ = newZ
  }
  
  /**
   * Expects "x,y,z", e.g. "1.5,-2,3e2" sets x = 1.5, y = -2.0, z = 300.0.
   */
  def setTranslationVectorString( newVect : String ) = {
    
    val firstComma : Int = newVect.indexOf(",")
    val lastComma : Int = newVect.lastIndexOf(",")
    
    // Equal indexes mean zero or one comma. With more than two commas the middle part still holds
    // a comma, fails the pattern, and y stays unchanged.
    if ( firstComma != lastComma ) {
      val xStr : String = newVect.substring( 0 , firstComma )
      val yStr : String = newVect.substring( firstComma + 1 , lastComma )
      val zStr : String = newVect.substring( lastComma  + 1 , newVect.length() )
      // The pattern accepts an optional sign, an integer or decimal, and an optional lowercase "e"
      // exponent, with no spaces. A component that fails keeps its previous value.
      val isValidX : Boolean = xStr.matches("[+-]?((\\d+(e\\d+)?[lL]?)" +
                                                 "|(((\\d+(\\.\\d*)?)|" +
                                                 "(\\.\\d+))(e\\d+)?[fF]?))")
      val isValidY : Boolean = yStr.matches("[+-]?((\\d+(e\\d+)?[lL]?)" +
                                                 "|(((\\d+(\\.\\d*)?)|" +
                                                 "(\\.\\d+))(e\\d+)?[fF]?))")
      val isValidZ : Boolean = zStr.matches("[+-]?((\\d+(e\\d+)?[lL]?)" +
                                                 "|(((\\d+(\\.\\d*)?)|" +
                                                 "(\\.\\d+))(e\\d+)?[fF]?))")
      if ( isValidX ) {
        this.setTranslationVectX(xStr.toDouble)
      }
      if ( isValidY ) {
        this.setTranslationVectY(yStr.toDouble)
      }
      if ( isValidZ ) {
        this.setTranslationVectZ(zStr.toDouble)
      }
    } else {
      // Only prints; all three components keep their previous values.
      println("[Error]\nInvalid Vector!! Please check option file!!")
    }
  }
  
  /**
   * This flag and the auto-translation flag below are independent; switching one does not change
   * the other.
   */
  def enableTranslation() = this.shouldTranslateAtom = true
  def disableTranslation() = this.shouldTranslateAtom = false
  
  def enableAutoTranslation() = this.autoTranslationSelected = true
  def disableAutoTranslation() = this.autoTranslationSelected = false
  
  def allowsAutoTranslation : Boolean = this.autoTranslationSelected
  def shouldTranslate() : Boolean = this.shouldTranslateAtom
  
  
  def getErrorCode() : Int = this.errorCode
  def setErrorCode( newErrorCode : Int ) = {
    this.errorCode = newErrorCode
  }
  
  def getResponseCode() : Int = this.responseCode
  def setResponseCode( newResponseCode : Int ) = {
    this.responseCode = newResponseCode
  }
  
  def loadOptionFile() : Unit = this.readOptionFile = true
  def loadedOptionFile() : Boolean = this.readOptionFile
  
  def modidfyOptionFile() : Unit = this.modifiedAfterLoadingOption = true
  def modifiedAfterLoadingOptionFile() : Boolean = this.modifiedAfterLoadingOption
  
  def allowGenerationPDBForPLT() : Boolean = this.shouldGeneratePDBForPLT
  def enablePDBGenerationForPLT() = this.shouldGeneratePDBForPLT = true
  def disablePDBGenerationForPLT() = this.shouldGeneratePDBForPLT = false
  
  def getModelViewer() : ModelViewer = this.mViewer
  def setModelViewer( newMV : ModelViewer ) = {
    this.mViewer = newMV
  }
  /**
   * With the reference cleared, the chain mutators stop notifying any viewer.
   */
  def removeModelViwer() = {
    this.mViewer = null
  }
  
  /**
   * Reports only four of the fields; the rest of the state is not shown.
   */
  override def toString () : String = {

      "=========== InfoContainer " + 
       "================" + 
      "Output file name : " + this.getOutputFileName() +
      "\nFile name without path : " + this.getFileNameWithoutPath() + 
      "\nFile name : " + this.getFileName() +
      "\nTinker programs path : " + this.getTinkerPath()
      
  }
}
