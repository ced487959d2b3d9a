/*
 * Parses an Amber prmtop topology into residues, each mapping its atom names to 0-based atom
 * indices, and keeps the atom count and the two bond lists as 0-based atom index pairs for the
 * getters. The read method buffers text only up to the angle section, then slices each needed
 * section between its flag line and the next one. It sets atomNumber before cutRange runs, because
 * cutRange uses that count to close the last residue's range.
 */
package raltanix.amber.analysis.reader

import java.io.{BufferedReader, File}

import raltanix.amber.analysis.types.residue.Residue

class PrmtopReader_ForVisual3 extends GenericReader{

  /**
   * Set by read. It stays 0, and both bond lists stay empty, until read has run.
   */
  private var atomNumber = 0
  private var bondWithHydrogenList = Array[(Int, Int)]()
  private var bondWithoutHydrogenList = Array[(Int, Int)]()

  @inline final def read(file: File): Array[Residue] = {
      printProcess("Reading prmtop file...")
      val beginTime = System.nanoTime
      val br: BufferedReader = createReaderFor(file)
      var line: String = null
      var buffer = new StringBuffer
      var endReading = false
      // Only the sections up to the angle section are needed
      while (!endReading && {line = br.readLine; line != null}) {
        buffer.append(line)
        buffer.append("\n")
        endReading = line.startsWith("%FLAG ANGLES_INC_HYDROGEN")
      }
    br.close()
    val bufferArray = buffer.toString.split("\n")
    buffer = null


    // The +2 skips the section's flag line and the format line that follows it, so the index lands
    // on the first data line.
    val atomNumLineIndex = bufferArray.indexWhere(_.startsWith("%FLAG POINTERS")) + 2
    val pointerLine = bufferArray(atomNumLineIndex)
    // The first integer on that line is the atom count. The line is split on runs of spaces and
    // empty leading tokens are dropped.
    atomNumber = pointerLine.split("[ ]{1,20}").filter(_ != "").head.toInt
    println("Atom number:" + atomNumber)

    val atomNameLineIndex = bufferArray.indexWhere(_.startsWith("%FLAG ATOM_NAME")) + 2
    val atomNameLineEndIndex = bufferArray.indexWhere(_.startsWith("%FLAG CHARGE"))
    val atomNameLine = bufferArray.slice(atomNameLineIndex, atomNameLineEndIndex).mkString("")
    val atomNameList: Array[String] = cut(atomNameLine, 4)

    val residueLineIndex = bufferArray.indexWhere(_.startsWith("%FLAG RESIDUE_LABEL")) + 2
    val residueLineEndIndex = bufferArray.indexWhere(_.startsWith("%FLAG RESIDUE_POINTER"))
    val residueLine = bufferArray.slice(residueLineIndex, residueLineEndIndex).mkString("")
    val residueNameList: Array[String] = cut(residueLine, 4)

    // The pointer data is taken to start two lines below the RESIDUE_POINTER flag, which is the
    // end of the label section.
    val residueRangeLineIndex = residueLineEndIndex + 2
    val residueRangeLineEndIndex = bufferArray.indexWhere(_.startsWith("%FLAG BOND_FORCE_CONSTANT"))
    val residueRangeLine = bufferArray.slice(residueRangeLineIndex, residueRangeLineEndIndex).mkString("")
    val residueRangeList = cutRange(residueRangeLine, 8)

    val bondsWithHydrogenLineIndex = bufferArray.indexWhere(_.startsWith("%FLAG BONDS_INC_HYDROGEN")) + 2
    val bondsWithHydrogenLineEndIndex = bufferArray.indexWhere(_.startsWith("%FLAG BONDS_WITHOUT_HYDROGEN"))
    val bondWithHydrogenLine = bufferArray.slice(bondsWithHydrogenLineIndex, bondsWithHydrogenLineEndIndex).mkString("")
    bondWithHydrogenList = cutBondInfo(bondWithHydrogenLine, 8)

    val bondsWithoutHydrogenLineIndex = bondsWithHydrogenLineEndIndex + 2
    val bondsWithoutHydrogenLineEndIndex = bufferArray.indexWhere(_.startsWith("%FLAG ANGLES_INC_HYDROGEN"))
    val bondWithoutHydrogenLine = bufferArray.slice(bondsWithoutHydrogenLineIndex, bondsWithoutHydrogenLineEndIndex).mkString("")
    bondWithoutHydrogenList = cutBondInfo(bondWithoutHydrogenLine, 8)

    val residues: Array[Residue] = mapAtomtoResidue(atomNameList, residueNameList, residueRangeList)
    val endTime = System.nanoTime
    val prmtopDuration: Double = endTime - beginTime
    val prmtopDurationInSecond: Double = prmtopDuration * 1e-9
    printProcess("Reading time" + "%20.3f".format(prmtopDurationInSecond) + "[second]")
    residues
  }

  /**
   * Turns 1-based residue start pointers into 0-based inclusive atom ranges, so pointers 1, 15, 27
   * with 40 atoms give (0,13), (14,25), (26,39).
   */
  @inline final def cutRange(line:String,step:Int):Array[(Int,Int)]= {
    val stringArray:Array[String] = cut(line,step)
    var result = Array[(Int,Int)]()
    for (i <- 0 until stringArray.length - 1) {
      val begin = i
      val end = i + 1
      val rangeBegin = stringArray(begin).toInt - 1
      val rangeEnd = stringArray(end).toInt - 2
      result :+= (rangeBegin,rangeEnd)
    }
    // The last residue has no next pointer, so it runs from the previous range's end plus one
    // through atomNumber-1.
    result :+= (result.last._2 + 1,atomNumber-1)
    result
  }

  /**
   * Bond data comes in triples of atom, atom and bond type. Only the first two are kept, each
   * divided by 3, so 30, 33, 1 becomes (10,11). An incomplete trailing triple is skipped by the
   * loop bound.
   */
  @inline  final def cutBondInfo(line:String,step:Int):Array[(Int,Int)]= {
    val stringArray = cut(line,step)
    var result = Array[(Int,Int)]()
    for (i <- 0 until stringArray.length - 2 by 3) {
      val begin = i
      val end = i + 1
      val from = stringArray(begin).toInt / 3
      val to = stringArray(end).toInt / 3
      result :+= (from,to)
    }
    result
  }

  /**
   * Residue i takes the name at i and the range at i. Where names repeat within a range, the map
   * keeps the later index.
   */
  @inline def mapAtomtoResidue(atomNameList:Array[String],residueNameList:Array[String],residueRangeList:Array[(Int,Int)]):Array[Residue] = {
    var residueList = Array[Residue]()
    for (i <- residueNameList.indices){
      val resName = Option(residueNameList(i))
      val atomRange = residueRangeList(i)
      var atomMap:Map[String,Int] = Map[String,Int]()
      for (x <- atomRange._1.to(atomRange._2)) {
        atomMap += ((atomNameList(x),x))
      }
      residueList :+= new Residue(resName,atomMap)
    }
    residueList
  }

  def getAtomNumber():Int = atomNumber

  def getBondWithHydrogenList():Array[(Int,Int)] = bondWithHydrogenList

  def getBondWithoutHydrogenList():Array[(Int,Int)] = bondWithoutHydrogenList
}
