/*
 * Builds a reduced copy of a PDB file for a chosen set of chain letters, keeping its first line,
 * the SEQRES lines of those chains and their ATOM lines, or their HETATM lines when the list holds
 * "0", then writing END. State lives in the object's vars, so main must set the PDB file and the
 * chain string first. setFilterFromCommandLineArgument then expands "All" or removes absent
 * chains, and readAndWriteFile derives the output name, reads the first line and calls
 * readAndWriteTo.
 */
package raltanix.tinker.converter.pdb

import java.io.File

import scala.io.Source
import java.io.RandomAccessFile

object PDBExtracter {

  private var chainsToBeGenerated: String = ""
  def setChainsToBeGenerated(newChain: String): Unit = chainsToBeGenerated = newChain
  def getChainsToBeGenerated(): String = chainsToBeGenerated

  private var pdbFile: File = null
  def setPDBFile(newPDBFile: File): Unit = pdbFile = newPDBFile
  def getPDBFile(): File = pdbFile
  var header = ""

  def readAndWriteFile() {
    // For "/d/1abc.pdb" and chains "AB" this gives "/d/1abc_AB.pdb"; a path without ".pdb" such as
    // "/d/1abc" also gives "/d/1abc_AB.pdb".
    val outputFile = new File(
      if (pdbFile.getAbsolutePath().contains(".pdb"))
        pdbFile.getAbsolutePath().replace(".pdb", s"_${getChainsToBeGenerated()}.pdb")
      else pdbFile.getAbsolutePath() + s"_${getChainsToBeGenerated()}.pdb")
    val src = Source.fromFile(pdbFile)
    // Only the first line is kept; an empty file yields "".
    header = src.getLines().take(1).mkString

    src.close()
    println(s"Chain being processed : ${getChainsToBeGenerated()}")

    readAndWriteTo(outputFile)

  }

  def readAndWriteTo(outputFile: File) {

    // a "0" in the chain list selects HETATM records instead of ATOM records
    val pattern = {
      if (getChainsToBeGenerated().indexOf("0") == -1) """^ATOM""".r else """^HETATM""".r
    }
    val chains = getChainsToBeGenerated()
    val pattern2 = """^SEQRES""".r

    val src = Source.fromFile(pdbFile)

    val seqresLineArray: Array[String] =
      // Column 12 of SEQRES holds the chain letter; a SEQRES line shorter than 12 characters makes
      // substring throw.
      src.getLines().withFilter(p => pattern2.findFirstIn(p) != None).
        withFilter(p => chains.indexOf(p.substring(11, 12)) > -1).
        toArray
    src.close()

    // A second pass keeps coordinate lines apart, so all SEQRES lines come before them in the
    // output whatever their original order.
    val src2 = Source.fromFile(pdbFile)

    // column 22 of ATOM/HETATM records holds the chain identifier
    val chainLineArray: Array[String] =
      src2.getLines().withFilter(p => pattern.findFirstIn(p) != None).
        withFilter(p => chains.indexOf(p.substring(21, 22)) > -1).
        toArray
    src2.close()

    val rafOut = new RandomAccessFile(outputFile, "rw")
    // Truncates an existing output so bytes from a longer earlier run don't remain.
    rafOut.setLength(0)

    rafOut.write((header + "\n").getBytes())
    seqresLineArray.foreach(p => rafOut.write((p + "\n").getBytes()))
    chainLineArray.foreach(p => rafOut.write((p + "\n").getBytes()))

    rafOut.write("END".getBytes())
    rafOut.close()

  }

  def setFilterFromCommandLineArgument() {
    if (getChainsToBeGenerated().length() == 0) {
      // ignore the parameter //
    }

    val src = Source.fromFile(pdbFile)

    val pattern = """^ATOM|^HETATM""".r
    // Distinct chain letters in first-seen order, e.g. A, A, B gives "AB".
    val availableChainList =
      src.getLines().withFilter(p => pattern.findFirstIn(p) != None).map(p => p.substring(21, 22)).
        toArray.distinct.mkString
    src.close()
    // Only the exact, case-sensitive "All" selects every chain.
    if ("All".equals(getChainsToBeGenerated())) {
      setChainsToBeGenerated(availableChainList)
    } else {
      var newChainList: String = ""

      // Requested chains not found in the file are reported and dropped; "0" (the HETATM part) is
      // kept.
      for (cChain <- getChainsToBeGenerated()) {
        // Requesting "AC0" when "AB" exists prints that C is missing and leaves "A0"; an empty
        // request leaves the list empty.
        availableChainList.find(p => p == cChain) match {
          case None if cChain != '0' => println(
            cChain + " does not exist in " + pdbFile.getAbsolutePath)
          case _ => newChainList = newChainList + cChain
        }
        setChainsToBeGenerated(newChainList)
      }

    }
  }

  def main(args: Array[String]) {

    // With fewer than two arguments or a missing file, nothing is written.
    if (args.length > 1) {

      setPDBFile(new File(args(0)))
      setChainsToBeGenerated(args(1))

      if (getPDBFile() != null && getPDBFile().exists()) {
        setFilterFromCommandLineArgument()
        readAndWriteFile()
        println("Done!!")
      }
    }
  }
}
