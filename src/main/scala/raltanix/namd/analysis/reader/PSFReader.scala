package raltanix.namd.analysis.reader

import raltanix.amber.analysis.reader.GenericReader
import java.io.{File, BufferedReader}
import raltanix.amber.analysis.types.residue.Residue;
/**
 * Reads PSF files
 *
 */
class PSFReader extends GenericReader{
  /**
   * Set only by read, so getAtomNumber returns 0 until a file has been read.
   */
  private var atomNumber = 0
  type Selection =Tuple2[Int,String]
  type Selections = Array[Selection]
  /**
   * It reads the input PSF file and parses only the data required by
   * parameter atomSelection
   *
   * @param file Input PSF file
   * @param atomSelections atom data sets used for parsing and extracting from the file
   * @return a map from residue number to Residue objects filtered according to atomSelection
   */
  def read(file:File,atomSelections:Array[Selections]):Map[Int,Residue]={
    // list of atom name/residue number to be extracted from the input file
    val atomSelection=atomSelections.flatten.distinct
    val br:BufferedReader=createReaderFor(file)
    // Unlike readLineWhileMeet, this returns the lines before the match, concatenated, and
    // discards the matching line itself.
    def readWhileMeet(expression:String):String={
      var line=br.readLine()
      val buffer=new StringBuffer;
      while (line != null && line.indexOf(expression)<0) {
        buffer.append(line)
        line = br.readLine()
      }
      buffer.toString

    }
    // Returns the first line containing expression, or null if the file ends first.
    def readLineWhileMeet(expression:String):String={
      var line=br.readLine()
      val buffer=new StringBuffer;
      while (line != null && line.indexOf(expression)<0) {
        line = br.readLine()
      }
      line

    }
    /**
     * It parses the opened file and extracts the atom data set defined by
     * atomSelection variable
     * @return array of triples residue number, atom name, serial number of
     * selected atoms
     */
    def parseSelectionsInTuple(dummy:String):Array[Tuple3[Int,String, Int]]={
      var list=Array.empty[Tuple3[Int,String, Int]]
      var line=br.readLine()
      val buffer = new StringBuffer();
      while (line != null && !line.equals("")) {
        val tuple=parseXPLORLine(line)
        list ++= appendSelectionInTuple(tuple,atomSelection)
        line = br.readLine()
      }
      list

    }
    /**
     * It parses the opened file and extracts the atom data set defined by
     * atomSelection variable
     * @return array of serial numbers of selected atoms
     */
    def parseSelections(dummy:String):Array[Int]={
      var list=Array.empty[Int]
      var line=br.readLine()
      val buffer = new StringBuffer();
      while (line != null && !line.equals("")) {
        val tuple=parseXPLORLine(line)
        list ++= appendSelection(tuple,atomSelection)
        line = br.readLine()
      }
      list

    }
    val dummy:String=null
    val selections=try {
    val pointerLine=readLineWhileMeet("!NATOM")
    // The first whitespace-separated token of the !NATOM line is the atom count, e.g. "    1234
    // !NATOM" gives 1234.
    atomNumber=pointerLine.split("[ ]{1,20}").filter(x=> x != "").head.toInt
    println("Atom number:"+atomNumber)
    // The !NATOM header is already consumed, so this reads atom lines up to the first empty line
    // or the end of the file.
    parseSelectionsInTuple("")
    } finally br.close()

    val residues=mapAtomtoResidueInMap(selections)
    residues.foreach(println)
    residues

  }
  def parseXPLORLine(line:String):Tuple3[Int,Int,String]={
    if (line.length<22) (0,0,"")
    else {
      // Fixed columns: the serial is in 0-7, the residue number in 14-17 and the atom name in
      // 24-28, with spaces removed, e.g. "      12" gives 12.
      val atomName=line.substring(24,29).replace(" ","")
      val residueNumber=line.substring(14,18).replace(" ","").toInt
      val serialID=line.substring(0,8).replace(" ","").toInt
      (serialID,residueNumber,atomName)
    }

  }
  /**
   * It checks the consistence of a line data against atom selection i
   * data set.
   * @param tuple line data splitted into a Tuple3
   * @param atomSelections atom selection data set
   * @return array with the serial number if tuple belongs to atomSelections, empty array otherwise
   */
  def appendSelection(tuple:Tuple3[Int,Int,String],atomSelections:Selections):Array[Int]={
    // A selection matches on residue number and atom name only; the serial is not compared.
    val foundData=atomSelections.find(x=> x._1 == tuple._2 && x._2 == tuple._3)
    if (!foundData.equals(None))  Array(tuple._1)
    else Array.empty[Int]
  }
  /**
   * It checks the consistence of a line data against atom selection i
   * data set.
   * @param tuple line data splitted into a Tuple3
   * @param atomSelections atom selection data set
   * @return array with the triple residue number, atom name, serial number if tuple
   * belongs to atomSelections, empty array otherwise
   */
  def appendSelectionInTuple(tuple:Tuple3[Int,Int,String],atomSelections:Selections):Array[Tuple3[Int,String, Int]]={
    val foundData=atomSelections.find(x=> x._1 == tuple._2 && x._2 == tuple._3)
    // Reorders the fields to (residue number, atom name, serial).
    if (!foundData.equals(None)) Array((tuple._2,tuple._3,tuple._1))
    else Array.empty[Tuple3[Int,String, Int]]
  }
  /**
   * It s a typical groupBy transformation, it maps a list of atoms into a list
   * of Residue objects
   *
   * @param atomList array of atoms to be mapped to residues
   * @return filtered array of residues according to atomSelection
   */
  def mapAtomtoResidue(atomList: Array[Tuple3[Int,String, Int]]):Array[Residue]= {
    var residueList: Array[Residue] = Array.empty[Residue]
    val residueNumberList = atomList.map(x => x._1).distinct
    val totalResidueNumber=residueNumberList.length
    println("Total number of selected residues: "+totalResidueNumber)
    for (i<-0 until totalResidueNumber){
      val resName=Option("")
      // Atoms of one residue with the same name collapse here, and the later one wins.
      val atomMap=atomList.withFilter(_._1 == residueNumberList(i)).map{case (key,value,mass)=>value->mass}.toMap
      residueList:+=new Residue(resName,atomMap)

    }
    residueList
  }
  /**
   * It s a typical groupBy transformation, it maps a list of atoms into a list
   * of Residue objects
   *
   * @param atomList array of atoms to be mapped to residues
   * @return filtered map of residues according to atomSelection. Residues in map have original residue number from top file as key
   */
  def mapAtomtoResidueInMap(atomList: Array[Tuple3[Int,String, Int]]):Map[Int,Residue]= {
    var residueList: Map[Int,Residue] =  Map.empty[Int,Residue]
    val residueNumberList = atomList.map(x => x._1).distinct
    val totalResidueNumber=residueNumberList.length
    println("Total numbe of selected residues: "+totalResidueNumber)
    for (i<-0 until totalResidueNumber){
      val resName=Option("")
      // filterRedundantKey keeps only the lowest serial per residue number and atom name, so for
      // (5,"CA",40) and (5,"CA",12) the map gets CA -> 12, whereas toMap alone would keep the
      // later entry.
      val atomMap=atomList.withFilter(_._1 == residueNumberList(i)).withFilter(filterRedundantKey(_,atomList)).map{case (key,value,mass)=>value->mass}.toMap
      residueList+= residueNumberList(i) -> new Residue(resName,atomMap)

    }
    residueList
  }
  // keeps an atom only if it has the lowest serial number among the atoms
  // sharing its residue number and atom name
  def filterRedundantKey(elem:Tuple3[Int,String, Int],atomList: Array[Tuple3[Int,String, Int]]):Boolean={
    val filteredList=atomList.filter(x => x._1 == elem._1  && x._2 == elem._2)
    val sortedList=filteredList.sortBy(_._3)
    sortedList.length match {
      // Cannot occur when elem is taken from atomList, because elem always matches its own filter.
      case 0 => false
      case _ => sortedList.head match {
        // The backticks compare the head to elem by tuple equality, so an exact duplicate of the
        // lowest entry also passes.
        case `elem` => true
        case _ => false
      }
    }
  }
  def getAtomNumber():Int=atomNumber

}
