/*
 * Turns a PDB-format text file into AtomInfo records for ATOM and HETATM lines, kept in the order
 * they appear in the file. startReading stores the path in inputFile, readPDB reads and filters
 * the lines, and getAtomFrom parses each line into the atomList slot of the same index after
 * startReading has sized it. The array returned is the atomList field itself, so element i comes
 * from the i-th matching line.
 */
package raltanix.tinker.visual.reader
import java.io.BufferedReader
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.StringBuffer
import raltanix.tinker.visual.storage.AtomInfo

class PDBReader_forRMSD{
  var atom:AtomInfo = new AtomInfo
  var atomList:Array[AtomInfo] = Array.empty[AtomInfo]
  var inputFile:File = null
  
  def startReading(newFile:String):Array[AtomInfo] = {
    // A null or empty path returns an empty array without opening any file.
    if(newFile==null||newFile.equals("")) return Array.empty[AtomInfo]
    inputFile = new File(newFile)
    val atomLineList:Array[String] = readPDB()
    
    atomLineList.length match {
      case 0 =>{
        println("Empty array!!")
        Array.empty[AtomInfo]
      }
      case _ =>{
        atomList = Array.fill[AtomInfo](atomLineList.length)(null)
        getAtomFrom(atomLineList)
        // No sorting here: the caller receives the same array object as atomList, so changes made
        // through either reference are seen by printAllAtomList.
        atomList
      }
    }
    
  }
  
  def readPDB():Array[String] = {
    val pattern = "^ATOM|^HETATM".r
    val fis = new FileInputStream(inputFile);
    val bis = new BufferedInputStream(fis);
    val isr = new InputStreamReader(bis);
    val br = new BufferedReader(isr);
    
    var atomStrList:Array[String] = Array.empty[String]
    var lineUnit:Int = 500
    var buffer:String = ""
    var strBuffer:StringBuffer = new StringBuffer
    
    buffer = br.readLine()
    
    // Lines are buffered with newlines and split into atomStrList whenever the buffer exceeds 500
    // characters; any remainder is added after the loop.
    while(buffer!=null){
      strBuffer.append(buffer)
      strBuffer.append("\n")
      if(strBuffer.length()>lineUnit){
        pattern.findFirstIn(buffer)
        atomStrList ++= strBuffer.toString().split("\n")
        strBuffer = new StringBuffer
      }
      buffer = br.readLine()
    }
    br.close
    
    if(strBuffer.length()>0){
      atomStrList ++= strBuffer.toString().split("\n")
      strBuffer = null
    }
    
    // The ^ anchors mean a line is kept only when it starts with ATOM or HETATM.
    atomStrList.filter { line => pattern.findFirstIn(line)!=None }
  }
  
  def getAtomFrom(atomLineList:Array[String]) = {
    // fields are read from the fixed PDB column positions
    for(atomIndex<-0 until atomLineList.length){
      var newAtom:AtomInfo = new AtomInfo()
      // substring(6, 11) covers columns 7 to 11; a line under 54 characters or a blank numeric
      // field throws.
      newAtom.setAtomID(atomLineList(atomIndex).substring(6, 11).replace(" ", "").toInt)
      newAtom.setXCoordinate(atomLineList(atomIndex).substring(30, 38).replace(" ", "").toDouble)
      newAtom.setYCoordinate(atomLineList(atomIndex).substring(38, 46).replace(" ", "").toDouble)
      newAtom.setZCoordinate(atomLineList(atomIndex).substring(46, 54).replace(" ", "").toDouble)
      // Lines shorter than 78 characters skip the element symbol at indices 76 to 77.
      if(atomLineList(atomIndex).length()>77){
        newAtom.setAtomSymbol(atomLineList(atomIndex).substring(76, 78).replace(" ", ""))
      }
      newAtom.setAtomName(atomLineList(atomIndex).substring(12, 16).replace(" ", ""))
      newAtom.setSequenceID(atomLineList(atomIndex).substring(22, 26).replace(" ", "").toInt)
      newAtom.setChainID(atomLineList(atomIndex).substring(21, 22).replace(" ", ""))
      newAtom.setResidueName(atomLineList(atomIndex).substring(17, 20).replace(" ", ""))
      
      atomList(atomIndex) = newAtom
    }//end for
  }
  
  def printAllAtomList() = for(atomIndex<-0 until atomList.length) atomList(atomIndex).showAllInfo
}
