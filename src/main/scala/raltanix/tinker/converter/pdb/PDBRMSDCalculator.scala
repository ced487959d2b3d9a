package raltanix.tinker.converter.pdb

import java.io.{BufferedInputStream, BufferedReader, FileInputStream, InputStreamReader}

import raltanix.tinker.visual.reader.PDBReader_forRMSD
import raltanix.tinker.visual.storage.AtomInfo

import scala.math.sqrt

/**
 * PDBRMSDCalculator calculates RMSD.<br>
 * <p>
 *   RMSD = sqrt(Σd^2/N)
 * </p>
 */
object PDBRMSDCalculator{
  var isVerbose:Boolean = false

  /**
   * This shared state is overwritten by each readInputFile call and is read by the filtration
   * methods.
   */
  var reference:Array[AtomInfo] = Array[AtomInfo]()
  var mobile:Array[AtomInfo] = Array[AtomInfo]()
  var referenceResidues:Array[(String,String)] = Array[(String,String)]()
  var referenceAtoms:Array[String] = Array[String]()
  var mobileResidues:Array[(String,String)] = Array[(String,String)]()
  var mobileAtoms:Array[String] = Array[String]()

  def main(args:Array[String]): Unit ={
    if (args.length == 0){
      println("[Error]Illegal number of arguments!!")
      println("[Format] scala PDBRMSDCalculator (input file) ")
      println("[e.g.] scala PDBRMSDCalculator rmsd_mainChain.inp  ")
      return
    }
    println("===[Reading input file]=============")
    val inputFile:String = args(0)
    if(!readInputFile(inputFile)) return
    val rmsd:Double =  calculateRMSDFor(this.reference,this.mobile)
    println("====================================")
    println( "RMSD:" +"%15.3f".format(rmsd))
    println("====================================")
  }

  /**
   * a filter method for atoms.<br>
   * this method is called in filtration process.
   * @param atom target AtomInfo
   * @return whether this atom is in atomSelection or not
   */
  def atomFiltration(atom:AtomInfo,structureType:Int):Boolean={
    // Any structureType other than 0 (reference) or 1 (mobile) throws a MatchError.
    val referenceAtoms:Array[String] = structureType match {
      case 0 => this.referenceAtoms
      case 1 => this.mobileAtoms
    }
    // An empty selection, or one whose first entry is "*", keeps every atom. Otherwise the atom
    // name, with spaces removed, must equal an entry exactly.
    if(referenceAtoms.size == 0 || referenceAtoms(0) == "*"){
      return true
    }
    val atomName = atom.getAtomName().replace(" ","")
    val foundPattern = referenceAtoms.find(p => p == atomName)
    return foundPattern.isDefined
  }


  /**
   * a filter method for atoms.<br>
   * this method is called in filtration process.
   * @param atom target AtomInfo
   * @return whether this atom is in residueSelection or not
   */
  def residueFiltration(atom:AtomInfo,structureType:Int):Boolean={
    val referenceResidues:Array[(String,String)] = structureType match {
      case 0 => this.referenceResidues
      case 1 => this.mobileResidues
    }
    // An empty residue selection rejects every atom. This is unlike the atom selection, where an
    // empty list keeps all atoms.
    if(referenceResidues.length == 0) return false
    val residue = atom.getSequenceID().toString
    val chain = atom.getChainID()
    // Every entry with this residue number is checked against the chain. An empty chain
    // in an entry matches any chain.
    val foundPattern = referenceResidues.find(p =>p._2 == residue && (p._1 == chain || p._1 == ""))
    if(foundPattern.isDefined){
      if (foundPattern.get._1 == chain){
        return true
      }else if(foundPattern.get._1 == ""){
        return true
      }
    }
    return false
  }

  /**
   * This method input parameters from inputFile.
   * @param inputFile input file for RMSD calculation
   * @return A boolean value whether reading was finished successfully or not
   */
  def readInputFile(inputFile:String):Boolean={
    var fis:FileInputStream = new FileInputStream(inputFile)
    val bis:BufferedInputStream = new BufferedInputStream(fis)
    val isr:InputStreamReader = new InputStreamReader(bis)

    val br:BufferedReader = new BufferedReader(isr)
    var s:String = null
    try{

    // Each of the first four lines holds its value in the second token. Leading spaces produce
    // empty tokens, which the filter drops. A missing line or token throws instead of returning
    // false.
    s = br.readLine()
    val firstLine = s.split("[ ]{1,20}").filter(p => p != "")
    val pdbFile1 = firstLine(1)

    s = br.readLine()
    val secondLine = s.split("[ ]{1,20}").filter(p => p != "")
    val pdbFile2 = secondLine(1)

    s = br.readLine()
    val thirdLine = s.split("[ ]{1,20}").filter(p => p != "")
    // A "reference:mobile" value gives each structure its own selection. Without a colon, both
    // structures use the same one.
    if(thirdLine(1).indexOf(":") > -1){
      val atomSelections = thirdLine(1).split(":")
      val referenceAtomSelection = atomSelections(0)
      val mobileAtomSelection = atomSelections(1)
      interpretAtomSelection(referenceAtomSelection,0)
      interpretAtomSelection(mobileAtomSelection,1)
    }else{
      val atomSelection = thirdLine(1)
      interpretAtomSelection(atomSelection,0)
      interpretAtomSelection(atomSelection,1)
    }

    s = br.readLine()
    val fourthLine = s.split("[ ]{1,20}").filter(p => p != "")
    if(fourthLine(1).indexOf(":") > -1){
      val residueSelections = fourthLine(1).split(":")
      val referenceResidueSelection = residueSelections(0)
      val mobileResidueSelection = residueSelections(1)
      interpretResidueSelection(referenceResidueSelection,0)
      interpretResidueSelection(mobileResidueSelection,1)
    }else{
      val residueSelection = fourthLine(1)
      interpretResidueSelection(residueSelection,0)
      interpretResidueSelection(residueSelection,1)
    }

    val pdbReader:PDBReader_forRMSD = new PDBReader_forRMSD()

    val atomList1:Array[AtomInfo] = pdbReader.startReading(pdbFile1)
    val atomList2:Array[AtomInfo] = pdbReader.startReading(pdbFile2)
    println("Refenrece structure contains " + atomList1.length + " Atoms")
    println("Mobile structure contains " + atomList2.length + " Atoms")
    if(atomList1.length == 0 || atomList2.length == 0){
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      return false;
    }
    // Filtering keeps file order, which is what the index pairing in calculateRMSDFor relies on.
    this.reference = atomList1.filter(atom => residueFiltration(atom,0)).filter(atom => atomFiltration(atom,0)).map(atom => atom)
    this.mobile = atomList2.filter(atom => residueFiltration(atom,1)).filter(atom => atomFiltration(atom,1)).map(atom => atom)
    println("--------------------------")
    println("Refenrece structure is filtered to " + reference.length + " Atoms")
    println("Mobile structure is filtered to " + mobile.length + " Atoms")
    return true
    }finally{
      br.close
    }
  }

  /**
   * This method interprets atomSelection.
   * @param atomSelection input text for atom selection
   */
  def interpretAtomSelection(atomSelection:String,structureType:Int):Unit={
    structureType match {
      case 0 =>{
        // Only tokens that are exactly one space are dropped, so surrounding spaces stay in the
        // other entries and prevent them from matching.
        this.referenceAtoms = atomSelection.split(",").filter(p => p != " ")
        println("---[Atom selection for reference]-------")
        println(this.referenceAtoms.mkString(", "))
        println("--------------------------")
      }
      case 1 => {
        this.mobileAtoms =  atomSelection.split(",").filter(p => p != " ")
        println("---[Atom selection for mobile]-------")
        println(this.mobileAtoms.mkString(", "))
        println("--------------------------")
      }
    }
  }

  /**
   * This method interprets residueSelection.
   * @param residueSelection input text for residue selection
   */
  def interpretResidueSelection(residueSelection:String,structureType:Int):Unit={
    structureType match {
      case 0 => {
        this.referenceResidues = residueSelection.split(",").filter(p => p != " ").flatMap(s => handleResidueRangeSelection(s))
        println("---[Residue selection for reference]-------")
        println(this.referenceResidues.map(x => x._1 + "." + x._2).mkString(", "))
        println("--------------------------")
      }

      case 1 =>{
        this.mobileResidues = residueSelection.split(",").filter(p => p != " ").flatMap(s => handleResidueRangeSelection(s))
        println("---[Residue selection for mobile]-------")
        println(this.mobileResidues.map(x => x._1 + "." + x._2).mkString(", "))
        println("--------------------------")
      }
    }
  }

  /**
   * This method handles selection of range of residue a.k.a residue-residue.
   * @param residueSelection input text for residue selection
   * @return expanded residues
   */
  def handleResidueRangeSelection(residueSelection:String):Array[(String,String)]={
    // Scala regex extractors match the whole token. "A.10-12" gives (A,10),(A,11),(A,12), and
    // "5-7" gives ("",5),("",6),("",7). If from is greater than to, the range is empty and nothing
    // is selected. Any other token, such as "42" or a lowercase chain, is kept as-is with an empty
    // chain.
    val pattern = """([0-9]+)-([0-9]+)""".r
    val pattern2 = """([A-Z])[.]([0-9]+)-([0-9]+)""".r
    val pattern3 = """([A-Z])[.]([0-9]+)""".r
    return residueSelection match {
      case pattern3(chain,residue) =>
        Array((chain,residue))
      case pattern2(chain,from,to) =>
        (from.toInt to to.toInt).map(x => (chain,x.toString)).toArray
      case pattern(from,to) =>
        (from.toInt to to.toInt).map(x => ("",x.toString)).toArray
      case _ => Array(("",residueSelection))
    }

  }

  /**
   * This method returns calculated distance between two atoms.
   * distance = sqrt(dx^2 + dy^2 + dz^2)
   * @param atom1 atomInfo1
   * @param atom2 atomInfo2
   * @return distance
   */
  def getDistanceBetween(atom1:AtomInfo, atom2:AtomInfo):Double={
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate

    val distance = sqrt(xDist*xDist + yDist*yDist + zDist*zDist)
    distance
  }

  /**
   * This method returns square of calculated distance between two atoms.
   * square_distance = dx^2 + dy^2 + dz^2
   * @param atom1 atomInfo1
   * @param atom2 atomInfo2
   * @return square of distance
   */
  def getSquareDistanceBetween(atom1:AtomInfo, atom2:AtomInfo):Double={
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate

    val squareDistance = xDist*xDist + yDist*yDist + zDist*zDist
    squareDistance
  }



  /**
   * This method calculates and returns RMSD value for input AtomInfo Arrays<br>
   * @param reference Atom array 1
   * @param mobile Atom array 2
   * @return RMSD value between array1 and array2
   */
  def calculateRMSDFor(reference:Array[AtomInfo],mobile:Array[AtomInfo]):Double={
    // Atoms are paired by index, so both filtered arrays must list matching atoms in the same
    // order. Mobile needs at least as many atoms as reference, or indexing fails; extra mobile
    // atoms are ignored. For example, squared distances 1.0 and 3.0 give sqrt(4.0/2) ≈ 1.414. An
    // empty reference gives 0/0, which is NaN.
    val indexList = Array.range(0,reference.size)
    val distanceList = indexList.map(i => getSquareDistanceBetween(reference(i), mobile(i)))
    val rmsd = sqrt(distanceList.sum/distanceList.size)

    rmsd
  }

}
