package raltanix.tinker.converter.pdb

import java.io.File
import java.io.RandomAccessFile

import sys.process._
import scala.io.Source

/**
 * Filter for removing a waters from a pdb file
 */
object PDBWaterRemover {

  private var pdbFile: File = _
  private var outputPDBFile: File = _

  var header: String = ""

  /**
   *  Set the PDB file to be converted
   *
   *  @param newPDBFile target pdb file
   */
  def setPDBFile( newPDBFile: File ) {
    this.pdbFile = newPDBFile
  }

  /**
   *  Get the PDB file to be converted
   *
   *  @return target pdb file
   */
  def getPDBFile(): File = {
    this.pdbFile
  }

  /**
   * Get a header, read atom/hetatm parts excluding waters and write them on a pdb file
   */
  def readAndWriteFile_Old() {
    // Write an output file
    this.outputPDBFile = new File( this.pdbFile.getAbsolutePath().replace( ".pdb", "_withoutWater.pdb" ) )
    // Read header and write
    this.header = Seq( "head", "-1", this.pdbFile.getAbsolutePath ).!!
    // #> truncates or creates the output, so the header has to be written before the appends that
    // follow.
    Seq( "echo", this.header.replace( "\n", "" ) ) #> this.outputPDBFile !

    // readAndWriteAtomPart
    readAndWriteSeqResPart()
    // Records come out grouped by type (SEQRES, ATOM, HETATM), not in their order in the input.
    readAndWriteAtomPart()
    readAndWriteHAtomPart()

    // Put END
    Seq( "echo", "END" ) #>> this.outputPDBFile !
  }

  /**
   * Read SEQRES part and write them on an pdb file
   */
  def readAndWriteSeqResPart() {
    ( Seq( "awk", "{if($1~/SEQRES/) print $0}", this.pdbFile.getAbsolutePath() ) #>> this.outputPDBFile ) !
  }

  /**
   * Read atom part and write them on an pdb file
   */
  def readAndWriteAtomPart() {
    ( Seq( "awk", "{if($1~/ATOM/) print $0}", this.pdbFile.getAbsolutePath() ) #>> this.outputPDBFile ) !
  }

  /**
   * Read hatom part without water and write them on an pdb file
   */
  def readAndWriteHAtomPart() {
    ( Seq( "awk", "{if($1~/HETATM/ && $4 !~/HOH/ && $4 !~/DOD/ ) print $0}", this.pdbFile.getAbsolutePath() ) #>> this.outputPDBFile ) !
  }

  /**
   * Read all lines excluding waters and write them on a pdb file
   */
  def readAndWriteFile() = {
    // Every ".pdb" in the absolute path is replaced, including any in directory names.
    this.outputPDBFile = new File( this.pdbFile.getAbsolutePath().replace( ".pdb", "_withoutWater.pdb" ) )
    // The pattern is unanchored after HETATM, so HOH, DOD, HOD or DOH anywhere on a HETATM line
    // drops it.
    val pattern = """^HETATM.*[HD]O[HD]""".r
    val src = Source.fromFile( this.pdbFile )
    val pdbArray = src.getLines()
      .withFilter {
        // keep only lines that are not water
        p => pattern findFirstIn ( p ) match {
          case Some( s ) => false
          case None      => true
        }
      } toArray

    // The whole input is read into pdbArray and closed before the output is opened.
    src.close()

    // Write the remaining lines
    val rafOut = new RandomAccessFile( this.outputPDBFile, "rw" )
    rafOut.setLength( 0 )
    for ( p <- pdbArray ) {
      // Lines are written with "\n" in the platform default charset, whatever the input used.
      rafOut.write( ( p + "\n" ).getBytes() )
    }
    rafOut.close()
  }

  /**
   * Start the converter with command line << scala PDBWaterRemover pdbFile>>
   *
   * @param args command line argument,  << PDBFile>>
   */
  def main( args: Array[String] ) {
    /* Read arguments */
    args.length match {
      case 1 => {
        // Set and check if the file exists
        setPDBFile( new File( args( 0 ) ) )
        if ( getPDBFile != null && getPDBFile.exists() ) {
          readAndWriteFile()

        }
      }
      // Wrong argument counts and missing files finish silently with no output.
      case _ => {}
    }
  }
}
