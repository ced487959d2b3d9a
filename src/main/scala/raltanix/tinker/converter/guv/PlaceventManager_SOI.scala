package raltanix.tinker.converter.guv

import java.io._

import scala.sys.process._

/** *
 * This program manages the input (guv/dx) file size and Java VM heap size when
 * ScalaPlacevent_SOI program is executed.
 * The heap size management may prevent java.lang.OutOfMemoryError when
 * executing huge data.
 *
 */
object PlaceventManager_SOI {

  private[this] var guvFile: File = null
  /** sovlent site number */
  private[this] var solventSiteNumber = 1

  private[this] var gridTotalNum = 0

  /** input guv/dx file size */
  private[this] var guvFileSize = 0L

  /** Operating System name */
  val osName: String = System.getProperty("os.name")
  val shell: String = initShell()
  /** ST_HOME environment variable */
  final private[this] val stHome: String = {
    val classpath = System.getenv("ST_HOME")
    // If ST_HOME is unset, the jar path is relative to the working directory. Otherwise a trailing
    // slash is guaranteed.
    if (classpath == null) "" else {
      if (classpath.last == '/') classpath else {
        if (classpath.last != '/') classpath + "/"
        else ""
      }
    }
  }

  private[this] val numberPattern =
    """[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}""".r

  /** **
   * @param args:  [guv file path]  [molar]  [gr cutoff] [solventNumberList to be processed]
   * @note 1st argument must be a guv or dx file.
   */
  def main(args: Array[String]): Unit = {
    args.length match {
      /** When the number of argument is valid */
      case 2 | 3 | 4 | 5 =>

        guvFile = new File(args(0))
        if (!guvFile.exists()) println("No such a file exists!!")
        else {
          this.guvFileSize = guvFile.length()
          val absolutePath = guvFile.getAbsolutePath
          // Other extensions skip both readers, leaving gridTotalNum at 0 and solventSiteNumber at
          // 1, but placevent still runs.
          if (absolutePath.endsWith(".guv")) readGuv()
          else if (absolutePath.endsWith(".dx")) readDx()
          exePlacevent(args)
        }
      case _ =>
        println(
          "[Error] Invalid number of comamnd line arguments"
        )
        println(
          "(format) scala PlaceventManager [guv file path] " +
            " [molar] [gr cutoff]  [solventNumberList to be processed]"
        )
        println(
          "(e.g.) scala PlaceventManager 1rvb.guv " +
            " 5.5 12.0  1234"
        )
    }

  }

  /**
   *
   * Read GUV file
   *
   */
  def readGuv(): Unit = {
    val fis = new FileInputStream(guvFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)

    // The first line is skipped, and the grid counts are on the second line.
    br.readLine()
    /* grid number line*/
    val gridLine = br.readLine()
    val gridNum3d = createIntArrayFrom(gridLine)
    // This is the product of the three axis counts, e.g. 64 x 64 x 64 = 262144.
    gridTotalNum = gridNum3d.reduceLeft((x, y) => x * y)
    /** atomNumberLine **/
    val atomNumberLine = br.readLine()
    val atomNumber = atomNumberLine.replace(" ", "").toInt
    var buffer: String = null
    // Atom lines are only skipped. An early end of file closes the reader and throws.
    for (i <- 0 until atomNumber) {
      buffer = br.readLine()
      if (buffer == null) {
        br.close()
        throw new Exception("Guv File is imcompleted!!")
      }
    }
    /** solvSiteNumber **/
    val solvSiteNumberLine = br.readLine()
    solventSiteNumber = solvSiteNumberLine.replace(" ", "").toInt
    br.close()
  }

  /**
   * Read DX file
   *
   */
  def readDx(): Unit = {
    val fis = new FileInputStream(guvFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    br.readLine()
    br.readLine()
    br.readLine()
    br.readLine()
    br.readLine()
    br.readLine()

    /** line whose third number is the total grid number **/
    val gridTotalNumLine = br.readLine()
    val arrayLine = createIntArrayFrom(gridTotalNumLine)
    // The seventh line's third integer is taken as the total grid count.
    gridTotalNum = arrayLine(2)

    br.close()

  }

  /**
   * Execute raltanix.tinker.converter.guv.ScalaPlacevent_SOI program on JVM
   *
   * @param args arguments passed on to ScalaPlacevent_SOI
   */
  def exePlacevent(args: Array[String]): Unit = {
    val classPath = stHome + "jar/scala-tinker.jar"
    val jolPath = stHome + "lib/misc/jol-cli.jar"
    val heapSize =
      // The heap is the estimated need in MB rounded up to a power of two. For example, 1,000,000
      // grid points with 2 solvent sites and a zero-length file give 18 + 18 + 94 + 80 = 210 MB,
      // so the heap is 256 MB.
      calcOptimalMemoryAmount(calcNecessaryMemoryAmount())
    println("Heap size:" + heapSize + "[MB]")
    // Setting -Xms equal to -Xmx fixes the heap size at startup.
    val jvmOption = Seq(
      "-J-XX:+UseOnStackReplacement", "-J-XX:NewRatio=1",
      "-J-Xmx" + heapSize + "M", "-J-Xms" + heapSize + "M",
      "-J-XX:MetaspaceSize=128M",
      "-J-javaagent:" + jolPath)

    val execution: Seq[String] = shell.split(" ").filter(_.nonEmpty).toSeq ++
      Seq("scala") ++ jvmOption ++
      Seq("-classpath", classPath,
        "raltanix.tinker.converter.guv.ScalaPlacevent_SOI") ++
      args

    // This blocks until the child exits, and the exit code is discarded.
    execution.!
  }

  /**
   * Create Array[Int] from the line contained integers
   *
   * @param line line of space separated values
   * @return Array[Int]
   */
  def createIntArrayFrom(line: String): Array[Int] = {
    val strArray = line.split("""[ ]{1,20}""")
    // Tokens with no digit are dropped, so labels between numbers are ignored.
    strArray.filter(p => numberPattern.findFirstIn(p).isDefined).map(p => p.toInt)
  }

  /**
   * Calculate necessary memory amount, which is estimated from guv size
   * and file size.
   *
   * @return necessary memory amount
   */
  def calcNecessaryMemoryAmount(): Int = {

    /** solvent guv byte */
    val guvSize = 9L * gridTotalNum * solventSiteNumber
    /** population size */
    val populationSize = guvSize
    /** linkedlist buffer */
    val bufferSize = 47L * gridTotalNum
    /** shellIndices Array */
    val shellIndicesSize = 80000000L
    /** total memory amount */
    val totalAmount =
      (guvSize + populationSize + bufferSize * 2 +
        shellIndicesSize + guvFileSize) / 1000000.0
    // The fractional megabytes are truncated here.
    totalAmount.toInt

  }

  /**
   *
   * Calculate optimal memory amount of JVM heap size.
   * This is calcurated by exponentiation with 2.
   *
   * @param necessaryMemAmount necessary memory amount [MB]
   * @return optimal memory amount [MB]
   */
  def calcOptimalMemoryAmount(necessaryMemAmount: Int): Int = {
    // The result is at least 2 and never below the input, e.g. 210 gives 256 and 256 stays 256.
    var optimalMemAmount = 2
    while (optimalMemAmount < necessaryMemAmount)
      optimalMemAmount = optimalMemAmount * 2
    optimalMemAmount
  }

  /** *
   *
   * Initialization Shell.
   * If OS is Windows, shell is "cmd /c ".
   *
   * @return shell ("" or "cmd /c ")
   */
  def initShell(): String = {
    val winPattern = """(Windows).*""".r
    osName match {
      case winPattern(_) => "cmd /c "
      case _ => ""
    }
  }

}
