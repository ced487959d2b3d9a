/*
 * Checks DNA atom records in PDB fixed-column form, one residue at a time. validateResidue groups
 * consecutive lines by residue sequence number and reports gaps in the numbering and unknown
 * residue names. It hands each group to checkAtomPresenceOf with flags saying whether the residue
 * opens or closes a chain. checkAtomPresenceOf compares the group's atom names, in order, against
 * the sugar backbone, an optional phosphate prefix and the base atoms for that residue, and prints
 * each mismatch. The result is true only when every group has a known name and passes.
 */
package raltanix.tinker.converter.pdb

import scala.collection.immutable.SortedMap

class DNAValidator(_atomList: Array[String], residueSequence: Array[String], hydrolysisType: String) {
  val atomList = _atomList
  /**
   * Sugar atoms expected in each residue group after any phosphate atoms, in exactly this order.
   */
  val essentialAtomList: Array[String] = Array( "O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'" )
  val phosphorusPart: Array[String] = Array( "P", "OP1", "OP2")
  /**
   * Used instead of phosphorusPart for a 5' terminal residue numbered above 1 when hydrolysisType
   * is "A".
   */
  val phosphorus5PPart: Array[String] = Array("OP3", "P", "OP1", "OP2")
  val adenineList: Array[String] = Array( "N9", "C8", "N7", "C5", "C6", "N6", "N1", "C2", "N3", "C4" )
  val thymineList: Array[String] = Array( "N1", "C2", "O2", "N3", "C4", "O4", "C5", "C7", "C6" )
  val guanineList: Array[String] = Array( "N9", "C8", "N7", "C5", "C6", "O6", "N1", "C2", "N2", "N3", "C4" )
  val cytosineList: Array[String] = Array( "N1", "C2", "O2", "N3", "C4", "N4", "C5", "C6" )
  /**
   * Maps residue names read from the records to the base atoms expected after the backbone; any
   * other name makes validation fail.
   */
  val residueList: SortedMap[String, Array[String]] = SortedMap("DA" -> adenineList, "DT" -> thymineList, "DG" -> guanineList, "DC" -> cytosineList)

  def validateResidue(): Boolean = {
    var result: Boolean = true
    var cSeqID: Int = 0
    var cResName: String = ""
    var headAtomIndex: Int = 0
    var cResList: Array[String] = Array.empty[String]
    val maxIndex = atomList.length - 1
    var is3PTerminal = false
    var is5PTerminal = true
    // Sequence numbers come from PDB columns 23 to 26. An empty atomList makes head throw, and a
    // blank or non-numeric field makes toInt throw.
    val headSequenceID = atomList.head.substring( 22, 26).replace(" ", "").toInt
    val tailSequenceID = atomList.last.substring( 22, 26).replace(" ", "").toInt
    println("SeqID range: " + headSequenceID + "--" + tailSequenceID)

    for ( cIndex <- 0 until atomList.length by 1){
      val seqIDStr = atomList( cIndex ).substring( 22, 26 ).replace( " ", "" )
      val seqID = seqIDStr.toInt
      // A group is closed either when the sequence number changes or at the final line, so the
      // last residue is checked too. A cSeqID of 0 means no group is open yet.
      if( cSeqID != seqID || maxIndex == cIndex ){
        val seqDiff = seqID - cSeqID
        // Example: after residue 4, reaching residue 7 prints res5--6.
        if( seqDiff > 1 && cSeqID != 0 ){
          println("Missing residues: res" + (cSeqID + 1) + "--" + (seqID -1))
        }
        if(cIndex > 0){
          val mayBeResList = residueList.get(cResName)
          if( !mayBeResList.isEmpty){
            cResList = mayBeResList.get
            // At the final line the slice includes that line itself; otherwise it stops before the
            // first line of the next residue.
            if(maxIndex == cIndex){
              /*The last residue*/
              val partialAtomList: Array[String] = atomList.slice( headAtomIndex , cIndex + 1)
              val cResult = checkAtomPresenceOf( partialAtomList, cResList, cResName, is5PTerminal, is3PTerminal)
              result = result && cResult
            }else{
              val partialAtomList: Array[String] = atomList.slice( headAtomIndex, cIndex )
              val cResult = checkAtomPresenceOf( partialAtomList, cResList, cResName, is5PTerminal, is3PTerminal)
              result = result && cResult
            }
          }else{
            if(result) {
              result = false
            }
            println( "Unknown Residue " + cResName + " at :")
            println( "[ " + atomList(cIndex) + " ]" )
          }
        }
        cResName = atomList(cIndex).substring( 17, 20 ).replace( " ", "") //updating residue name
        headAtomIndex = cIndex //updating head index
        // These flags describe the residue now starting and are used when it is checked at the
        // next boundary. A drop in sequence number also counts as a 5' end.
        if (cSeqID > seqID || cSeqID == 0){ is5PTerminal = true } else { is5PTerminal = false } //updating 5' terminal flag
        if(seqID == tailSequenceID){ is3PTerminal = true } else { is3PTerminal = false } //updating 3' terminal flag
        cSeqID = seqID //updating seqID
      }
    } //end for - each atom
    // Example: head 1, last group 10 and a residueSequence of 12 give criteria 9 and remainder 2.
    // Indices 10 and 11 are then printed as 11-name and 12-name, because the index and
    // headSequenceID are added as numbers before the text is joined.
    val criteria = cSeqID - headSequenceID
    val remainder = residueSequence.length - criteria - 1 //correction for 0base
    if(remainder > 0){
      println("Missing residues in 3' terminal")
      residueSequence.view.zipWithIndex.takeRight(remainder).foreach(
        nameAndSeqID => {
          println(nameAndSeqID._2 + headSequenceID + "-" + nameAndSeqID._1)
        }
      )
    }
    result
  }

  def checkAtomPresenceOf(atomList: Array[String], resAtomList: Array[String], resName: String, is5PTerminal: Boolean, is3PTerminal: Boolean): Boolean = {
    // Lines are split on runs of spaces. Field 2 is read as the atom name, 3 as the residue name
    // and 5 as the sequence number, all taken from the group's first line.
    val fields: Array[String] = atomList.head.split("[ ]{1,10}")
    val seqID = fields(5).toInt
    val resName = fields(3)
    var essentialPartList: Array[String] = essentialAtomList
    if(!is5PTerminal){
      essentialPartList = phosphorusPart ++ essentialAtomList
    }else {
      if ( hydrolysisType == "A" && seqID > 1) { essentialPartList = phosphorus5PPart ++ essentialAtomList }
      // A 5' terminal group shorter than the expected backbone is reported by name through
      // printMissingAtoms and fails at once.
      val diff = essentialPartList.length - atomList.length
      if ( diff > 0 ) {
        /*Validation: essential part*/
        val atomNameList = atomList.head.split("[ ]{1,10}")
        printMissingAtoms(essentialPartList, atomList)
        return false
      }
    }
    /*Validation: essential part or Phosphorus part*/
    var atomNumber = atomList.length
    var indexConducter = essentialPartList.length
    var resultArray: Array[Boolean] = Array.empty[Boolean]
    // Backbone atoms must sit in the listed positions; any name in the wrong slot is recorded as a
    // failure.
    for ( cIndex <- 0 until essentialPartList.length by 1 ) {
      if(atomNumber <= cIndex){
        println(essentialPartList(cIndex) + " is missing at sequence " + seqID + "-" + resName)
      }else{
        val fieldList = atomList(cIndex).split("[ ]{1,10}")
        val atom = fieldList(2)
        val isSame = essentialPartList(cIndex).equals(atom)
        resultArray :+= isSame
        if(!isSame){
          println("[1]" + atomList(cIndex))
          println(essentialPartList(cIndex) + " is missing at sequence " + fieldList(5) + "-" + fieldList(3))
        }
      }
    }
    /*Validation: Specific atoms of the residue*/
    // The walk runs to the end of the expected atoms, so missing last atoms are reported too.
    for ( cIndex <- essentialPartList.length until math.max(atomList.length, indexConducter + resAtomList.length) by 1 ){
      // Example: a non-terminal DA expects 3 + 8 + 10 = 21 lines. With 20 lines, index 20 reports
      // C4 missing; with 22 lines, index 21 is reported as an invalid extra atom.
      if(atomNumber <= cIndex){
        println(resAtomList(cIndex - indexConducter) + " is missing at sequence " + seqID + "-" + resName)
        resultArray :+= false
      }else{
        val resAtomIndex = cIndex - indexConducter
        val fieldList = atomList(cIndex).split("[ ]{1,10}")
        val atom = fieldList(2)
        if(resAtomIndex >= resAtomList.length){
          /*excessive atoms*/
          println("Invalid Atom " + atom + " at:")
          println("[ " + atomList(cIndex) + " ]")
          resultArray :+= false
        }else{
          var isSame = resAtomList(resAtomIndex).equals(atom)
          resultArray :+= isSame
          if(!isSame){
            println("[2]" + atomList(cIndex))
            println(resAtomList(resAtomIndex) + " is missing at sequence " + fieldList(5) + "-" + fieldList(3))
          }
        }
      }
    }
    // Passes only if no comparison recorded false; with nothing recorded it returns true.
    if(resultArray.find(!_).equals(None)) true else false
  }

  /**
   * An order-free check that prints each expected name not found as field 2 of any line, using the
   * first line's residue fields in the message.
   */
  def printMissingAtoms(essentialPartList: Array[String], atomList: Array[String]) = {
    val atomNameList = atomList.map(atomLine => atomLine.split("[ ]{1,10}")(2))
    val fieldList = atomList.head.split("[ ]{1,10}")
    for(atomName <- essentialPartList){
      if(atomNameList.indexOf(atomName) == -1){
        println(atomName + " is missing at sequence " + fieldList(5) + "-" + fieldList(3))
      }
    }
  }
}
