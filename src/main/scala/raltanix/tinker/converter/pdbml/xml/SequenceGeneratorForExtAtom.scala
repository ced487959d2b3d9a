package raltanix.tinker.converter.pdbml.xml

import scala.collection.immutable.SortedMap
import scala.sys.process._

import raltanix.tinker.converter.pdbml.storage.AtomInfo

import java.io.File
import java.io.RandomAccessFile

/**
 * Generate sequence info file for tinker process for extended atom.
 *
 *  @param _atomList Sorted Map of atoms. Key is atom ID.
 *  @param _fileName the name of resulted sequence info file.
 */
class SequenceGeneratorForExtAtom(_atomList: SortedMap[Int, AtomInfo], _fileName: String) extends Runnable {
  val atomList = _atomList
  val outputFile = new File(_fileName + ".seq")

  if (!outputFile.exists) {
    outputFile.createNewFile
  }

  /**
   * Execute thread for generating sequence file.
   */
  override def run() = {
    val resList = extractResListFrom(atomList)
    writeToFile(resList)
  }

  /**
   * Extract residue list consisting of chain ID and residue type, one entry per distinct residue.
   * @param atomList Sorted Map of atoms. Key is atom ID.
   * @return list of residue.
   */
  def extractResListFrom(atomList: SortedMap[Int, AtomInfo]): Array[Tuple2[String, String]] = {
    // ATOM records only, as the atom_site path takes them. Sequence ID is kept so distinct yields
    // one entry per residue, not per atom; the triples follow atom-ID order.
    val sequenceInfo = atomList.filter { f => f._2.getAtomType == "ATOM" }.map { f => (f._2.getAuthChainID, f._2.getSequenceID, f._2.getResidueName) }.toArray
    // After dedup the sequence ID is dropped, so residues stay in order of their first atom.
    val resList = sequenceInfo.distinct map { p => { (p._1, p._3) } }
    resList
  }

  /**
   * Write sequence information to the file.
   * @param resList list of residue. This list consists of chain ID and residue type.
   */
  def writeToFile(resList: Array[Tuple2[String, String]]) = {
    val rafOut = new RandomAccessFile(outputFile, "rw")
    val allChain = (resList map { p => p._1 }).distinct
    (Seq("echo", "") #> outputFile).!
    for (cChain <- allChain) {
      val cChainElements = resList filter { p => p._1 == cChain }
      val numberOfRes = cChainElements.length
      var cNum: Int = 1
      val separateNum = 15
      var buffer = "%4s".format(cChain) + "%6s".format("1") + " "
      for (elem <- cChainElements) {
        val currentResName = elem._2
        // Same layout as SequenceGenerator: 15 names per line, each later line headed by its first
        // residue number.
        if (cNum % separateNum != 0 && cNum != numberOfRes) {
          buffer += "%4s".format(currentResName)
        } else {
          buffer += "%4s".format(currentResName) + "\n"
          if (cNum < numberOfRes) {
            buffer += "%4s".format(cChain) + "%6s".format((cNum + 1).toString) + " "
          }
        }
        cNum += 1
      }
      // Each chain follows the previous one, since rafOut's position advances.
      rafOut.write(buffer.getBytes)
    }
    rafOut.close
  }
}
