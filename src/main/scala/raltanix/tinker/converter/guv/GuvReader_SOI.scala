package raltanix.tinker.converter.guv

import java.io._

/**
 * Reads a guv file and keeps the grid data and the guv values of the selected oxygen and hydrogen solvent sites
 *
 * ==Usage==
 * First create a object: val guvAll = new GuvReader_SOI(file, oxygenSiteIndex, hydrogenSiteIndex)
 * To read data: guvAll.readGuv()
 * To get data: there are a bunch of functions to return the corresponding data
 *
 * @param _guvFile guv file
 * @param _oSiteIndex 1-based index of the oxygen solvent site
 * @param _hSiteIndex 1-based index of the hydrogen solvent site
 */
class GuvReader_SOI(_guvFile:File, _oSiteIndex:Int, _hSiteIndex:Int) {
	private[this] val oxygenSiteIndex = _oSiteIndex
	private[this] val hydrogenSiteIndex = _hSiteIndex
	private[this] var solventSitesIndicesToBeProcessed = Array(-1)
	private[this] val guvFile = _guvFile
	private[this] var gridNum3d = Array[Int]()
	private[this] var gridTotalNum = 0
	private[this] var boxSize = Array[Double]()
	private[this] var origin = Array[Double]()
	private[this] var resolution = Array.fill[Double](3)(0)
	private[this] val numberPattern = "[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}".r
	private[this] val intPattern = "^{0,1}[0-9]{1,}$".r
	private[this] var gUV = Array[Array[Double]]()
	private[this] var solventSiteNumber = 0

	/**
	 * A closure to get double array from a string
	 *
	 * @param line string to be parsed
	 * @return array of double
	 */
	val createDoubleArrayFrom = (line:String) => { 
		line.split("[ ]{1,20}").filter{_ != ""}.filter{numberPattern.findFirstIn(_).isDefined}.map{_.toDouble}
	}

	/**
	 * A closure to get integer array from a string
	 *
	 * @param line string to be parsed
	 * @return array of integer
	 */
	val createIntArrayFrom = (line:String) => {
		line.split("[ ]{1,20}").filter(_ != "").filter{intPattern.findFirstIn(_).isDefined}.map{_.toInt}
	}

	val getGuvFrom = (buffer:String) => {
		buffer.split("[ ]{1,20}").filter(_ != "").map(_.toDouble)
	}

	// Splits the buffer into blocks of solventSiteNumber values and keeps the two selected sites of each block
	val get2DGuvFrom = (buffer:String) => {
		val doubleArray = createDoubleArrayFrom(buffer)
		// Each block of solventSiteNumber values is one grid point. Block starts for 6 sites and
		// 18 values are 0, 6 and 12.
		val bufferIndices = Array.range(0, doubleArray.length, solventSiteNumber)
		// validateSiteList returns ascending indices, so the order of the given site indices decides
		// which entry is oxygen and which is hydrogen. Fewer than two valid sites makes index 1 throw.
		val oIndex = solventSitesIndicesToBeProcessed(if (oxygenSiteIndex < hydrogenSiteIndex) 0 else 1)
		val hIndex = solventSitesIndicesToBeProcessed(if (oxygenSiteIndex < hydrogenSiteIndex) 1 else 0)
		bufferIndices.map(index => Array(doubleArray(index+oIndex), doubleArray(index+hIndex)))
	}

	/**
	 * Read the guv file and get the grid data
	 */
	def readGuv() { 
		// Open the guv file as a stream
		val fis = new FileInputStream(guvFile)
		val bis = new BufferedInputStream(fis)
		val isr = new InputStreamReader(bis)
		// Our buffered reader
		val br = new BufferedReader(isr)
		try {
		// Read the first line: box size in xyz
		val boxLine = br.readLine
		boxSize = createDoubleArrayFrom(boxLine)
		// The box is centred on zero, so a size of 20 gives an origin of -10.
		origin = boxSize.map{ size => -1*size/2}
		// Read the second line: grid numbers in xyz
		val gridLine = br.readLine
		gridNum3d = createIntArrayFrom(gridLine)
		// Calculate the total grid number
		gridTotalNum = gridNum3d.reduceLeft(_ * _)
		if ( gridNum3d.length == 3 && boxSize.length == 3 ) {
			// Calculate resolution for each direction
			for ( index <- 0 until 3 ) resolution(index) = boxSize(index)/gridNum3d(index)
			// Read the third line: number of atoms 
			val atomNumberLine = br.readLine
			// Spaces are stripped before toInt. A missing line or a non-integer line throws.
			val atomNumber = atomNumberLine.replace(" ", "").toInt
			// Remove these lines containing atom information, we don't use them
			var buffer:String = null
			for ( index <- 0 until atomNumber ) {
				buffer = br.readLine
				if ( buffer != null ) {

				} else {
					br.close()
					throw new Exception("Guv File is imcompleted!!")
				} 
			}
			// Read Solvent Site number
			val solvSiteNumberLine = br.readLine
			solventSiteNumber = solvSiteNumberLine.replace(" ", "").toInt
			solventSitesIndicesToBeProcessed = validateSiteList
  		println("Solv site num:"+solventSiteNumber)
			// Total line number to be removed
			val lineNumToBeRemoved = 4 + atomNumber

			// *****************************Read Guv Data**********************************
			// GUV data line number
			var gUVDataNumber = 0

			var bigBuffer = new StringBuilder
			val firstGuvLine = br.readLine
			val secondGuvLine = br.readLine
			val thirdGuvLine = br.readLine
			val fourthGuvLine = br.readLine
			val firstLineData = getGuvFrom(firstGuvLine)
			val secondLineData = getGuvFrom(secondGuvLine)
			val thirdLineData = getGuvFrom(thirdGuvLine)
			val fourthLineData = getGuvFrom(fourthGuvLine)
			val oneLineDataNum = firstLineData.length
			val twoLineDataNum = oneLineDataNum + secondLineData.length
			val threeLineDataNum = twoLineDataNum + thirdLineData.length
			val fourLineDataNum = threeLineDataNum + fourthLineData.length
			// Finds how many lines hold one grid point by adding up the first four lines until the
			// total equals solventSiteNumber.
			val lineNumFor1Guv = if ( oneLineDataNum == solventSiteNumber ) 1
								 else if ( twoLineDataNum == solventSiteNumber ) 2
						       	 else if ( threeLineDataNum == solventSiteNumber ) 3
						       	 else if ( fourLineDataNum == solventSiteNumber ) 4
						       	 else 0
			lineNumFor1Guv match {
				case 1 => { bigBuffer.append(firstGuvLine).append(" ").append(secondGuvLine).append(" ").append(thirdGuvLine).append(" ").append(fourthGuvLine).append(" ")}
				case 2 => { bigBuffer.append(firstGuvLine).append(" ").append(secondGuvLine).append(" ").append(thirdGuvLine).append(" ").append(fourthGuvLine).append(" ")}
				// The fourth line starts the second grid point, so it is carried into the buffer
				// instead of being dropped.
				case 3 => { bigBuffer.append(firstGuvLine).append(" ").append(secondGuvLine).append(" ").append(thirdGuvLine).append(" ");bigBuffer.append(fourthGuvLine).append(" ")}
				case 4 => { bigBuffer.append(firstGuvLine).append(" ").append(secondGuvLine).append(" ").append(thirdGuvLine).append(" ").append(fourthGuvLine).append(" ")}
				case _ =>
			}
  		println("Line num: "+lineNumFor1Guv)
			gUVDataNumber = 4
			val criteria = lineNumFor1Guv * 32768

			buffer = br.readLine
			while ( buffer != null ) {
				if ( gUVDataNumber % criteria == 0 ) {
					val newGuv = get2DGuvFrom(bigBuffer.toString)
					gUV = gUV ++ newGuv
					bigBuffer = new StringBuilder
				}
				bigBuffer.append(buffer).append(" ")
				gUVDataNumber = gUVDataNumber + 1
				buffer = br.readLine 
			}

			if ( bigBuffer.length > 0 ) {
				val newGuv = get2DGuvFrom(bigBuffer.toString)
				gUV = gUV ++ newGuv
				bigBuffer = null
			}

			br.close()
  		println("Grid num: "+gridTotalNum)
  		println("Line num for all guv data: " + gUVDataNumber)
			// gUVDataNumber counts every data line, including the four read above, so a complete
			// file has a multiple of gridTotalNum lines.
			if ( gUVDataNumber % gridTotalNum == 0 ) {
				println("Grid total number:"+gUV.length)
			} else {
				throw new Exception("Guv File is imcompleted!!")
			}
		} else {
			br.close()
			throw new Exception("Invalid grid number or box size!!") 
		}
		} finally {
			br.close()
		}
	}

	/**
	 * Keeps only the 1-based site indices that fall within solventSiteNumber, as 0-based values in
	 * ascending order. Indices out of range are dropped.
	 */
	def validateSiteList() = {
		val availableSiteIndices = Array.range(0, solventSiteNumber)
		val validIndices = availableSiteIndices.filter(p => if (p == hydrogenSiteIndex-1 || p == oxygenSiteIndex-1) true else false )
		validIndices
	}
	
	/**
	 * Get the guv value as Array[Array[Double]]
	 *
	 * @return guv value
	 */
	def getGuvList() = this.gUV

	def getValidSolventIndices() = this.solventSitesIndicesToBeProcessed

	/**
	 * Get resolution value as Array[Double]
	 *
	 * @return resolution value
	 */
	def getResolution() = this.resolution

	/**
	 * Get gridTotalNum value as Int
	 *
	 * @return grid total number
	 */
	def getGridTotalNum() = this.gridTotalNum

	/**
	 * Get grid number value as Array[Int]
	 *
	 * @return grid number array
	 */
	def getGridNum3d() = this.gridNum3d

	/**
	 * Get boxSize array as Array[Double]
	 *
	 * @return boxsize array
	 */
	def getBoxSize() = this.boxSize

	/**
	 * Get origin array as Array[Double]
	 *
	 * @return origin array
	 */
	def getOrigin() = this.origin

}
