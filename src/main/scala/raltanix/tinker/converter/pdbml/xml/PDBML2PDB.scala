/*
 * Converts a PDBML XML file into a PDB text file written beside the input. main loads the XML and
 * reads the polymer sequence scheme into sequenceList when present. It then reads atoms either
 * from whitespace-separated atom_record text, which also rebuilds sequenceList from ATOM entries,
 * or from per-field atom_site elements. Finally it writes HEADER, SEQRES, ATOM/HETATM and END
 * lines. The private vars carry state from the read steps to writeToPDBFile, so that method must
 * run after the extract methods.
 */
package raltanix.tinker.converter.pdbml.xml

import java.io.{RandomAccessFile, File}
import raltanix.tinker.converter.pdbml.storage.AtomInfo

import xml.{Node, XML}

/**
 * This application transfers PDBML file to PDB file format.
 * Default usage:
 * {{{
 * args(0): PDBML input file path
 * }}}
 */
object PDBML2PDB {
  /**
   * Atoms read from the input; replaced as a whole by extractValueFrom or readLineFrom, and left
   * empty if neither atom category is found.
   */
  private var atomList : Array[AtomInfo] = Array[AtomInfo]()
  /**
   * Tuples of (sequence id, residue name, label chain id) that drive the SEQRES section.
   */
  private var sequenceList :Array[(Int, String , String)] = Array[(Int, String , String)]()
  private var proteinName:String= ""
  private var fileName = ""
  def main(args:Array[String]): Unit ={

    val startTime = System.currentTimeMillis
    if (args(0) == null) return
    // Drops the last four characters of the path, so "1abc.xml" becomes "1abc" and the output is
    // "1abc.pdb".
    fileName = args(0).substring(0,args(0).length-4 )
    val source = XML.loadFile(new File(args(0)))
    // get throws if the root element has no datablockName attribute.
    proteinName = source.attribute("datablockName").get.text
    val seqElem =source.child.find(_.label == "pdbx_poly_seq_schemeCategory")
    seqElem foreach extractSeqFrom
    // Only the first matching child is used, so a file holding both categories is read from
    // whichever appears first.
    val elem = source.child.find(p => p.label == "category_atom_record" || p.label == "atom_siteCategory")
    elem foreach (e => e.label match {
      case "category_atom_record" =>
        readLineFrom(e)
      case "atom_siteCategory" => extractValueFrom(e)
      case _ =>
    })
    writeToPDBFile()
    val endTime = System.currentTimeMillis
    println("Finished in " + (endTime - startTime) + " milli seconds.")

  }

  def extractValueFrom(elem : Node): Unit ={
    atomList = elem.child.filter(_.label == "atom_site") map createAtomInfoFromNode toArray
  }
  def createAtomInfoFromNode(elem : Node): AtomInfo ={
    val cAtom = new AtomInfo
    // The id attribute is required; head throws when it is absent.
    val atomID = elem.attribute("id").head.text.toInt
    cAtom.setAtomID(atomID)
    // Skips text nodes and empty elements, so missing values keep the AtomInfo defaults;
    // unrecognised tags are ignored.
    elem.child.filter(p => p.label != "#PCDATA" && p.text != "") foreach ((element) => element.label match {
      case "B_iso_or_equiv" => cAtom.setIsoOrEquiv(element.text.toDouble)
      case "Cartn_x" => cAtom.setXCoordinate(element.text.toDouble)
      case "Cartn_y" => cAtom.setYCoordinate(element.text.toDouble)
      case "Cartn_z" => cAtom.setZCoordinate(element.text.toDouble)
      case "type_symbol" => cAtom.setAtomSymbol(element.text)
      case "auth_atom_id" => cAtom.setAtomName(element.text)
      case "group_PDB" => cAtom.setAtomType(element.text)
      case "auth_seq_id" => cAtom.setSequenceID(element.text.toInt)
      case "label_asym_id" => cAtom.setLabelChainID(element.text)
      case "auth_asym_id" => cAtom.setAuthChainID(element.text)
      case "auth_comp_id" => cAtom.setResidueName(element.text)
      case "occupancy" => cAtom.setOccupancy(element.text.toDouble)
      case _ =>
    })
    cAtom
  }

  def extractSeqFrom(elem : Node): Unit ={
    sequenceList = elem.child.filter(_.label == "pdbx_poly_seq_scheme") map extractSeqInfo toArray
  }
  def extractSeqInfo(elem : Node):  (Int, String , String) ={
     val labelAsymID = elem.attribute("asym_id").head.text
      val seqID = elem.attribute("seq_id").head.text.toInt
    val resName = elem.attribute("mon_id").head.text
    (seqID,resName,labelAsymID)
  }
  def readLineFrom(elem : Node): Unit ={
    atomList = elem.child.filter(_.label == "atom_record") map getInfoFrom toArray;
    // One entry per distinct ATOM (sequence id, residue, label chain), in file order; main calls
    // this after extractSeqFrom, so it replaces any list read from pdbx_poly_seq_scheme.
    sequenceList = (atomList filter (_.getAtomType == "ATOM") map (p => (p.getSequenceID, p.getResidueName, p.getLabelChainID))).distinct
  }


  def getInfoFrom(elem : Node) : AtomInfo= {
    val cAtom = new AtomInfo
    // Fields of the whitespace-separated atom record, read by column position
    val dataArray = elem.text.split("[ ]{1,20}").filter(p => p != "")
    val atomID = elem.attribute("id").head.text.toInt
    cAtom.setAtomID(atomID)
    val atomType = dataArray(0)
    cAtom.setAtomType(atomType)
    val atomName = dataArray(11)
    cAtom.setAtomName(atomName)
    val atomSymbol = dataArray(10)
    cAtom.setAtomSymbol(atomSymbol)
    val resName = dataArray(8)
    cAtom.setResidueName(resName.replace("\n",""))
    // ATOM records take the sequence id from field 4 and HETATM records from field 5; any other
    // type throws a MatchError.
    val seqID = atomType match{
      case "ATOM" => dataArray(4).toInt
      case "HETATM" => dataArray(5).toInt
    }
    cAtom.setSequenceID(seqID)
    val labelChain = dataArray(2)
    cAtom.setLabelChainID(labelChain)
    val authChain = dataArray(3)
    cAtom.setAuthChainID(authChain)
    val x = dataArray(13).toDouble
    cAtom.setXCoordinate(x)
    val y = dataArray(14).toDouble
    cAtom.setYCoordinate(y)
    val z= dataArray(15).toDouble
    cAtom.setZCoordinate(z)
    val occupancy = dataArray(16).toDouble
    cAtom.setOccupancy(occupancy)
    val isoOrEquiv = dataArray(17).toDouble
    cAtom.setIsoOrEquiv(isoOrEquiv)
    cAtom
  }

  def writeToPDBFile() {
    val pdbFile = new File(fileName + ".pdb")
    // Removes any earlier output so the file starts empty.
    pdbFile.delete()
    pdbFile.createNewFile()
    val rafOut = new RandomAccessFile(pdbFile, "rw")
    // Writing header
    rafOut.write("HEADER\n".getBytes)
    var  buffer = ""
    // SEQRES lines chain by chain, 13 residues per line, numbered from 1 with the chain's count
    val chains = sequenceList.map(_._3).distinct
    for (chain <- chains; chainSeq = sequenceList.filter(_._3 == chain);
         (partialSeqList, cIndex) <- chainSeq.grouped(13).zipWithIndex) {
      buffer += "SEQRES"
    buffer += "%4d".format(cIndex+1)
    buffer += "%2s".format(chain)
    buffer += "%5d".format(chainSeq.length) + " "
      partialSeqList foreach (f => buffer += "%4s".format(f._2))
    buffer += "\n"
    }
    rafOut.write(buffer.getBytes)
    buffer = ""
    atomList foreach (
      f => {
      // Only ATOM and HETATM are handled; any other type throws a MatchError.
      f.getAtomType match {
        case "ATOM" => buffer += "ATOM  "
        case "HETATM" => buffer += "HETATM"
      }
      buffer += "%5d".format(f.getAtomID)
      buffer += "%2s".format("  ")
      // Names shorter than three characters are padded with spaces on the right.
      buffer += "%3s".format(f.getAtomName.padTo(3," ").mkString)
      buffer += "%4s".format(f.getResidueName)
      buffer += "%2s".format(f.getAuthChainID)
      buffer += "%4d".format(f.getSequenceID)
      // Coordinates use three decimals and are right-aligned in 12-, 8- and 8-character columns.
      buffer += "%12s".format("%4.3f".format(f.getXCoordinate))
      buffer += "%8s".format("%4.3f".format(f.getYCoordinate))
      buffer += "%8s".format("%4.3f".format(f.getZCoordinate))
      buffer += "%6s".format("%3.2f".format(f.getOccupancy))
      buffer += "%6s".format("%3.2f".format(f.getIsoOrEquiv))
      buffer += ("%12s".format(f.getAtomSymbol) + "\n")
    })

    rafOut.write(buffer.getBytes)
    rafOut.write("END\n".getBytes)
    rafOut.close()
  }
}
