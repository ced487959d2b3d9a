package raltanix.amber.analysis.reader

import raltanix.amber.analysis.types.residue.Residue

import java.io.File

/**
  * a reader for prmtop file
  *
  * extends from genericreader
  */
class PrmtopReader_ForVisual()extends GenericReader {
  private var atomNumber:Int = 0
  private var bondWithHydrogenList:Array[(Int,Int)] = Array()
  private var bondWithoutHydrogenList:Array[(Int,Int)] = Array()

  /**
    * read the prmtop file to get atomic information and residue information
    * @param file input prmtop file
    * @return residue list of the prmtop file
    */
  def read(file: File): Array[Residue] = {
    val br = createReaderFor(file)
    try {

    // collects all lines until the one containing the expression
    val readWhileMeet = (expression:String) => {
      // Lines are joined without separators, so fixed-width fields on consecutive lines run end to
      // end; the marker line is read but not kept.
      val buffer = new StringBuffer()
      var line = br.readLine
      while(line!=null && line.indexOf(expression) < 0){
        buffer.append(line)
        line = br.readLine
      }
      buffer.toString
    }

    var dummy:String = null
    readWhileMeet("%FLAG POINTERS")
    // Skips the %FORMAT line after the flag.
    dummy = br.readLine
    val pointerLine = br.readLine
    // Leading spaces give empty tokens; the first real field is the atom count.
    atomNumber = pointerLine.split("[ ]{1,20}").filter(x=> x == "" match{
      case true => false
      case false => true
    }).head.toInt
    println("Atom number:"+atomNumber)
    // read on ATOM NAMES Information
    readWhileMeet("%FLAG ATOM_NAME")
    dummy = br.readLine
    val atomNameLine = readWhileMeet("%FLAG CHARGE")
    val atomNameList = cut(atomNameLine,4)
    println(atomNameList.length)
    // read on residue information
    readWhileMeet("%FLAG RESIDUE_LABEL")
    dummy = br.readLine
    val residueLine = readWhileMeet("%FLAG RESIDUE_POINTER")
    val residueNameList = cut(residueLine,4)

    dummy = br.readLine
    val residueRangeLine = readWhileMeet("%FLAG BOND_FORCE_CONSTANT")
    val residueRangeList = cutRange(residueRangeLine,8)
    // read in bond connection information
    readWhileMeet("%FLAG BONDS_INC_HYDROGEN")
    dummy = br.readLine
    val bondWithHydrogenLine = readWhileMeet("FLAG BONDS_WITHOUT_HYDROGEN ")
    bondWithHydrogenList = cutBondInfo(bondWithHydrogenLine,8)
    dummy = br.readLine
    val bondWithoutHydrogenLine = readWhileMeet("%FLAG ANGLES_INC_HYDROGEN ")
    bondWithoutHydrogenList = cutBondInfo(bondWithoutHydrogenLine,8)
    val residues = mapAtomtoResidue(atomNameList,residueNameList,residueRangeList)
    residues
    } finally {
      br.close()
    }
  }

  /**
    * turn residue pointers into 0-based atom ranges; the last range ends at the last atom
    */
  def cutRange(line:String,step:Int):Array[(Int,Int)] = {
    val stringArray = cut(line,step)
    var result =Array.empty[(Int,Int)]
    for (i <- 0 until stringArray.length-1){
      val begin = i
      val end = i +1
      // Pointers are 1-based first atoms, so with pointers 1,13,25 and 30 atoms the ranges are
      // (0,11),(12,23),(24,29).
      val rangeBegin:Int = stringArray(begin).toInt -1
      val rangeEnd:Int = stringArray(end).toInt -2
      result = result :+ (rangeBegin, rangeEnd)
    }
    // Needs at least two pointers, otherwise result is empty and last throws.
    result:+(result.last._2 +1,atomNumber -1)
  }

  /**
    * read bond triples and keep the two atom indices of each, divided by 3
    */
  def cutBondInfo(line:String,step:Int):Array[(Int,Int)] = {
    val stringArray = cut(line,step)
    var result=Array.empty[(Int,Int)]
    // Each bond is a triple (atom, atom, bond type); the type is skipped, and a trailing
    // incomplete triple is dropped.
    for (i <- 0 until stringArray.length -2 by 3){
      val begin = i
      val end = i+1
      // Bond entries hold coordinate-array offsets (3 × 0-based atom index), so dividing by 3
      // gives the 0-based atom index.
      val from = stringArray(begin).toInt/3
      val to = stringArray(end).toInt /3
      result = result:+ (from,to)
    }
    result
  }

  def mapAtomtoResidue(atomNameList:Array[String],residueNameList:Array[String],residueRangeList:Array[(Int,Int)]):Array[Residue] = {
    var residueList:Array[Residue] = Array()
    for (i<-0 until residueNameList.length){
      val resName:Option[String] = Option.apply(residueNameList(i))
      val atomRange = residueRangeList(i)
      var atomMap:Map[String,Int] = Map()
      for (x <- atomRange._1 to atomRange._2){
        // Ranges are inclusive; a repeated atom name in one residue keeps only the last index.
        atomMap = atomMap + (atomNameList(x) -> x)
      }
      residueList = residueList :+ new Residue(resName,atomMap)
    }
    residueList
  }

  /**
    * get the atom number of the system
    * @return atom number
    */
  def getAtomNumber():Int = atomNumber

  /**
    * get bond information for bond with hydrogen
    * @return a Array of Integer Pair. Integer is atom Id starts form 0
    */
  def getBondWithHydrogenList():Array[(Int,Int)] = bondWithHydrogenList
  /**
    * get bond information for bond without hydrogen
    * @return a Array of Integer Pair. Integer is atom Id starts form 0
    */
  def getBondWithoutHydrogenList():Array[(Int,Int)] = bondWithoutHydrogenList
}
