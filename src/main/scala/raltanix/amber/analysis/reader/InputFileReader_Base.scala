/*
 * Parses keyword lines of an analysis input file into mutable state: prmtop and mdcrd paths, a
 * prefix, an RMSD reference file and a list of atom selections. parseLine matches each line
 * against keyword patterns, appends selections for distance, angle, torsion and rmsd lines in
 * input order, and counts each kind separately. A subclass's read drives it and returns the Result
 * tuple. Lines with no known keyword are ignored.
 */
package raltanix.amber.analysis.reader

import java.io._

trait InputFileReader_Base extends GenericReader {
  
   
  /**
   * A selection pairs a zero-based residue index with an atom name.
   */
  type Selection = Tuple2[Int, String]
  type Selections = Array[Selection] 
  type Result = Tuple3[Option[File], Option[File], Array[Selections]]
  
  var prmtopFile:Option[File] = None
  var mdcrdFile:Option[File] = None
  var prefix:String = ""
  var refFile:Option[File] = None 
  
  var atomSelections:Array[Selections] = Array[Selections]() 
  
  var angleNumber = 0
  var distanceNumber = 0
  var torsionNumber = 0
  var rmsdNumber = 0
  
 
  def read (file:File):Result 
  
  def parseLine (line:String) = {
    
     val prmtopPattern = """^prmtop[ ]{1,}(.*)$""".r
      val mdcrdPattern = """^mdcrd[ ]{1,}(.*)$""".r
      val prefixPattern = """^prefix[ ]{1,}(.*)$""".r
      // Groups are greedy, so a line splits at its last dashes: "distance 1@CA-2@CB" gives "1@CA"
      // and "2@CB".
      val distancePattern =  """^distance[ ]{1,}(.*)-(.*)$""".r
      val anglePattern =  """^angle[ ]{1,}(.*)-(.*)-(.*)$""".r
      val torsionalAnglePattern =  """^torsion[ ]{1,}(.*)-(.*)-(.*)-(.*)$""".r
      val rmsdPattern = """^rmsd[ ]{1,}(.*):(.*)$""".r
      // This is checked after rmsdPattern, so an rmsd line holding a colon is read as a selection,
      // and only a colon-free path ending in .pdb sets the reference file.
      val rmsdRefFilePattern = """^rmsd[ ]{1,}(.*[.]pdb)$""".r
      //parsing the line
      line match {
       
        case prmtopPattern(fileName) => {
          prmtopFile = getFileInOption (fileName)
        }
        case mdcrdPattern(fileName) => {
           mdcrdFile = getFileInOption (fileName)
        }
        case prefixPattern (p) => {
          prefix = p
        }
        case distancePattern (a1, a2) => {
          atomSelections = atomSelections :+ parseAtomSelection (a1, a2) 
          distanceNumber += 1
        }
        case anglePattern (a1, a2, a3) => {
          atomSelections = atomSelections :+ parseAtomSelection (a1, a2, a3) 
          angleNumber += 1
        }
        case torsionalAnglePattern (a1, a2, a3, a4) => {
          atomSelections = atomSelections :+ parseAtomSelection (a1, a2, a3, a4) 
          torsionNumber += 1
        }
        // The part before the colon is matched but not used, and only the part after it becomes
        // the selection.
        case rmsdPattern (ref, mob) => {
          atomSelections = atomSelections :+ parseAtomSelectionRMSD (mob)
          rmsdNumber += 1
        }
        case rmsdRefFilePattern (fileName) =>{
          refFile = getFileInOption (fileName)
        }
        case default => ();
      }
     
  }
  
  def getFileInOption (fileName:String):Option[File] = {
    
        val file = new File (fileName)
        Option (file)
  }
  
  
  def getTorsionNumber ():Int = torsionNumber
  def getAngleNumber ():Int = angleNumber
  def getDistanceNumber ():Int = distanceNumber
  def getRMSDNumber ():Int = rmsdNumber
  
  
  def parseAtomSelection (selection:String):Selection = {
    // The extractor must match the whole string, so "12@CA" gives (11, "CA"), while a stray space
    // or a missing @ returns null, which callers store as is.
    val pattern = """([0-9]{1,10})@(.*)""".r
    selection match {
     case pattern (resNumber, atomName) => {
       val residueNumber = resNumber.toInt - 1
       return Tuple2 (residueNumber, atomName)
       }
      case default => return null
      }
    
  }
  
  def parseAtomSelection (selection1:String, selection2:String):Selections = {
      var selection:Array[Selection] = new Array[Selection](2)
      selection(0) = parseAtomSelection (selection1)
      selection(1) = parseAtomSelection (selection2)
      return selection
     
  }
  
  def parseAtomSelection (selection1:String, selection2:String, selection3:String):Selections = {
  
      var selection:Array[Selection] = parseAtomSelection (selection1, selection2) :+ parseAtomSelection (selection3)
      return selection
  
  }
  
   def parseAtomSelection (selection1:String, selection2:String, selection3:String, selection4:String):Selections = {
  
      var selection = parseAtomSelection (selection1, selection2, selection3) :+ parseAtomSelection (selection4)
      return selection
  
  }
   
   // Splits on commas and drops empty pieces, so "1@CA,2@CB," yields two selections.
   def parseAtomSelectionRMSD (selection1:String):Selections = {
     val selectionArray = selection1.split(",").filterNot( _ == "")
     val selections = selectionArray.map (selection => parseAtomSelection (selection) )
     return selections
  
   }
  
  
}
