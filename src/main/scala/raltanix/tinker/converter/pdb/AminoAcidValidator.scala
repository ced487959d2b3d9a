/*
 * Checks fixed-column atom records, read at the PDB format's columns, for missing or misplaced
 * atoms in each amino-acid residue. validateResidue walks the records in order and cuts them into
 * runs that share a residue sequence number. It looks each run's residue name up in residueList
 * and hands the run to checkAtomPresenceOf, which compares atom names by position. Gaps, unknown
 * residues and wrong atoms are printed as they are found, and the overall result is false if any
 * check failed.
 */
package raltanix.tinker.converter.pdb

import scala.collection.immutable.SortedMap

/**
  * check if provided atom list contains all atoms of peptide residues
  */
class AminoAcidValidator(_atomList: Array[String], residueSequence: Array[String]) {

  val atomList: Array[String] = _atomList

  /**
   * Backbone names, expected as the first four records of every residue, in this order.
   */
  val essentialAtomList = Array[String]("N", "CA", "C", "O")
  val valineList        = Array[String]("CB", "CG1", "CG2")
  val phenilAlanineList = Array[String]("CB", "CG", "CD1", "CD2", "CE1", "CE2", "CZ")
  val glycineList       = Array[String]()
  val arginineList      = Array[String]("CB", "CG", "CD", "NE", "CZ", "NH1", "NH2")
  val cysteineList      = Array[String]("CB", "SG")
  val leusineList       = Array[String]("CB", "CG", "CD1", "CD2")
  val isoleusineList    = Array[String]("CB", "CG1", "CG2", "CD1")
  val alanineList       = Array[String]("CB")
  val methionineList    = Array[String]("CB", "CG", "SD", "CE")
  val lysineList        = Array[String]("CB", "CG", "CD", "CE", "NZ")
  val histidineList     = Array[String]("CB", "CG", "ND1", "CD2", "CE1", "NE2")
  val asparticAcidList  = Array[String]("CB", "CG", "OD1", "OD2")
  val asparagineList    = Array[String]("CB", "CG", "OD1", "ND2")
  val tyrosineList      = Array[String]("CB", "CG", "CD1", "CD2", "CE1", "CE2", "CZ", "OH")
  val serineList        = Array[String]("CB", "OG")
  val tryptophanList    = Array[String]("CB", "CG", "CD1", "CD2", "NE1", "CE2", "CE3", "CZ2", "CZ3", "CH2")
  val glutamicAcidList  = Array[String]("CB", "CG", "CD", "OE1", "OE2")
  val glutamineList     = Array[String]("CB", "CG", "CD", "OE1", "NE2")
  val threonineList     = Array[String]("CB", "OG1", "CG2")
  val prolineList       = Array[String]("CB", "CG", "CD")

  /**
   * Maps a residue name from columns 18-20 to its side-chain atom names, in the order the records
   * must appear; glycine expects none.
   */
  val residueList = SortedMap(
    "GLY" -> glycineList,
    "ALA" -> alanineList,
    "PHE" -> phenilAlanineList,
    "LEU" -> leusineList,
    "ILE" -> isoleusineList,
    "VAL" -> valineList,
    "SER" -> serineList,
    "MET" -> methionineList,
    "CYS" -> cysteineList,
    "GLU" -> glutamicAcidList,
    "GLN" -> glutamineList,
    "ASN" -> asparagineList,
    "ASP" -> asparticAcidList,
    "PRO" -> prolineList,
    "THR" -> threonineList,
    "TYR" -> tyrosineList,
    "TRP" -> tryptophanList,
    "LYS" -> lysineList,
    "ARG" -> arginineList,
    "HIS" -> histidineList
  )

  /**
   * Scanning goes on after a failure, so every problem is printed in one pass; atomList must be
   * non-empty because head and last are read here.
   */
  def validateResidue(): Boolean = {
    var result       = true
    var cSeqID       = 0
    var cResName     = ""
    var headAtomIndex = 0
    var cResList     = Array[String]()
    val maxIndex     = atomList.size - 1
    var isTerminal   = false
    // Columns 23-26 hold the residue sequence number; a head ID of 3 prints "Missing residues :
    // res1--2".
    val headSequenceID = atomList.head.substring(22, 26).replace(" ", "").toInt
    val tailSequenceID = atomList.last.substring(22, 26).replace(" ", "").toInt
    println("SeqID range: " + headSequenceID + "--" + tailSequenceID)
    if (headSequenceID > 1) {
      println("Missing residues : res" + 1 + "--" + (headSequenceID - 1))
    }

    // check all atoms
    for (cIndex <- 0 until atomList.size) {
      // This reads columns 23-26, the same field as the head/tail parse.
      val seqID = atomList(cIndex).substring(22, 26).replace(" ", "").toInt
      // A residue run ends when the sequence number changes, or at the final record so that the
      // last run is checked too.
      if (cSeqID != seqID || maxIndex == cIndex) {
        val seqDiff = seqID - cSeqID
        // cSeqID is 0 only before the first run starts, so no gap is reported against it.
        if (seqDiff > 1 && cSeqID != 0) {
          println("Missing residues : res" + (cSeqID + 1) + "--" + (seqID - 1))
        }
        // check when it's not the first atom
        if (cIndex > 0) {
          residueList.get(cResName) match {
            case None     =>
              // Unknown names fail the result but do not stop the scan.
              if (result) result = false
              println("Unknown Residue " + cResName + " at :")
              println("[ " + atomList(cIndex) + " ]")
            case _ =>
              cResList = residueList.get(cResName).get
              // Only at the final record is the current record part of the run being closed, so
              // the slice includes it.
              val partialAtomList = if (maxIndex == cIndex) atomList.slice(headAtomIndex, cIndex + 1)
              else atomList.slice(headAtomIndex, cIndex)
              val cResult = checkAtomPresenceOf(partialAtomList, cResList, cResName, cSeqID, isTerminal)
              result = result && cResult
          }
        }

        // The record at cIndex opens the next run, so its name and index are remembered here.
        cResName = atomList(cIndex).substring(17, 20).replace(" ", "")
        headAtomIndex = cIndex
        isTerminal = if (cSeqID <= seqID && cSeqID != 0) {
          //normal case
          false
        } else {
          //first residue or sequence id went back
          true
        }
        cSeqID = seqID
      }
    }

    // Residues past the last seen sequence number are listed from residueSequence, one-based: with
    // 10 names and a last ID of 8, entries "9-…" and "10-…" are printed.
    val remainder = residueSequence.size - cSeqID
    if (remainder > 0) {
      println("Missing residues in C terminal")
      residueSequence.view.zipWithIndex.takeRight(remainder).foreach(x => println((x._2 + 1) + "-" + x._1))
    }

    result
  }

  /**
   * Returns true only when each expected atom sits at its expected position in the run.
   */
  def checkAtomPresenceOf(atomList: Array[String], resAtomList: Array[String], resName: String, seqID: Int, isTerminal: Boolean): Boolean = {

    var indexConducter = essentialAtomList.size
    var resultArray = Array[Boolean]()
    for (cIndex <- 0 until essentialAtomList.size) {
      // Columns 13-16 hold the atom name; the backbone is compared position by position.
      val atom = atomList(cIndex).substring(12, 16).replace(" ", "")
      val isSame = essentialAtomList(cIndex) == atom
      resultArray = resultArray :+ isSame
      if (!isSame) println(essentialAtomList(cIndex) + " is missing at sequence " + seqID + "-" + resName)
    }
    val upperLimit = essentialAtomList.size + resAtomList.size

    //check if some atom is missing
    if (upperLimit > atomList.size) {
      val missingNum = upperLimit - atomList.size
      println("Missing atoms: " + resAtomList.takeRight(missingNum).mkString(",") + " in " + seqID + "-" + resName)
      return false
    }
    // Records past the expected count are not examined.
    for (cIndex <- essentialAtomList.size until upperLimit) {
      val resAtomIndex = cIndex - indexConducter
      val atom = atomList(cIndex).substring(12, 16).replace(" ", "")
      if (resAtomIndex >= resAtomList.size) {

        if (atomList.last == this.atomList.last) {
          //it's C terminal and check OXT atom
          val oxtAtom = "OXT"
          val isSame = oxtAtom == atom
          resultArray = resultArray :+ isSame
          if (!isSame) println(resAtomList(resAtomIndex) + " is missing at sequence :" + seqID + "-" + resName)
        } else {
          //invalid atom
          println("Invalid Atom " + atom + " at:")
          println("[ " + atomList(cIndex) + " ]")
          resultArray = resultArray :+ false
        }

      } else if (resAtomList(resAtomIndex) == atom) {
        resultArray = resultArray :+ true
      } else {
        resultArray = resultArray :+ false
        println(resAtomList(resAtomIndex) + " is missing at sequence :" + seqID + "-" + resName)
      }
    }
    // Any false entry, backbone or side-chain, fails the residue.
    resultArray.find(m => !m) match {
      case None => true
      case _    => false
    }
  }

}
