package raltanix.tinker.converter.pdbml.xml

import scala.sys.process._
import scala.xml.Node

import java.io.File
import java.io.RandomAccessFile

/**
 * Generate sequence info file for tinker process.
 *
 * @param _element a XML Node consists of whole PDB data which is represented with PDBML.
 * @param _fileName the name of resulted sequence info file.
 */
class SequenceGenerator(_element: Node, _fileName: String) extends Runnable {
  val element = _element
  val outputFile = new File(_fileName + ".seq")

  if (!outputFile.exists) {
    outputFile.createNewFile
  }

  /**
   * Write the sequence to file according to tinker format.
   */
  override def run() = {
    val rafOut = new RandomAccessFile(outputFile, "rw")
    val scopeElements = element.child.filter(p => p.label == "pdbx_poly_seq_scheme")
    // distinct keeps chains in order of first appearance.
    val allChain = scopeElements.map(elem => { extractChainFrom(elem) }).toArray.distinct
    (Seq("echo", "") #> outputFile).!
    for (cChain <- allChain) {
      val cChainElements = scopeElements.filter(p => p.child.find { _.label == "pdb_strand_id" }.get.text == cChain)
      val numberOfRes = cChainElements.size
      var cNum: Int = 1
      val separateNum = 15
      // Each line holds the chain in 4 columns, the first residue number in 6, then up to 15 names
      // of 4 columns each.
      var buffer = "%4s".format(cChain) + "%6s".format("1") + " "
      for (elem <- cChainElements) {
        val currentResName = elem.attribute("mon_id").head.toString
        // The line breaks after every 15th residue and after the last; the next line starts at
        // cNum + 1, e.g. 16, 31.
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
      rafOut.write(buffer.getBytes)
    }
    rafOut.close
  }

  /**
   * Extract chain information
   *
   * @param elem XML Node consists of information of one atom.
   * @return name of chain as String.
   */
  def extractChainFrom(elem: Node): String = {
    val strandPart = elem.child.find(p => p.label == "pdb_strand_id")
    if (strandPart == None)
      return ""
    else
      return strandPart.get.text.toString
  }
}
