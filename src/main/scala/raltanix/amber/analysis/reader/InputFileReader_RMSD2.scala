/*
 * Parses a line-oriented keyword input file into the reader's shared state. read loads the whole
 * file, splits it into lines and passes each to parseLine. parseLine matches a keyword pattern and
 * then sets a file field or the prefix, or appends an atom selection and bumps that kind's
 * counter. RMSD selections collect in their own array, which callers fetch through
 * getAtomSelectionsForRMSD after read, while fit selections join the general atomSelections. Lines
 * matching no pattern are ignored.
 */
package raltanix.amber.analysis.reader
import java.io.File

/**
 * Read input file (in) for mdcrd workflow
 * 
 */
class InputFileReader_RMSD2 extends InputFileReader_Base {
  
  var fitNumber: Int = 0
  
  /**
   * Filled only by rmsd lines, so it is not part of the tuple that read returns.
   */
  var atomSelectionsForRMSD: Array[Selections] = Array[Selections]()
  
  def getAtomSelectionsForRMSD(): Array[Selections] = atomSelectionsForRMSD
  
  def read(file: File): Result = {
    val br = createReaderFor(file)
    var isEnded: Boolean = false
    var line: String = null
    var buffer = new StringBuffer
    
    //reading each line of input file
    line = br.readLine
    while (line != null) {
      buffer.append(line)
      buffer.append("\n")
      line = br.readLine
    }
    
    br.close
    var lineArray = buffer.toString.split("\n") 
    // Blank lines inside the file become empty strings here and fall through to the ignore case.
    lineArray foreach parseLine
    
    //(prmtop file, mdcrd file, Array[Selections])
    (prmtopFile, mdcrdFile, atomSelections)
  }
  
  /**
   * Parsing a line
   * 
   */
  override def parseLine(line: String) = {
    val prmtopPattern = "^prmtop[ ]{1,}(.*)$".r
    val mdcrdPattern = "^mdcrd[ ]{1,}(.*)$".r
    val prefixPattern = "^prefix[ ]{1,}(.*)$".r
    val distancePattern = "^distance[ ]{1,}(.*)-(.*)$".r
    val anglePattern = "^angle[ ]{1,}(.*)-(.*)-(.*)$".r
    val torsionalAnglePattern = "^torsion[ ]{1,}(.*)-(.*)-(.*)-(.*)$".r
    val rmsdPattern = "^rmsd[ ]{1,}(.*)$".r
    val rmsdPattern2 = "^rmsd[ ]{1,}(.*):(.*)$".r
    val fitPattern = "^fit[ ]{1,}(.*):(.*)$".r
    val fitPattern2 = "^fit[ ]{1,}(.*)$".r
    val fitRefFilePattern = "^fitref[ ]{1,}(.*[.]pdb)$".r
    
    line match {
      case prmtopPattern(name) => prmtopFile = getFileInOption(name)

      case mdcrdPattern(name) => mdcrdFile = getFileInOption(name)
      
      case prefixPattern(p) => prefix = p
      
      
      // This must come before rmsdPattern, whose (.*) would also take a "rmsd g:x" line whole. The
      // greedy first group splits at the last colon, so "rmsd a:b:c" parses only "c".
      case rmsdPattern2(gr,a) => {      
        atomSelectionsForRMSD :+= parseAtomSelectionRMSD(a) 
        rmsdNumber = rmsdNumber + 1
      }
      
      case rmsdPattern(a) => {      
        atomSelectionsForRMSD :+= parseAtomSelectionRMSD(a) 
        rmsdNumber = rmsdNumber + 1
      }  
        
      case distancePattern(a,b) => {
        atomSelections :+= parseAtomSelection(a,b) 
        distanceNumber = distanceNumber + 1
      }
        
      case anglePattern(a,b,c) => {
        atomSelections :+= parseAtomSelection(a, b, c)
        angleNumber = angleNumber + 1
      }
        
      case torsionalAnglePattern(a,b,c,d) => {
        atomSelections :+= parseAtomSelection(a, b, c, d)
        torsionNumber = torsionNumber + 1
      }
        
      // Same ordering need as rmsdPattern2. fitref lines never reach these cases, since fit here
      // must be followed by a space.
      case fitPattern(gr, mob) => {
        atomSelections :+= parseAtomSelectionRMSD(mob)
        fitNumber = fitNumber + 1
      }
        
      case fitPattern2(mob) => {
        atomSelections :+= parseAtomSelectionRMSD(mob)
        fitNumber = fitNumber + 1
      }
        
      case fitRefFilePattern(mob) => refFile = getFileInOption(mob)
      
      case _ => 
      
    }
  }
  
}
