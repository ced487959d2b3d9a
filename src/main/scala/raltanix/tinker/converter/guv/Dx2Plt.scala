package raltanix.tinker.converter.guv

import scala.sys.process._
import raltanix.tinker.converter.guv.pltfile._
import java.io.File

object Dx2Plt {

  /**
   * Unset ST_HOME leaves the prefix empty, so dx2txt is looked up as bin/dx2txt relative to the
   * working directory.
   */
  val stHome = { var s = System.getenv("ST_HOME"); if (s == null || s.isEmpty)"" else if (s.last == '/') s else s + "/" }

  var atomNumber = 0L
  /**
   * Convert dx grid file to plt file style.
   */
  def main(args: Array[String]): Unit = {

    if (args.length == 0) {
      println("[Error]Input file is not specified!!")
      println("(e.g.)scala Dx2Plt 1rvb.MG.1.dx")
      return
    }

    //for just calculate elapsed time.
    val beginTime = System.currentTimeMillis()

    val inputFile = new File(args(0))

    if (inputFile.exists()) {
      println("Start join[dx->txt]")
      // This must finish before startPltFile, because PltFile reads the .txt that dx2txt writes;
      // the ! call blocks until the process exits. A failed dx2txt stops the conversion.
      if (convertDx2Text(inputFile.getAbsolutePath) != 0) {
        println("[Error]dx2txt failed for " + inputFile.getName)
        System.exit(1)
      }
      //Convert text to plt file
      val pltFileThread = startPltFile(inputFile.getAbsolutePath)

      println("Start join[txt->plt]")
      // Joining makes the printed elapsed time include the plt step.
      pltFileThread.join
      val endTime = System.currentTimeMillis()

      println(inputFile.getName + " : " + (endTime - beginTime))

    }

  }

  /**
   *convert dx file style 2 text file style with the external dx2txt program
   */
  def convertDx2Text(filePath: String): Int = {
    val programPath = stHome + "bin/dx2txt"			//program path is fixed
    val strExec = Seq(programPath, filePath)
    strExec !
  }

  /**
   *convert text file to plt file style.
   */
  def startPltFile(filePath: String): Thread = {

    // Output names come from the input path, e.g. 1rvb.MG.1.dx gives 1rvb.MG.1.txt and
    // 1rvb.MG.1.plt.
    val pltGenerator = new PltFile(filePath.stripSuffix(".dx") + ".txt", filePath.stripSuffix(".dx") + ".plt")

    val newThread = new Thread(pltGenerator)
    newThread.start

    return newThread
  }

}
