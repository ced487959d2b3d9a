/*
 * Reads atom records from a PDBML XML file into AtomInfo objects. startReading loads the file and
 * picks the first root child that isValidPDBML accepts. It sends that child either to
 * readLineFrom, which parses the space-separated text of each atom_record, or to
 * extractValuesFrom, which maps each atom_site element through getAtomFrom. The line path fills
 * the shared atom field, appends it to atomList and then swaps in a fresh AtomInfo, while the
 * element path builds a new object for each atom.
 */
package raltanix.tinker.visual.reader

import java.io._
import raltanix.tinker.visual.storage._
import scala.xml._;

class PDBMLReader {

  /**
   * Scratch record filled by getValuesFrom and getValuesFromLine; the loops append it to atomList
   * and then replace it, so each appended entry is a distinct object rather than one shared
   * instance.
   */
  var atom       : AtomInfo       = new AtomInfo();
  var atomList   : Array[AtomInfo]= Array[AtomInfo]();
  var fileName   : String         = "";

  def startReading(newFile:String): Array[AtomInfo] = {

    // A null or empty path returns null before any file is opened, leaving fileName and atomList
    // unchanged.
    if(newFile == null || newFile == "") return null;

    this.fileName = newFile;

    val source = XML.loadFile(new File(fileName));

    // find(...).orNull yields null when no direct child of the root is one of the
    // two accepted categories.
    val targetTag = source.child.find(isValidPDBML(_)).orNull
    
    if(targetTag != null) {

      targetTag.label match {

        case "category_atom_record"  => readLineFrom(targetTag);

        case "atom_siteCategory"     => extractValuesFrom(targetTag);

        case _                       =>
      }
    }
    
    // sortBy returns a new array sorted by atom ID, and the atomList field keeps its unsorted
    // order. The record path rebuilds atomList from empty and the atom_site path replaces it, so
    // reusing a reader does not accumulate atoms.
    atomList.sortBy(f => f.getAtomID());
  }

  def isValidPDBML(node:Node):Boolean = {

    node.label match {

      case "category_atom_record" => true;
      case "atom_siteCategory"    => true;
      case _                      => false;
    }
  }

  def extractValuesFrom(element:Node) =
  {
    // Elements are ordered by their numeric id attribute; a missing id makes head fail on None,
    // and a non-numeric one makes toInt throw. The label filter drops other children, such as
    // whitespace text.
    atomList = element.child.filter(p => p.label == "atom_site").sortBy(p => p.attribute("id").head.toString.toInt).toArray.map(getAtomFrom);
  }
 
  def extractValuesFrom_Orig(element:Node) =
  {
    element.child.foreach( elem => {

      if(elem.label.equals("atom_site")) {

        atom.setAtomID ( elem.attribute("id").head.toString.toInt );

        getValuesFrom(elem);

        // Appends to whatever atomList already holds, since this path does not reset it the way
        // readLineFrom does.
        atomList = atomList :+ atom;

        atom = new AtomInfo();
      }
    })
  }

  def getValuesFrom(element:Node) =
  {
    element.child.foreach( elem => {

      if(elem.label != "#PCDATA" && elem.text != "")
      {
        elem.label match {

          case "Cartn_x"          => atom.setXCoordinate(elem.text.toDouble);
          case "Cartn_y"          => atom.setYCoordinate(elem.text.toDouble);
          case "Cartn_z"          => atom.setZCoordinate(elem.text.toDouble);
          case "type_symbol"      => atom.setAtomSymbol(elem.text);
          case "auth_atom_id"     => atom.setAtomName(elem.text);
          case "auth_seq_id"      => atom.setSequenceID(elem.text.toInt);
          case "auth_asym_id"     => atom.setChainID(elem.text);
          case "auth_comp_id"     => atom.setResidueName(elem.text);
          case _                  =>
        }
      }
    })
  }

  def getAtomFrom(element:Node):AtomInfo =
  {
    // Building a new object for each element keeps this method clear of the shared atom field, so
    // extractValuesFrom can map it directly.
    var newAtom:AtomInfo = new AtomInfo();

    newAtom.setAtomID ( element.attribute("id").head.toString.toInt );

    element.child.foreach( elem => {

      if(elem.label != "#PCDATA" && elem.text != "")
      {
        elem.label match {

          case "Cartn_x"          => newAtom.setXCoordinate(elem.text.toDouble);
          case "Cartn_y"          => newAtom.setYCoordinate(elem.text.toDouble);
          case "Cartn_z"          => newAtom.setZCoordinate(elem.text.toDouble);
          case "type_symbol"      => newAtom.setAtomSymbol(elem.text);
          case "auth_atom_id"     => newAtom.setAtomName(elem.text);
          case "auth_seq_id"      => newAtom.setSequenceID(elem.text.toInt);
          case "auth_asym_id"     => newAtom.setChainID(elem.text);
          case "auth_comp_id"     => newAtom.setResidueName(elem.text);
          case _                  =>

        }
      }
    })

    return newAtom;

  }

  def readLineFrom(element:Node) =
  {
    atomList = Array[AtomInfo]();
    element.child.filter(node => node.label.equals("atom_record")).foreach( elem => {

      // Prints the label, which the filter has fixed to atom_record, once per record.
      println( elem.label )

      atom.setAtomID ( elem.attribute("id").get.text.toInt );
      // The whole text of the element is parsed as one space-separated line.
      getValuesFromLine(elem.text);

      atomList = atomList :+ atom;

      atom = new AtomInfo();
    })
  }

  // Walks the line token by token; the tokens after the 10th, 13th, 14th and 15th
  // space runs hold the atom symbol/name and the x, y, z coordinates.
  def getValuesFromLine(line:String) =
  {
    var spaceCount = 0;
    var lastValidCharIndex = 0;
    var currentIndex = 0;
    var currentChar = ' ';

    line.toCharArray.foreach( cChar => {

      if(currentChar == ' ' && cChar != ' ') {

        // This points at the first character of the token, so each slice holds only the token.
        lastValidCharIndex = currentIndex;

      } else if (currentChar != ' ' && cChar == ' ') {

        // spaceCount counts tokens already closed, so case 10 is the eleventh token. For "a b",
        // the space at index 1 closes "a" with lastValidCharIndex 0 and spaceCount 0. A token is
        // handled only when a space follows it.
        spaceCount match {

          case 10 => {
            atom.setAtomSymbol( line.substring(lastValidCharIndex, currentIndex) );
            atom.setAtomName( line.substring(lastValidCharIndex, currentIndex) );
          }
          case 13 => atom.setXCoordinate( line.substring( lastValidCharIndex, currentIndex ).toFloat );
          case 14 => atom.setYCoordinate( line.substring( lastValidCharIndex, currentIndex ).toFloat );
          case 15 => atom.setZCoordinate( line.substring( lastValidCharIndex, currentIndex ).toFloat );

          case _  =>
        }

        spaceCount = spaceCount + 1;
      }

      currentChar = cChar;
      currentIndex = currentIndex + 1;
    })
  }

  def printAllAtomList()
  {
    // Walks the field in stored order, which is document order on the line path, not the sorted
    // order that startReading returns.
    for(atom_index <- 0 until atomList.size)
    {
      atomList(atom_index).showAllInfo();
    }
  }
}
