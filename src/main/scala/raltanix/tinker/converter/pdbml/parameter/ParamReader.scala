package raltanix
package tinker
package converter
package pdbml
package parameter

import storage.{AtomParameterInfo, BondParameterInfo}
import java.io.RandomAccessFile

/**
  * Define the {@code ParamReader} class.
  * This class is used to read a parameter file.
  *
  */
class ParamReader {

  /**
    *  Array for atom parameter
    */
  var atomParamList: Array[AtomParameterInfo] = Array.empty[AtomParameterInfo]
  /**
    * Object for atom parameter
    */
  var aParam: AtomParameterInfo = new AtomParameterInfo()

  /**
    * Array for bond parameter
    */
  var  bondParamList: Array[BondParameterInfo]  = Array.empty[BondParameterInfo]
  /**
    * Object for bond parameter
    */
  var bParam: BondParameterInfo = new BondParameterInfo()

  // When set, the read atom parameters are written to "<paramPath>.log"
  private var bLogged: Boolean = false

  /**
    * Start of reading process
    * @param paramPath String for path of the targeted parameter file
    * @return 0 when the file has been read
    */
  def startReading(paramPath: String): Int = {
    var buffer: String = ""
    val rafIn: RandomAccessFile = new RandomAccessFile(paramPath, "r")
    try {
    buffer = rafIn.readLine

    while ( {
      buffer != null
    }) {
      // Lines of four characters or fewer are skipped, and the prefix match is case-sensitive.
      // Lines starting with vdw or biot are matched but do nothing.
      if (buffer.length > 4) {
        buffer.substring(0, 4) match {
          case "atom" =>
            readAtomPart(buffer)
          case "vdw " =>
          case  "bond" =>
            readBondPart(buffer)
          case "biot" =>
          case _ =>
        }
      }

      buffer = rafIn.readLine
    }
    } finally rafIn.close

    if (bLogged) {
      val rafOut: RandomAccessFile  = new RandomAccessFile(paramPath + ".log", "rw")
      atomParamList.foreach(prm => rafOut.writeBytes(prm.toString + "\n"))
      rafOut.close
    }
    // This is always 0, because unreadable or malformed input throws instead.
    0
  }

  /**
    * Read atom parameter section
    * @param buffer String targeted string
    */
  def readAtomPart(buffer: String): Unit = {
    var  spaceCount = 0
    var  lastValidCharIndex = 0
    var  currentIndex = 0

    // If the line has no double quote, both indexes are -1 and substring throws.
    val  firstDoubleQuotationIndex  = buffer.indexOf('\"')
    val  lastDoubleQuotationIndex  = buffer.lastIndexOf('\"')
    aParam.setComplextType(buffer.substring(firstDoubleQuotationIndex + 1, lastDoubleQuotationIndex))

    var lastChar = '_'
     // A field is stored only when a space follows it, and tabs do not count as separators. For
     // "atom 1 1 C ..." the fields are atom(0), 1(1), 1(2) and C(3).
     buffer.foreach(cChar => {
       if ((lastChar == ' ') && (cChar != ' ')) lastValidCharIndex = currentIndex - 1
       else if ((lastChar != ' ') && (cChar == ' ')) {
         spaceCount match{
           case 1 =>  aParam.setTypeNumber(buffer.substring(lastValidCharIndex + 1, currentIndex).toInt)

           case 2 => aParam.setClassNumber(buffer.substring(lastValidCharIndex + 1, currentIndex).toInt)

           case 3 => aParam.setAtomName(buffer.substring(lastValidCharIndex + 1, currentIndex))

           case _ =>

         }
         spaceCount += 1

       }

       lastChar = cChar
       currentIndex += 1
     })
    // The valence is only the final character, so it must be a single digit with no trailing
    // whitespace.
    aParam.setValence(buffer.last.toString.toInt)
    atomParamList = atomParamList :+ aParam
    // A fresh object is needed because the list holds a reference to the one just stored.
    aParam = new AtomParameterInfo
    }

  /**
    * Read biotype part
    * @param buffer String targeted string
    */
  def readBioTypePart(buffer: String): Unit = {
    // Leading spaces give an empty first element, which the filter drops. Quotes around the
    // complex type are kept.
    val dataArray: Array[String] =  buffer.split("[ ]{1,20}").filter(p => p != "")
    dataArray.foreach(x => println(x))
    val typeNumber: String = dataArray(1)
    aParam.setTypeNumber(typeNumber.toInt)
    val atomName: String = dataArray(2)
    aParam.setAtomName(atomName)
    val complexType: String = dataArray(3)
    aParam.setComplextType(complexType)
    atomParamList = atomParamList :+ aParam

    aParam = new AtomParameterInfo
  }

  /**
    * Return atom parameter list
    * @return  Array of AtomParameterInfo objects
    */
  def getAtomParameterInfo(): Array[AtomParameterInfo] = atomParamList

  /**
    * Read bond parameter section
    * @param buffer String targeted string
    */
  def readBondPart(buffer: String): Unit = {
    var spaceCount: Int = 0
    var lastValidCharIndex: Int = 0
    var currentIndex: Int = 0
    var lastChar: Char = '_'
    // The fields are 0 keyword, 1 type, 2 target, 3 skipped and 4 length. The length is stored
    // whether or not a space follows it.
    for (cChar <- buffer.toCharArray) {
      if ((lastChar == ' ') && (cChar != ' ')) lastValidCharIndex = currentIndex - 1
      else if ((lastChar != ' ') && (cChar == ' ')) {
        spaceCount match{
          case 1 => bParam.setTypeNumber(buffer.substring(lastValidCharIndex + 1, currentIndex).toInt)
          case 2 => bParam.setBondTarget(buffer.substring(lastValidCharIndex + 1, currentIndex).toInt)
          case 4 => bParam.setBondLength(buffer.substring(lastValidCharIndex + 1, currentIndex).toDouble)
          case _ =>

        }
        spaceCount += 1

      }
      lastChar = cChar
      currentIndex += 1

    }
    if ((lastChar != ' ') && (spaceCount == 4)) bParam.setBondLength(buffer.substring(lastValidCharIndex + 1, currentIndex).toDouble)
    bondParamList = bondParamList :+ bParam
    bParam  = new BondParameterInfo

  }

  /**
    * Return bond parameter list
    * @return Array of BondParameterInfo objects
    */
  def getBondParameterInfo(): Array[BondParameterInfo] = bondParamList

  }
