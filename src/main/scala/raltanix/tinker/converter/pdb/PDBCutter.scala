package raltanix.tinker.converter.pdb

import java.io.{ File, RandomAccessFile }

import scala.io.Source._

// TODO make it more scala
object PDBCutter {

  // Variables
  private var chainsToBeGenerated: String = ""
  private var pdbFile: File = null
  var header: String = ""

  def setChainsToBeGenerated(newChain: String): Unit = {
    this.chainsToBeGenerated = newChain
  }

  def getChainsToBeGenerated(): String = {
    this.chainsToBeGenerated
  }

  def setPDBFile(newPDBFile: File): Unit = {
    this.pdbFile = newPDBFile
  }

  def getPDBFile(): File = {
    this.pdbFile
  }

  /**
   * For each chain in the chainsToBeGenerated variable a .pdb output file is created where the header line, the SEQRES lines
   * and the ATOM lines of that chain in the original PDB file are copied to the new file.
   *
    * Selecting the chains to be excerpted is done by selecting the correct chainID of every ^ATOM line.
   * The chain '0' stands for the HETATM lines, which are written to a separate _HETATM.pdb file.
   * @see readAndWriteAtomPartFor
   * @see readAndWriteHAtomPart
   *
   */
  def readAndWriteFile(): Unit = {
    val source = fromFile(this.pdbFile)
    // The first line of the PDB file becomes the header, which every output file begins with, so
    // it must be read before any chain is written.
    this.header = source.getLines().take(1).mkString
    source.close

    // Each character is one chain ID, so "AB0" writes _A.pdb, _B.pdb and _HETATM.pdb.
    for (x <- this.getChainsToBeGenerated()) {
      println("Chain being processed : " + x)

      x match {
        // '0' selects the HETATM part
        case '0' => readAndWriteHAtomPart()
        case _ => readAndWriteAtomPartFor(x.toString)
      }
    }
  }

  def readAndWriteAtomPartFor(chain: String): Unit = {
    // For example, /data/1abc.pdb with chain A gives /data/1abc_A.pdb.
    val outputFile = new File(outputPathFor("_" + chain + ".pdb"))

    val pattern = "^ATOM".r
    val pattern2 = "^SEQRES".r

    val src = fromFile(pdbFile)
    // The file is read twice so that all SEQRES lines are written before the ATOM lines, whatever
    // their order in the input.
    val seqresLineArray = (for (
      p <- src.getLines();
      if (pattern2.findFirstIn(p).isDefined && p.substring(11, 12).equals(chain))
    ) yield p).toArray
    src.close()

    val src2 = fromFile(pdbFile)
    val chainLineArray = (for (
      p <- src2.getLines();
      if (pattern.findFirstIn(p).isDefined && p.substring(21, 22).equals(chain))
    ) yield p).toArray
    src2.close()

    var rafOut = new RandomAccessFile(outputFile, "rw");
    rafOut.setLength(0);
    {
      rafOut.write((header + "\n").getBytes())
      seqresLineArray.foreach(p => rafOut.write((p + "\n").getBytes))
      chainLineArray.foreach(p => rafOut.write((p + "\n").getBytes))
      rafOut.write(("END").getBytes())
    }
    rafOut.close()
  }

  private def outputPathFor(suffix: String): String = {
    val path = this.pdbFile.getAbsolutePath()
    if (path.contains(".pdb")) path.replace(".pdb", suffix) else path + suffix
  }

  def readAndWriteHAtomPart(): Unit = {
    val outputFile = new File(outputPathFor("_HETATM.pdb"))
    val pattern = "^HETATM".r

    val src = fromFile(pdbFile)
    val chainLineArray = (for (p <- src.getLines(); if (pattern.findFirstIn(p).isDefined)) yield p).toArray
    src.close()

    var rafOut = new RandomAccessFile(outputFile, "rw");
    rafOut.setLength(0);
    {
      rafOut.write((header + '\n').getBytes())
      chainLineArray.foreach(p => rafOut.write((p + '\n').getBytes))
      rafOut.write("END".getBytes())
    }
    rafOut.close()
  }

  /**
   * Read all chains available in the pdbFile. Unavailable chains for the current pdbFile will be removed and a message will be
   * printed. If the ChainsToBeGenerated is initialized on All, all available chains in the file will be selected.
   */
  def setFilterFromCommandLineArgument(): Unit = {
    val chainToBeChecked = this.getChainsToBeGenerated().length()
    val src = fromFile(this.pdbFile)
    val pattern = "^ATOM|^HETATM".r

    // To get avaible chains list
    val availableChainList = (for (
      p <- src.getLines();
      if (pattern.findFirstIn(p).isDefined)
    ) yield p.substring(21, 22)).toArray.distinct.mkString

    src.close

    if ("All".equals(this.getChainsToBeGenerated())) {
      this.setChainsToBeGenerated(availableChainList)
    } else {
      var newChainList = ""
      for (cChain <- this.getChainsToBeGenerated()) {
        val returnValue = availableChainList.find(p => p.equals(cChain))
        if (returnValue.isEmpty) {
          // '0' is not reported as missing because it stands for the HETATM part and is added back
          // below.
          if (cChain != '0')
            println(cChain + " does not exist in " + this.pdbFile.getAbsolutePath())

        } else {
          newChainList = newChainList + cChain
        }
      }

      // keep the HETATM selection if it was requested
      if (this.getChainsToBeGenerated().indexOf("0") > -1) {
        newChainList = newChainList + '0'
      }

      this.setChainsToBeGenerated(newChainList)
    }
  }

  /**
   * Main method
   * @param args Array of String as input params. The first parameter is the PDB file to read and the second argument is a used defined string indicating what chains will be cut out
   */
  def main(args: Array[String]): Unit = {
    // With fewer than two arguments nothing is done.
    if (args.length > 1) {
      this.setPDBFile(new File(args(0)))
      this.setChainsToBeGenerated(args(1))
      if ((this.getPDBFile() != null) && this.getPDBFile().exists) {
        this.setFilterFromCommandLineArgument()
        this.readAndWriteFile()
      }
    }
  }
}
