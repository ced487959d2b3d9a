package raltanix.tinker.converter.guv

import java.io._
import scala.Array.range

/**
 * Read the raw guv output file
 * @constructor Create a guv reader
 * @param _guvFile The guv file
 * @param _solvSiteNumberList Array of solvent site numbers
 */
class GuvReader(_guvFile: File, _solvSiteNumberList: Array[String]) {
  private[this] val solvSiteNumberList = _solvSiteNumberList; // Solvent site numbers requested by the user
  /**
   * This stays Array(-1) until a read method runs.
   */
  private[this] var solventSitesIndicesToBeProcessed = Array(-1);

  private[this] val guvFile = _guvFile;
  private[this] var gridNum3d = Array[Int]();
  private[this] var gridTotalNum = 0;
  private[this] var boxSize = Array[Double]();
  private[this] var origin = Array[Double]();
  private[this] var resolution = Array.fill[Double](3)(0);

  /**
   * @param line A line that contains numbers
   * @return an Array object that contains all numbers in the input string
   */
  val createDoubleArrayFrom = (line: String) => {
    // Splits on runs of spaces only, so tab-separated values stay joined in one token.
    val strArray = line.split("[ ]{1,20}").filter { p => p != "" }

    for {
      p <- strArray
      if numberPattern.findFirstIn(p) != None
    } yield (p.toDouble);
  }

  /**
   * @param line A line that contains intergers
   * @return an Array object that contains all parsed intergers from the input string
   */
  val createIntArrayFrom = (line: String) => {
    val strArray = line.split("[ ]{1,20}").filter { p => p != "" }

    for {
      p <- strArray
      if intPattern.findFirstIn(p) != None
    } yield (p.toInt);
  }

  /**
   * These patterns are read by the parsing functions above, so those functions must not run during
   * construction, before these lines have set them. The number pattern is unanchored, so a token
   * passes if it contains a digit run anywhere.
   */
  private[this] val numberPattern = "[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}".r;
  /**
   * This pattern is anchored to digits only, so a token such as "-3" or "128.0" is dropped from
   * the grid line.
   */
  private[this] val intPattern = "^{0,1}[0-9]{1,}$".r;

  private[this] var gUV = Array.empty[Array[Double]];

  private[this] var solventSiteNumber = 0;

  val getGuvFrom = (buffer: String) => {
    for {
      p <- buffer.split("[ ]{1,20}")
      if p != ""
    } yield (p.toDouble);
  }
  
  // Splits the numbers in the buffer into chunks of solventSiteNumber values, one per grid point
  val get2DGuvFrom=(buffer:String)=>{
    val doubleArray=createDoubleArrayFrom(buffer);
    // Example: 12 values with 4 sites give start indices 0, 4 and 8, so three points. A value
    // count that is not a multiple leaves a shorter last chunk. A site number of zero makes range
    // throw.
    val bufferIndices = range(0, doubleArray.length, solventSiteNumber);
	 for{index<-bufferIndices} yield( 
	     doubleArray.slice(index, (index + solventSiteNumber))
	     )
  }

  /**
   * Read and parse the guv file
   */
  def readGuv(): Unit = {
    val fis = new FileInputStream(guvFile);

    val bis = new BufferedInputStream(fis);
    val isr = new InputStreamReader(bis);
    val br = new BufferedReader(isr);
    try {
    // first read:Box size line
    val boxLine = br.readLine();
    boxSize = createDoubleArrayFrom(boxLine)
    // The box is centred on zero, e.g. a size of 32 gives an origin of -16.
    origin = boxSize.map { size => (-1 * size / 2) }

    // second read:Grid number line
    val gridLine = br.readLine();
    gridNum3d = createIntArrayFrom(gridLine)
    // reduceLeft throws on an empty grid line before the length check below can report it.
    gridTotalNum = gridNum3d.reduceLeft(_ * _);

    if (gridNum3d.length != 3 || boxSize.length != 3) {
      br.close();
      throw new Exception("Invalid grid number or box size!!");
    } else {
      for (index <- 0 until 3) {
        // Example: a box of 32 over 128 points gives a resolution of 0.25.
        resolution(index) = boxSize(index) / gridNum3d(index);
      }
    }

    val atomNumberLine = br.readLine();
    // Only spaces are removed, so any other character makes toInt throw.
    val atomNumber = atomNumberLine.replace(" ", "").toInt;

    var buffer: String = null;
    // Atom lines are skipped, and only their presence is checked.
    for (line <- 0 until atomNumber) {
      buffer = br.readLine();
      if (buffer == null) {
        br.close();
        throw new Exception("Guv File is imcompleted at line " + line + "!!");
      }
    }
    val solvSiteNumberLine = br.readLine()
    solventSiteNumber = solvSiteNumberLine.replace(" ", "").toInt;
    // This must follow the site number assignment, since validation ranges over it.
    solventSitesIndicesToBeProcessed = validateSiteList();
    println("Solv site num:" + solventSiteNumber)

    val lineNumToBeRemoved = 4 + atomNumber;
    var gUVDataNumber = 0;
    var bigBuffer = new StringBuilder();
    val firstGuvLine = br.readLine();
    val secondGuvLine = br.readLine();
    val thirdGuvLine = br.readLine();
    val fourthGuvLine = br.readLine();
    val firstLineData = getGuvFrom(firstGuvLine)
    val secondLineData = getGuvFrom(secondGuvLine)
    val thirdLineData = getGuvFrom(thirdGuvLine)
    val fourthLineData = getGuvFrom(fourthGuvLine)
    
    val oneLineDataNum = firstLineData.length ;
    val twoLineDataNum = oneLineDataNum + secondLineData.length;
    val threeLineDataNum = twoLineDataNum + thirdLineData.length;
    val fourLineDataNum = threeLineDataNum + fourthLineData.length;

    // Number of lines that hold the values of one grid point
    val lineNumFor1Guv = solventSiteNumber match {
      case `oneLineDataNum`=>1
      case `twoLineDataNum`=>2
      case `threeLineDataNum`=>3
      case `fourLineDataNum`=>4
      case _=>0
    }

    lineNumFor1Guv match {
      // With one line per point, each of the four lines is its own point.
      case 1 => { gUV = gUV :+ firstLineData; gUV = gUV :+ secondLineData; gUV = gUV :+ thirdLineData; gUV = gUV :+ fourthLineData; };
      case 2 => { gUV = gUV :+ (firstLineData ++ secondLineData); gUV = gUV :+ (thirdLineData ++ fourthLineData); }
      // With three lines per point, the fourth line starts the next point, so it goes to the
      // buffer.
      case 3 => { gUV = gUV :+ (firstLineData ++ secondLineData ++ thirdLineData); bigBuffer.append(fourthGuvLine); bigBuffer.append(" "); }
      case 4 => { gUV = gUV :+ (firstLineData ++ secondLineData ++ thirdLineData ++ fourthLineData); }
      case _=>
    }
    println("Line num: " + lineNumFor1Guv);
    
    gUVDataNumber=4;
    // Flushing every lineNumFor1Guv*32768 lines keeps each parsed batch on whole grid points,
    // because the four lines read above are also a multiple of the point size. When no line count
    // matched, this is 0 and the modulo below throws ArithmeticException.
    val criteria=lineNumFor1Guv*32768;
    buffer = br.readLine();
    while (buffer != null) {
      // The flush happens before the current line is appended, so the buffer holds only lines
      // already counted.
      if (gUVDataNumber % criteria == 0) {
        val newGuv=get2DGuvFrom(bigBuffer.toString());
        gUV =gUV++ newGuv;
        bigBuffer = new StringBuilder();
      }
      bigBuffer.append(buffer);
      bigBuffer.append(" ");

      gUVDataNumber += 1;
      buffer = br.readLine();
    }
    // Parse the lines left in the buffer
    if(bigBuffer.length>0)
    {
      val newGuv=get2DGuvFrom(bigBuffer.toString());  
      gUV =gUV++ newGuv;
      
    }
    br.close();
    println("Grid num: " + gridTotalNum);
    println("Line num for all guv data: " + gUVDataNumber);
    // This counts data lines, not parsed points.
    if (gUVDataNumber %gridTotalNum !=0  ) {
      throw new Exception("[Guv File is imcompleted!!]  gUVDataNumber%gridTotalNum != 0" );
    }
    println(s"Grid total number:${gUV.length}")
    } finally { br.close(); }
  }

  /**
   * Read and parse the guv file, one grid point at a time
   */
  def readGuv_Orig(): Unit = {
    val fis = new FileInputStream(guvFile);

    val bis = new BufferedInputStream(fis);
    val isr = new InputStreamReader(bis);
    val br = new BufferedReader(isr);
    // first read:Box size line
    val boxLine = br.readLine();
    boxSize = createDoubleArrayFrom(boxLine)
    origin = boxSize.map { size => (-1 * size / 2) }
    // second read:Grid number line
    val gridLine = br.readLine();
    gridNum3d = createIntArrayFrom(gridLine)
    gridTotalNum = gridNum3d.reduceLeft(_ * _);

    if (gridNum3d.length != 3 || boxSize.length != 3) {
      br.close();
      throw new Exception("Invalid grid number or box size!!");
    } else {
      for (index <- 0 until 3) {
        resolution(index) = boxSize(index) / gridNum3d(index);
      }
    }

    val atomNumberLine = br.readLine();
    val atomNumber = atomNumberLine.replace(" ", "").toInt;

    var buffer: String = null;
    for (line <- 0 until atomNumber) {
      buffer = br.readLine();
      if (buffer == null) {
        br.close();
        throw new Exception("Guv File is imcompleted!!");
      }
    }
    val solvSiteNumberLine = br.readLine()
    solventSiteNumber = solvSiteNumberLine.replace(" ", "").toInt;
    solventSitesIndicesToBeProcessed = validateSiteList();
    println("Solv site num:" + solventSiteNumber)

    val lineNumToBeRemoved = 4 + atomNumber;
    var gUVDataNumber = 0;
    var bigBuffer = new StringBuffer();
    val firstGuvLine = br.readLine();
    val secondGuvLine = br.readLine();
    val thirdGuvLine = br.readLine();
    val fourthGuvLine = br.readLine();

    val firstLineData = getGuvFrom(firstGuvLine)
    val secondLineData = getGuvFrom(secondGuvLine)
    val thirdLineData = getGuvFrom(thirdGuvLine)
    val fourthLineData = getGuvFrom(fourthGuvLine)

    val oneLineDataNum = firstLineData.length;
    val twoLineDataNum = oneLineDataNum + secondLineData.length;
    val threeLineDataNum = twoLineDataNum + thirdLineData.length;
    val fourLineDataNum = threeLineDataNum + fourthLineData.length;

    // Number of lines that hold the values of one grid point
    val lineNumFor1Guv = solventSiteNumber match {
      case `oneLineDataNum` => 1
      case `twoLineDataNum` => 2
      case `threeLineDataNum` => 3
      case `fourLineDataNum` => 4
      case _ => 0
    }

    lineNumFor1Guv match {
      case 1 => { gUV = gUV :+ firstLineData; gUV = gUV :+ secondLineData; gUV = gUV :+ thirdLineData; gUV = gUV :+ fourthLineData; };
      case 2 => { gUV = gUV :+ (firstLineData ++ secondLineData); gUV = gUV :+ (thirdLineData ++ fourthLineData); }
      case 3 => { gUV = gUV :+ (firstLineData ++ secondLineData ++ thirdLineData); bigBuffer.append(fourthGuvLine); bigBuffer.append(" "); }
      case 4 => { gUV = gUV :+ (firstLineData ++ secondLineData ++ thirdLineData ++ fourthLineData); }
      case _ =>
    }
    println("Line num: " + lineNumFor1Guv);

    gUVDataNumber = 4;
    buffer = br.readLine();
    while (buffer != null) {
      bigBuffer.append(buffer);
      bigBuffer.append(" ");
      gUVDataNumber += 1;

      if (gUVDataNumber % lineNumFor1Guv == 0) {

        val guvItem = getGuvFrom(bigBuffer.toString())
        gUV = gUV :+ guvItem;
        bigBuffer = new StringBuffer();
        // Progress is printed every 262144 lines.
        if (gUVDataNumber % 262144 == 0)
          println(gUVDataNumber);
      }
      buffer = br.readLine();
    }
    br.close();

    println(" Data num: " + gUVDataNumber);
    if (gUVDataNumber % gridTotalNum != 0) {
      throw new Exception("Guv File is imcompleted!!");
    }
    println(s"Grid total number:${gUV.length}")
  }

  /**
   * Validate if the sites that users want to process are available.
   * @return an Array object that contains all valid site index of solvation free energy
   */
  def validateSiteList(): Array[Int] = {
    val availableSiteIndices = range(0, solventSiteNumber);

    // Only the first entry is checked for "All". An empty list throws here.
    if (solvSiteNumberList(0) == "All") return availableSiteIndices;
    else {
      // User numbers are 1-based. Example: ["1","5"] with 4 sites gives [0], because out-of-range
      // indices are dropped without error.
      val validIndices = solvSiteNumberList.map { number => number.toInt - 1 }
        .filter { index => availableSiteIndices.indexOf(index) != -1 }

      return validIndices;
    }
  }

  /**
   * @return the 2D guv array
   */
  def getGuvList() = gUV
  
  /**
   * @return the validated site indices typed in by a user
   */
  def getValidSolventIndices() = solventSitesIndicesToBeProcessed
  /**
   * @return  the Array that states the resolution (Angstrom) in each dimension(x,y,z)
   */
  def getResolution() = resolution
  /**
   * @return the total number of grid points
   */
  def getGridTotalNum() = gridTotalNum

  /**
   * @return an array of numbers of grid points among dimensions(x,y,z)
   */
  def getGridNum3d() = gridNum3d

  /**
   * @return an array of numbers of box size of dimensions(x,y,z)
   */
  def getBoxSize() = boxSize

  /**
   * @return the origin array
   */
  def getOrigin() = origin

}
