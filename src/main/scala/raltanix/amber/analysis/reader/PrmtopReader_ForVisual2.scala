/*
 * Reads an Amber prmtop topology file one character at a time, moving forward through its %FLAG
 * markers in a fixed order: POINTERS, ATOM_NAME, RESIDUE_LABEL, RESIDUE_POINTER, then the two bond
 * sections. Each section is joined into one string with its newlines dropped and split into
 * fixed-width fields. Atom names, residue labels and residue start pointers become the Residue
 * objects that read returns. The atom count and bond pairs stay in fields that the getters expose.
 * The order of the searches matters because the stream never moves back.
 */
package raltanix.amber.analysis.reader

import java.io.File

import raltanix.amber.analysis.types.residue.Residue

class PrmtopReader_ForVisual2 extends GenericReader {
	/**
	 * Set from the first POINTERS value. cutRange uses it to close the last residue's range, so
	 * read must set it first.
	 */
	private var atomNumber:Int = 0
  private var bondWithHydrogenList = Array.empty[(Int,Int)]
  private var bondWithoutHydrogenList = Array.empty[(Int,Int)]
	/**
		* read file
		* @param file the input file
		* @return the residues with their atoms
		*/
	def read(file: File) = {
		val br = createISReaderFor(file)
		try {
		//Utility methods dedicated to read one line or until certain string

		val readOneLine = {
			// The argument is ignored. End of stream counts as a line end, so at EOF this returns
			// an empty string.
			any: Any =>
			var character = ""
			val buffer = new StringBuilder
			do {
					val readBit = br.read()
					character = if (readBit == -1) "\n" else readBit.asInstanceOf[Char].toString
					if ("\n" != character) {
						buffer.append(character)
					}
			} while ("\n" != character)
			println("Function readOneLine:" + buffer.toString())
			buffer.toString()
		}

		val readUntilMeeting = {
			meetingString: String =>
				var lineEnded = false
				var charBit = 0
				val buffer = new StringBuilder
				do {
					charBit = br.read()
					
					// Newlines are dropped, so a section that spans several lines comes back as
					// one string. The loop stops at the marker or at end of stream.
					if(charBit != -1){
						val character = charBit.asInstanceOf[Char].toString
						if ("\n" == character) {
							lineEnded = true;
						} else {
							buffer.append(character)
							lineEnded = false;
						}
					}
				} while (charBit != -1 && !buffer.toString().endsWith(meetingString))

				// Discards the rest of the marker line so that the next read starts on the
				// following line.
				readOneLine("Dummy")
				
				buffer.toString().replace(meetingString,"")

		}

		//Read atom number
    var dummy:String = null
    readUntilMeeting("%FLAG POINTERS")
    // Skips the format line. The next line holds the counts, and its first field is the atom
    // number.
    readOneLine("Dummy")
		val pointerLine = readOneLine("Dummy")
    atomNumber = pointerLine.split("[ ]{1,20}").filter { _ != ""}.head.toInt
    println("Atom number:" + atomNumber)

		//Read atom name
		readUntilMeeting("%FLAG ATOM_NAME")
		readOneLine("Dummy")
    val atomNameLine = readUntilMeeting("%FLAG CHARGE")
    val atomNameList = cut(atomNameLine, 4)
    println(atomNameList.length)

		//Read residue name
		readUntilMeeting("%FLAG RESIDUE_LABEL")
		readOneLine("Dummy")
    val residueLine = readUntilMeeting("%FLAG RESIDUE_POINTER")
    val residueNameList = cut(residueLine, 4)

    //Read residue range
		readOneLine("Dummy")
    val residueRangeLine = readUntilMeeting("%FLAG BOND_FORCE_CONSTANT")
    val residueRangeList = cutRange(residueRangeLine, 8)

		//Read bond information with hydrogen
		readUntilMeeting("%FLAG BONDS_INC_HYDROGEN")
		readOneLine("Dummy")
		val bondWithHydrogenLine = readUntilMeeting("FLAG BONDS_WITHOUT_HYDROGEN ")
		bondWithHydrogenList = cutBondInfo(bondWithHydrogenLine,8)
		
		//Read bond information without hydrogen
		readOneLine("Dummy")
		val bondWithoutHydrogenLine = readUntilMeeting("%FLAG ANGLES_INC_HYDROGEN ")
		bondWithoutHydrogenList = cutBondInfo(bondWithoutHydrogenLine,8)

		br.close()

    val residues = mapAtomtoResidue(atomNameList, residueNameList, residueRangeList)

    residues

		} finally {
			br.close()
		}
	}

  // Turns 1-based residue start pointers into 0-based inclusive atom ranges. Each range ends one
  // before the next start, and the last ends at atomNumber-1. With starts 1, 5, 12 and 20 atoms
  // this gives (0,3), (4,10) and (11,19).
  def cutRange(line:String, step:Int) = {
    val stringArray = cut(line, step)
    var result = Array.empty[(Int, Int)]
    for(i <- Range(0,stringArray.length-1)) {
      val begin = i
      val end = i + 1
      val rangeBegin = stringArray(begin).toInt-1
      val rangeEnd = stringArray(end).toInt - 2
      result = result :+ (rangeBegin, rangeEnd)
    }
    result = result :+ (result.last._2+1, atomNumber-1)
    result
  }

	/**
	 * Bond entries come as triples of two atom pointers and a type index. The type is skipped, and
	 * each pointer is divided by 3 because prmtop stores coordinate offsets, so 12 and 15 become
	 * atoms 4 and 5.
	 */
	def cutBondInfo(line:String,step:Int) = {
		val stringArray = cut(line,step)
		var result = Array.empty[(Int,Int)]
		for(i<-Range(0,stringArray.length-2,3)){
			val begin = i
			val end = i + 1
			val from = stringArray(begin).toInt/3 
			val to = stringArray(end).toInt/3
			result = result :+ (from,to)
		}
		result
	}

  def mapAtomtoResidue(atomNameList:Array[String],residueNameList:Array[String],residueRangeList:Array[Tuple2[Int, Int]]) = {
    var residueList = Array.empty[Residue];
    for(i<-Range(0, residueNameList.length)){
      // Option turns a null label into None.
      val resName = Option(residueNameList(i))
      val atomRange = residueRangeList(i)
      var atomMap = Map[String, Int]()
      // The range is inclusive. If a residue repeats an atom name, the later index replaces the
      // earlier one.
      for(x <- Range(atomRange._1, atomRange._2+1))
        atomMap = atomMap + (atomNameList(x) -> x)

      residueList = residueList :+ new Residue(resName,atomMap)
    }

    residueList
  }

	def getAtomNumber() = {
		atomNumber
	}

	def getBondWithHydrogenList() = {
		bondWithHydrogenList
	}

	def getBondWithoutHydrogenList() = {
		bondWithoutHydrogenList
	}

}
