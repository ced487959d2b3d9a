package raltanix.tinker.converter.pdbml

import raltanix.tinker.converter.pdbml.chain.{HetatomHandler, Ligase, Ribosome}
import raltanix.tinker.converter.pdbml.storage.{AtomInfo, BondParameterInfo}
import raltanix.tinker.converter.pdbml.parameter.ParamReader
import raltanix.tinker.converter.pdbml.storage.AtomParameterInfo
import raltanix.tinker.converter.pdbml.xml.{SequenceGenerator, SequenceGeneratorForExtAtom}

import java.io.{File, RandomAccessFile}
import scala.collection.immutable.SortedMap
import scala.collection.mutable
import scala.sys.process._
import scala.xml.{Node, XML}

object PDBML2XYZ {
  var atom = new AtomInfo
  var atomList = SortedMap.empty[Int,AtomInfo]
  var outAtomList = mutable.HashMap.empty[Int, AtomInfo]
  var fileName = ""
  var proteinName = ""
  var bondParamList: Array[BondParameterInfo] = Array.empty[BondParameterInfo]
  var atomParamList: Array[AtomParameterInfo] = Array.empty[AtomParameterInfo]
  var selectedALI = "A"

  ///////////////////////////////////////////////////////////////////////////
  // Main method                                                           //
  // The process of PDBML2XYZ is separated by three different steps.       //
  //                                                                       //
  // 1. Parameter and structure extraction from PDBML file                 //
  //   1.1 Parameter file is read by ParamReader                           //
  //   1.2 Extract atoms and sequence from PDBML file                      //
  //                                                                       //
  // 2. Divide the atoms by type and create the chains                     //
  //                                                                       //
  // 3. Connect the atoms by distance and write the XYZ file               //
  ///////////////////////////////////////////////////////////////////////////

  def main(args: Array[String]): Unit = {

    val startTime =  System.currentTimeMillis();

    // Exception when the proper arguments are not given
    // args(0) == xml file, args(1) == parameter file, args(2) == selected ALI (optional)
    if (args.length == 3)
      selectedALI = args(2)
    else if (args.length != 2) return;
    if(!readParameterFile(args)) return ;

    val source = XML.loadFile(new File(args(0)))
    proteinName = source.attribute("datablockName").get.text
    // Determine whether "pdbx_poly_seq_schemeCategory" is included or not
    val seqElem = source.child.find(elem => elem.label == "pdbx_poly_seq_schemeCategory")
    if(seqElem.isDefined) {
      val seqGen = new SequenceGenerator(seqElem.get, fileName)
      // run() executes on the calling thread, so sequence generation finishes before the atom
      // category is searched.
      val thread = new Thread(seqGen).run()
    }
    val elem = source.child.find(elem => isValidPDBML(elem))

    if (elem.isDefined) {
      elem.get.label match {
        // If structure is extracted from "atom_record" region.
        case "category_atom_record" => {
          readLineFrom(elem.get)
          // Built after readLineFrom because it reads the atomList filled there.
          val seqGenE = new SequenceGeneratorForExtAtom(atomList, fileName)
          val thread = new Thread(seqGenE).run()
        }
        // If structure is extracted from "atom_siteCategory" region.
        case "atom_siteCategory" => {
          extractValuesFrom(elem.get);
        }
        case _ =>
      }
    }

    // End of reading structure from PDBML file

    // The atomlist is divided by the AminoAcid, HETATM and DNA.
    val typeArray = divideAtomList();

    var newIndex = 1

    for (cTypeGroup <- typeArray) {
      // Each group is numbered on from the highest key already produced, so keys from different
      // groups do not collide; the first group starts at 1.
      if (outAtomList.size > 0)
        newIndex = outAtomList.keys.max + 1
      cTypeGroup._1 match {
        case "AminoAcid" => {
          val ribosome = new Ribosome(cTypeGroup._2, atomParamList,newIndex)
          outAtomList = outAtomList ++ ribosome.createChain
        }
        case "DNA" => {
          val ligase = new Ligase(cTypeGroup._2, atomParamList, newIndex)
          outAtomList = outAtomList ++ ligase.createChain
        }
        case "HETATM" => {
          val hetatomHandler = new HetatomHandler(cTypeGroup._2, atomParamList, newIndex)
          outAtomList = outAtomList ++ hetatomHandler.createChain
        }
      }
    }
    // Now the Connections in each residue is created.

    checkConnectivity
    // Coordinates are written to the file.
    writeCoordinatesToFile();
    val endTime = System.currentTimeMillis()
    println("Finished in " + (endTime - startTime) + " milli seconds.")
  }

  ///////////////////////////////////////////////////////////////////////////
  // Functions                                                             //
  ///////////////////////////////////////////////////////////////////////////

  def readParameterFile(args: Array[String]) = {
    if (!args(0).endsWith(".xml") || !args(1).endsWith(".prm")) false // If the proper parameter is not given.
    else {
      fileName = args(0).replace(".xml", "")
      val paramReader = new ParamReader
      println("Start reading prm file.")
      paramReader.startReading(args(1))

      atomParamList = paramReader.getAtomParameterInfo
      bondParamList = paramReader.getBondParameterInfo
      val end = System.currentTimeMillis
      true
    }
  }

  // Check whether the given node is a PDBML atom category ('category_atom_record' or 'atom_siteCategory').
  def isValidPDBML(node: Node) = {
    node.label match {
      case "category_atom_record" => true
      case "atom_siteCategory" => true
      case _ => false
    }
  }

  // Extract the value from the PDBML.
  // Only atoms without an alternate location or with the selected one are kept.
  def extractValuesFrom(element: Node): Unit = {
    import System.currentTimeMillis
    val bTime: Double = currentTimeMillis()
    var cID = 1

    val validALI = selectedALI
    element.child.foreach(
      elem => {
        if (elem.label == "atom_site") {
          atom.setAtomID(elem.attribute("id").head.toString.toInt)
          getValuesFrom(elem);
          val ali = atom.getALI
          if(ali == "" || validALI == ali){
            // Keys are renumbered 1, 2, 3… over kept atoms only, whatever the PDBML id.
            // divideAtomList and checkConnectivity look atoms up by neighbouring integer keys, so
            // this numbering must stay contiguous.
            atomList = atomList + (cID -> atom);
            cID += 1
          }
          // The map holds this instance, so a fresh one is needed before the next atom_site fills
          // the shared field.
          atom = new AtomInfo
        }
      }
    )
    val eTime = currentTimeMillis()
    println("Extraction time : " + (eTime - bTime) + " milli seconds.")
  }

  def getValuesFrom(element: Node): Unit = {
    element.child.foreach(
      elem => {
        // Whitespace text nodes and empty values are skipped, so those fields keep AtomInfo's
        // defaults. Non-numeric coordinates or label_seq_id throw NumberFormatException.
        if (elem.label != "#PCDATA" && elem.text != "") {
          elem.label match {
            case "Cartn_x" => atom.setXCoordinate(elem.text.toDouble)
            case "Cartn_y" => atom.setYCoordinate(elem.text.toDouble)
            case "Cartn_z" => atom.setZCoordinate(elem.text.toDouble)
            case "type_symbol" => atom.setAtomSymbol(elem.text)
            case "auth_atom_id" => atom.setAtomName(elem.text)
            case "group_PDB" => atom.setAtomType(elem.text)
            case "label_seq_id" => atom.setSequenceID(elem.text.toInt)
            case "label_asym_id" => atom.setLabelChainID(elem.text)
            case "auth_asym_id" => atom.setAuthChainID(elem.text)
            case "auth_comp_id" => atom.setResidueName(elem.text)
            case "label_alt_id" => atom.setALI(elem.text)
            case _ => {}
          }
        }
      }
    );
  }

  // Read line from the 'atom_record'.
  // Create an array for atom list.
  def readLineFrom(elem: Node): Unit = {
    var atomArray = Array.empty[AtomInfo]
    atomArray =
      elem.child
        .withFilter(elem => (elem.label == "atom_record"))
        .map(elem => getInfoFrom(elem)).toArray

    var cIndex = 1
    atomArray.foreach(elem => {
      atomList = atomList + (cIndex -> elem)
      cIndex += 1
    })
  }

  // Get the informations for the array of atom
  def getInfoFrom(elem: Node): AtomInfo = {
    val cAtom = new AtomInfo
    // Fields are taken by position after splitting on space runs: 0 record type, 2 and 3 label and
    // author chain, 8 residue, 10 symbol, 11 atom name, 13 to 15 coordinates.
    val dataArray = elem.text.split("[ ]{1,20}").filter{_ != ""}
    var atomID = elem.attribute("id").head.text.toInt

    cAtom.setAtomID(atomID)
    val atomType = dataArray(0)
    cAtom.setAtomType(atomType)

    val atomName = dataArray(11)
    cAtom.setAtomName(atomName)

    val atomSymbol = dataArray(10)
    cAtom.setAtomSymbol(atomSymbol)

    val resName = dataArray(8)
    cAtom.setResidueName(resName.replace("\n", ""))

    val seqID =
      // The sequence number sits one field later for HETATM. Any other record type throws a
      // MatchError.
      atomType match {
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

    val z = dataArray(15).toDouble
    cAtom.setZCoordinate(z)

    cAtom
  }

  // Print all atom informations.
  def printAllAtomList(): Unit ={
    var atom_index = 1;
    while(atom_index <= atomList.size) {
      atomList(atom_index).showAllInfo()
      atom_index += 1
    }
  }

  // Connect each pair of atoms with free valence whose distance is within
  // the cutoff given for the product of their sizes.
  def checkConnectivity(): Unit = {
    val atmNumber = outAtomList.size
    // Cutoffs are keyed by the product of the two atom sizes, e.g. sizes 2 and 3 give 6 and a
    // cutoff of 2.0. Products 0 and 1 map to -1.0, so those pairs never bond. A size product
    // without an entry makes get throw.
    val rmax = mutable.HashMap(0 -> -1.0, 1 -> -1.0, 2 -> 1.30, 3 -> 1.55, 4 -> 1.75, 6 -> 2.0, 9 -> 2.20)

    for (i <- 1 until atmNumber; j <- i + 1 to atmNumber) {
      if (i != j) {
        val iAtm = outAtomList.get(i).get
        val jAtm = outAtomList.get(j).get
        // A pair is considered only while both atoms still have free valence, so early bonds use
        // up capacity for later pairs.
        if (iAtm.getConnectedAtomsInArray.length < iAtm.getValence && jAtm.getConnectedAtomsInArray.length < jAtm.getValence) {
          val rcut = rmax.get(iAtm.getSize * jAtm.getSize).get
          val x = iAtm.getXCoordinate - jAtm.getXCoordinate
          val y = iAtm.getYCoordinate - jAtm.getYCoordinate
          val z = iAtm.getZCoordinate - jAtm.getZCoordinate
          val rij = math.sqrt(x * x + y * y + z * z)

          if (rij <= rcut) {
            val result  = iAtm.addConnectedAtom(j.toString)
            // j records the bond only when i accepted it, which keeps both lists symmetric.
            if (result) {
              outAtomList(i) = iAtm
              jAtm.addConnectedAtom(i.toString)
              outAtomList(j) = jAtm
            }
          }
        }
      }
    }
  }

  def writeCoordinatesToFile(): Unit = {
    val outputFile = new File(fileName + ".xyz")
    var outputIndex = 1
    var firstSpace = ""
    var lastIndexLength = 0;
    var buffer = "";

    var allRes = Set.empty[String]
    for (p <- outAtomList)
      allRes +: p._2.getResidueName

    var raf_out = new RandomAccessFile(outputFile, "rw")

    // The random-access writes start at offset 0 and do not truncate, so the file is emptied first
    // to drop bytes left by a longer earlier output.
    Seq("echo", "") #> outputFile !

    buffer = "  " + outAtomList.size + "         " + proteinName + "\n"
    raf_out.write(buffer.getBytes())

    for (cIndex <- 1 to outAtomList.size) {
      outAtomList.get(cIndex) match {
        case None =>
        case Some(cAtom) => {
          // Columns: index in 6, name padded to 3, each coordinate in 12, parameter id in 6, then
          // the connected atoms.
          buffer =
            "%6d".format(cIndex) + "  " + "%3s".format(cAtom.getAtomName.padTo(3, " ").mkString) + "%12s".format(cAtom.getXCoordinateFormatted) + "%12s".format(cAtom.getYCoordinateFormatted) + "%12s".format(cAtom.getZCoordinateFormatted) + "%6s".format(cAtom.getParameterID) + cAtom.getConnectedAtoms + "\n"
          raf_out.write(buffer.getBytes())
        }
      }
    }
    raf_out.close()
  }

  /** Returns true when the atom belongs to a chain (atom type "ATOM").
   */
  def doesChainFilter(item: AtomInfo) = item.getAtomType == "ATOM"

  // Divide the atom list into groups of consecutive atoms with the same type.
  def divideAtomList() = {
    var typeList = Array.empty[(String, SortedMap[Int, AtomInfo])]
    // min and max throw on an empty atom list. With a single atom the loop does not run and no
    // group is returned.
    val min = atomList.keys.min
    val max = atomList.keys.max
    var headAtomIndex = 0

    for (cIndex <- min + 1 to max){
      val cAtom = atomList(cIndex)
      val prevAtom = atomList(cIndex - 1)

      // Same author chain and record type continue the current group.
      if ((cAtom.getAuthChainID == prevAtom.getAuthChainID) && cAtom.getAtomType == prevAtom.getAtomType) {
        if(cIndex == max) {
          val cAtomType = classifyTypeOf(cAtom)
          typeList = typeList :+ (cAtomType, atomList.slice(headAtomIndex, cIndex))
        }
      } else {
        val prevAtomType = classifyTypeOf(prevAtom)
        val cAtomType = classifyTypeOf(cAtom)
        // A group closes only when the classification changes, so neighbouring chains of the same
        // class merge. slice and take count positions, not keys. With keys 1..12 and changes at 5
        // and 9: take(4) gives keys 1–4, slice(4, 8) gives 5–8, and the final slice(8, 12) gives
        // 9–12.
        if (prevAtomType != cAtomType){
          if (typeList.length == 0)
            typeList = typeList :+ (prevAtomType, atomList.take(cIndex - min))
          else
            typeList = typeList :+ (prevAtomType, atomList.slice(headAtomIndex, cIndex - 1))
          println("Current Atom: " + typeList.last._2.head._1)
          println("Current Atom: " + typeList.last._2.last._1)
          headAtomIndex = cIndex - 1
        }
        // A change at the very last atom still closes the group that this atom begins.
        if (cIndex == max)
          typeList = typeList :+ (cAtomType, atomList.slice(headAtomIndex, cIndex))
      }
    }
    typeList
  }

  def isHeteroAtom(item: AtomInfo): Boolean = {
    item.getAtomType == "HETATM"
  }

  def isNucleicAcid(item: AtomInfo): Boolean = {
    // Exactly two letters: D with A, G, C or T, or R with A, G, C or U.
    val re = """(^D[AGCT]$|^R[AGCU]$)""".r
    re.findFirstIn(item.getResidueName) match {
      case Some(s) => true
      case _ => false
    }
  }

  def classifyTypeOf(item: AtomInfo): String = {
    // HETATM is checked first, so a HETATM record with a nucleotide residue name is grouped as
    // HETATM.
    if (isHeteroAtom(item)) return "HETATM"
    if (isNucleicAcid(item)) return "DNA"
    return "AminoAcid"
  }
}
