package raltanix.tinker.converter.pdb

import java.io.BufferedReader
import java.io.File
import java.io.FileReader

/**
 * Validator for given PDB file format<br><br>
 *
 * Check a PDB file to see if it has any missing atoms/residues.<br>
 */
object PDBValidator {

  private var pdbFile: File = _
  private var hydrolysisType: String = ""

  /**
   * start the validator with command line << scala PDBValidator file_name(.pdb) [hydrolysis_type] >>
   *
   * @param args file_name and optional hydrolysis type
   */
  def main( args: Array[String] ) {
    args.length match {
      case 1 => // pass
      case 2 => checkHydrolysisType( args( 1 ) )
      case _ => {
      println( "===[Error]===" )
        println( "Invalid arguemnt!!" )
        println( "(e.g.) scala PDBValidataor pdb1rvb.pdb ")
        return
      }
    }

    this.pdbFile = new File( args( 0 ) )
    if ( this.pdbFile.exists() ) {
      readPDB()
    } else {
      println("===[Error]===")
      println("File does not exist!!")
    }
  }

  /**
   * Read/Parse PDB file
   */
  def readPDB() {
    val fileReader = new FileReader( this.pdbFile )
    val bReader = new BufferedReader( fileReader )

    // Starting at "" rather than null lets the loop run once and read the first line at its end;
    // the empty string fails the length test, so nothing is recorded for it.
    var line: String = ""
    var atomList = Array[String]()
    var seqresList = Array[String]()

    // Read - parse PDB
    while ( line != null ) {
      // The length test keeps substring(0, 4) from throwing on blank or short lines.
      if ( line.length() > 5 ) {
        line.substring( 0, 4 ) match {
          case "ATOM" => atomList = atomList :+ line
          // The first four characters are enough to pick out SEQRES records.
          case "SEQR" => seqresList = seqresList :+ line
          case _      => // nothing
        }
      }
      line = bReader.readLine()
    }
    bReader.close()

    // Check all the existing chains.
    val chains = atomList.map( p => p.substring( 21, 22 ) ).distinct

    val residueSequences = getResidueSequenceFrom( seqresList, chains )

    var result: Boolean = true
    for ( cChain <- chains ) {
      // getResidueSequenceFrom adds a key for every chain, so this lookup always succeeds; a chain
      // with no SEQRES lines gets an empty array.
      val residueSequence = residueSequences.get( cChain ).get

      // Get atom information of the current chain
      val cChainAtomList = atomList.filter( p => p.substring( 21, 22 ).equals( cChain ) )

      // The chain came from atomList, so its filtered list has at least one atom and head is
      // defined.
      val resName = cChainAtomList.head.substring( 17, 20 ).replace( " ", "" )
      // Only the first atom's residue decides the chain type, and matches needs the whole name,
      // e.g. " DA" becomes "DA" and matches while "DAX" does not.
      val isDNA = resName.matches( "(DA|DT|DC|DG)" )

      if ( isDNA ) {
        println( "---------------------------------------" )
        println( "Validating DNA at Chain " + cChain )
        println( "---------------------------------------" )
        val dnaValidator = new DNAValidator( cChainAtomList, residueSequence, this.hydrolysisType )
        val cResult = dnaValidator.validateResidue()
        // Every chain's validator still runs because cResult is computed before the &&, so one
        // failing chain makes the file invalid without stopping later chains.
        result = result && cResult
      } else {
        println( "---------------------------------------" )
        println( "Validating AminoAcid at Chain " + cChain )
        println( "---------------------------------------" )
        val aminoAcidValidator = new AminoAcidValidator( cChainAtomList, residueSequence )
        val cResult = aminoAcidValidator.validateResidue()
        result = result && cResult
      }
    }

    println( "===[Result]=====================" )
    if ( result )
      println( "This is valid PDB!!" )
    else
      println( "Coordinates of some atoms/residues are missing!!" )
  }

  /**
   * Get residue sequence from "SEQRES" record in pdb file
   *
   *  @param seqresList List of "SEQRES" record
   *  @param chains ids of the chains
   *  @return map of sequences with chain as key
   */
  def getResidueSequenceFrom( seqresList: Array[String], chains: Array[String] ): Map[String, Array[String]] = {
    var residueSequences = Map[String, Array[String]]()
    for ( chain <- chains ) {
      // A SEQRES line such as "...  DC  DG" splits after column 18 into "", "DC", "DG", and the
      // filter drops the leading empty token. Lines are joined in file order.
      val residueSequence = seqresList.view.filter( _.substring( 11, 12 ).equals( chain ) )
        .map {
          line => line.substring( 18 ).split( "[ ]{1,20}" ).filter( _ != "" )
        }
        .flatten
        .toArray
      residueSequences += ( chain -> residueSequence )
    }
    residueSequences
  }

  /**
   *  Check hydrolysis type and store it
   *
   *  @param hType hydrolysis type of DNA
   */
  def checkHydrolysisType( hType: String ) {
    this.hydrolysisType = hType match {
      case "A" | "a" => "A"
      case "B" | "b" => "B"
      // An unrecognized type is treated the same as no type given.
      case _         => ""
    }
  }
}
