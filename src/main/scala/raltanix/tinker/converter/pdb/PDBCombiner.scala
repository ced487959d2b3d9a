/*
 * Merges two PDB files into one output file. main takes two or three arguments, stores the input
 * and output files in the shared mutable fields, and resolves missing input paths with modifyPath.
 * If both inputs exist, it runs combinePDB. combinePDB writes the first file's opening line, then
 * the SEQRES, ATOM and HETATM lines of both files in that order, and ends with END; the three
 * get…PartFrom readers pull each record type. combinePDB_old builds the same layout with awk and
 * sort shell commands, grouping the records by chain.
 */
package raltanix.tinker.converter.pdb

import java.io.{RandomAccessFile, File}
import scala.collection.immutable.{HashMap}
import scala.io.Source
import scala.sys.process._

object PDBCombiner {
  /**
   * These fields stay null until main assigns them, so both combine methods must run only after
   * main has set them.
   */
  var firstPDBFile : File = null
  var secondPDBFile : File = null
  var outputPDBFile : File = null

  // Check prefix for each input file(../, ~, ./). If prefix relate to the relative path. Then modifyPath append PWD path the each input file  
  def modifyPath(pdbFile : File) : File = {
    // Only a path that does not exist is rewritten. For example, "../a.pdb" with PWD=/home/u/x
    // becomes /home/u/a.pdb.
    if (pdbFile.exists() == false){
      var parentPath : String = ""

      pdbFile.getParent() match {
        case ".." => {
          val pwd = new File(System.getenv("PWD"))
          var parentD = pwd.getParentFile()
          parentPath = parentD.getAbsolutePath()
        }
        case "." => { parentPath = System.getenv("PWD") }
        case null => { parentPath = System.getenv("PWD") }
        case "~" => {
          val home = new File(System.getProperty("user.home"))
          parentPath = home.getAbsolutePath()
        }
        // For any other parent directory it returns a file named "None", which main's existence
        // check then turns down.
        case _ => { return new File("None") }
      }
      return new File(parentPath + "/" + pdbFile.getName())
    }else {
      return pdbFile
    }
  }

  def combinePDB_old() {
    // Cat 1 line from first pdb file (HEADER)
    ("head -1 " + firstPDBFile.getAbsolutePath()) #> outputPDBFile !

    val firstChain = (Seq("awk", "{if($1~/SEQRES/) print $3}" , firstPDBFile.getAbsolutePath()) #> "sort -u").!!
    val secondChain = (Seq("awk", "{if($1~/SEQRES/) print $3}" , secondPDBFile.getAbsolutePath()) #> "sort -u").!!

    var seqResMap : HashMap[String, Seq[String]] = HashMap.empty[String, Seq[String]]
    var atomMap : HashMap[String, Seq[String]] = HashMap.empty[String, Seq[String]]
    var hetatmMap : HashMap[String, Seq[String]] = HashMap.empty[String, Seq[String]]

    // Looping over a String yields single characters, so each chain ID is taken as one character.
    // The maps hold commands, not their output; the commands run later. A chain found in both
    // files keeps the second file's commands.
    for( cChain <- firstChain.replace("\n", "")) { 
      seqResMap += (cChain.toString() -> Seq("awk", "{if($1~/SEQRES/ && $3 ~/" + cChain + "/) print $0}" , firstPDBFile.getAbsolutePath()))
      atomMap += (cChain.toString() -> Seq("awk", "{if($1~/ATOM/ && ($4 ~/(" + cChain + ")/ || $5 ~/" + cChain + "/) ) print $0}" , firstPDBFile.getAbsolutePath()))
      hetatmMap += (cChain.toString() -> Seq("awk", "{if($1~/HETATM/ && ($4 ~/(" + cChain + ")/ || $5 ~/" + cChain + "/) ) print $0}" , firstPDBFile.getAbsolutePath()))
    }
    for( cChain <- secondChain.replace("\n", "")) {
      seqResMap += (cChain.toString() -> Seq("awk", "{if($1~/SEQRES/ && $3 ~/" + cChain + "/) print $0}" , secondPDBFile.getAbsolutePath()))
      atomMap += (cChain.toString() -> Seq("awk", "{if($1~/ATOM/ && ($4 ~/(" + cChain + ")/ || $5 ~/" + cChain + "/) ) print $0}" , secondPDBFile.getAbsolutePath()))
      hetatmMap += (cChain.toString() -> Seq("awk", "{if($1~/HETATM/ && ($4 ~/(" + cChain + ")/ || $5 ~/" + cChain + "/) ) print $0}" , secondPDBFile.getAbsolutePath()))
    }
    var allChains : String = firstChain.replace("\n", "") + secondChain.replace("\n", "")
    // Sorting the chain characters makes the output appear in chain order, for example A before B,
    // whatever file each chain came from.
    allChains = allChains.sortBy { ch => ch }

    for( cChain <- allChains){
      println(cChain)
      // Each chain's command output is appended with #>>, so the file keeps the header line
      // written by head.
      seqResMap.get(cChain.toString()).get #>>  outputPDBFile !
    } 
    for( cChain <- allChains) (atomMap.get(cChain.toString()).get #>>  outputPDBFile).!
    for( cChain <- allChains) (hetatmMap.get(cChain.toString()).get #>>  outputPDBFile).!
    // Append END cmd into the end of output file
    "echo -e END\n" #>> outputPDBFile !
  }

  def combinePDB() {
    val src = Source.fromFile(firstPDBFile)
    // Only the first line is kept as the header; an empty first file gives an empty header line.
    val header = src.getLines.take(1).mkString
    src.close()

    // ++ keeps all of the first file's lines ahead of the second file's lines.
    val seqresArray = getSeqResPartFrom(firstPDBFile) ++ getSeqResPartFrom(secondPDBFile)
    val atomArray = getAtomPartFrom(firstPDBFile) ++ getAtomPartFrom(secondPDBFile)
    val hetatmArray = getHetatomPartFrom(firstPDBFile) ++ getHetatomPartFrom(secondPDBFile)
    
    val rafOut = new RandomAccessFile(outputPDBFile, "rw")
    // Drop any previous content of the output file
    rafOut.setLength(0)
    rafOut.write((header+"\n").getBytes)
    // distinct removes lines that match exactly and keeps the first one in order, so an ATOM line
    // present in both inputs is written only once.
    seqresArray.distinct.foreach(p => rafOut.write((p+"\n").getBytes))
    atomArray.distinct.foreach(p => rafOut.write((p+"\n").getBytes))
    hetatmArray.distinct.foreach(p => rafOut.write((p+"\n").getBytes))
    // END is written without a trailing newline.
    rafOut.write("END".getBytes)

    rafOut.close()
  }
  
  def getSeqResPartFrom(pdbFile: File) : Array[String] = {
    // Because of the ^ anchor, only lines that begin with SEQRES match, not lines that contain it
    // further along.
    val pattern2 = """^SEQRES""".r
    val src = Source.fromFile(pdbFile)
    val seqresLineArray = src.getLines.withFilter { p => pattern2.findFirstIn(p) != None }.toArray
    src.close()
    return seqresLineArray
  }
  
  def getAtomPartFrom(pdbFile: File) : Array[String] = {
    val pattern2 = """^ATOM""".r
    val src = Source.fromFile(pdbFile)
    val atomLineArray = src.getLines.withFilter { p => pattern2.findFirstIn(p) != None }.toArray
    src.close()
    return atomLineArray
  }
  
  def getHetatomPartFrom(pdbFile: File) : Array[String] = {
    val pattern2 = """^HETATM""".r
    val src = Source.fromFile(pdbFile)
    val hetatmLineArray = src.getLines.withFilter { p => pattern2.findFirstIn(p) != None }.toArray
    src.close()
    return hetatmLineArray
  }
  
  def main(args: Array[String]) {
    args.size match{
      case 2 => {
        firstPDBFile = new File(args(0))
        secondPDBFile = new File(args(1))
        // With no output argument, the base names are joined: A.pdb and B.pdb give AB.pdb, a
        // relative path in the working directory.
        outputPDBFile = new File(firstPDBFile.getName().stripSuffix(".pdb") + secondPDBFile.getName().stripSuffix(".pdb") + ".pdb")
        println("")
      }
      case 3 => {
        firstPDBFile = new File(args(0))
        secondPDBFile = new File(args(1))
        outputPDBFile = new File(args(2))
      }
      case _ => {
        println("[Error] Illegal number of arguments.")
        println("(Syntax) PDBCombiner firstPDB secondPDB [output file]")
        println("(e.g.) PDBCombiner A.pdb B.pdb AB.pdb")
        return
      }
    }
    // If input files location differ from current location we modify its path.
    firstPDBFile = modifyPath(firstPDBFile)
    secondPDBFile = modifyPath(secondPDBFile)
    // Check existence of PDB files
    if(firstPDBFile.exists() == true &&  secondPDBFile.exists() == true){
      combinePDB()
    }else{
      println("[]")
      println("(e.g.) PDBCombiner A.pdb B.pdb")
    }
  }
}
