/*
 * Parses the text of an Amber prmtop topology file into residues, each mapping atom names to
 * zero-based atom indices. A single forward-only reader visits the POINTERS, ATOM_NAME,
 * RESIDUE_LABEL and RESIDUE_POINTER flags in that order, so a file with these sections in another
 * order is not read correctly. The atom names, residue names and residue ranges that result are
 * combined by mapAtomtoResidue. The atom count is kept in a field because cutRange needs it to
 * close the final residue.
 */
package raltanix.amber.analysis.reader

import raltanix.amber.analysis.types.residue.Residue

import java.io.File

class PrmtopReader extends GenericReader {

  /**
   * Set by read and used by cutRange, so it holds the count from the most recently read file.
   */
  private var atomNumber:Int = 0
  def read(file: File): Array[Residue] = {
    val br = createReaderFor(file)
    try {
    // Collects lines until one containing the expression (or end of file) is reached
    def readWhileMeet(expression:String): String = {
      var line = br.readLine()
      var buffer = new StringBuffer()
      while(line != null && line.indexOf(expression) < 0) {
        buffer.append(line)
        line = br.readLine()
      }
      // The matching flag line is consumed and dropped, so the next readLine begins after it.
      buffer.toString
    }
    def readWhileMeet2(expression: String, capacity: Int): String = {
      {
        println("---[Function readWhileMeet2]---")
        var lineNumber: Int = 0
        println("Buffer capacity: "+ capacity)
        var line: String = null
        // The buffer is presized to the expected text length, which is four characters per atom.
        val buffer = new StringBuffer(capacity)
        line = br.readLine
        while ( {
          line != null && line.indexOf(expression) < 0
        }) {
          buffer.append(line)
          lineNumber += 1
          line = br.readLine
        }
        val lineOption = Option(line)
        println("Line contents :" + lineOption)
        println("Buffer length: " + buffer.length)
        println("Line num: " + lineNumber)
        println("---[End Function readWhileMeet2]---")
        buffer.toString
      }
    }
    readWhileMeet("%FLAG POINTERS")
    var dummy = br.readLine()
    // Each flag line is followed by a format line, which the caller skips, and then this line of
    // data.
    val pointerLine =  br.readLine()
    // Splitting on runs of spaces leaves an empty leading token, which is filtered out, so "    22
    // 10" gives 22.
    atomNumber = pointerLine.split("""[ ]{1,20}""").filter(x=>x != "").head.toInt
    println("Atom number:"+atomNumber)
    readWhileMeet("%FLAG ATOM_NAME")
    dummy = br.readLine()
    println("Dummy: "+dummy)
    val capacity: Int =atomNumber * 4
    val atomNameLine = readWhileMeet2("%FLAG CHARGE",capacity)
    val atomNameList: Array[String] = cut2(atomNameLine,4)
    println("Atom name list number:" + atomNameList.length)
    readWhileMeet("%FLAG RESIDUE_LABEL")
    dummy = br.readLine()
    // Lines are joined without separators, so fixed-width fields that wrap across lines stay
    // aligned.
    val residueLine : String  = readWhileMeet("%FLAG RESIDUE_POINTER")
    val residueNameList:Array[String] = cut(residueLine,4)
    dummy = br.readLine()
    val residueRangeLine : String = readWhileMeet("%FLAG BOND_FORCE_CONSTANT")
    val residueRangeList: Array[(Int ,Int)] = cutRange(residueRangeLine,8)
    val residues: Array[Residue] = mapAtomtoResidue(atomNameList,residueNameList,residueRangeList)
    residues
    } finally {
      br.close()
    }
  }

  /**
   * Turns 1-based first-atom pointers into inclusive zero-based ranges: pointers 1, 6, 12 with 15
   * atoms give (0,4), (5,10) and (11,14).
   */
  def cutRange(line:String, step:Int): Array[(Int,Int)] = {
    val stringArray = cut(line, step)
    var result : Array[(Int,Int)] = Array.empty
    for (i <- 0 until stringArray.length -1 ){
      val begin = i
      val end = i + 1
      val rangeBegin = stringArray(begin).toInt -1
      val rangeEnd = stringArray(end).toInt - 2
      result = result :+ (rangeBegin , rangeEnd)
    }
    result = result :+ (result.last._2+1 , atomNumber-1)
    result
  }

  def cut2(line:String, step:Int):Array[String] = {
    // Splits into fields of step characters and strips their spaces. The last field may be
    // shorter, so "N   CA  C" gives N, CA, C.
    val beginRange = Array.range(0,line.length,step)
    val endRange  = beginRange.map(x=> x+ step)
    println("-------------------------------")
    println("Length:"+ line.length())
    println("Length/Step:"+ line.length()/step)
    println("Length%Step:"+ line.length()%step)
    println("-------------------------------")
    var result: Array[String] = Array.empty
    for (i <- 0 until beginRange.length) {
      val begin = beginRange(i)
      val end = endRange(i)
      result = result :+ line.slice(begin , end).replace(" ","")
    }
    result
  }

  def mapAtomtoResidue(atomNameList: Array[String], residueNameList: Array[String], residueRangeList: Array[(Int, Int)]): Array[Residue] = {
    var residueList: Array[Residue] = Array()
    for (i <- 0 until residueNameList.length) {
      val resName = Option(residueNameList(i))
      val atomRange = residueRangeList(i)
      var atomMap: Map[String, Int] = Map()
      // If an atom name repeats within a residue, the later index overwrites the earlier one.
      for (x <- atomRange._1 to atomRange._2) {
        atomMap += (atomNameList(x) -> x)
      }
      residueList = residueList :+ new Residue(resName, atomMap)
    }
    residueList
  }

  def getAtomNumber(): Int = atomNumber
}
