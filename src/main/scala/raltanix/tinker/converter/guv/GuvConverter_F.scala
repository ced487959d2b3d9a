package raltanix.tinker.converter.guv

import java.io.File

import raltanix.tinker.converter.guv.pltfile.PltFile
import raltanix.tinker.converter.guv.pltn.PLTN

class GuvConverter_F(_filePath: String) extends Runnable {
  val inputFilePath: String = _filePath
  var atomNumber: Long = 0L
  var solvNumber: Int = 0

  var solventGenerator: PLTN = new PLTN(inputFilePath)
  /**
   * An unset ST_HOME (null) falls to the last case, so guv2plt becomes the relative path
   * "bin/guv2plt". Otherwise a trailing slash is ensured, e.g. "/opt/st" gives
   * "/opt/st/bin/guv2plt".
   */
  val stHome: String = System.getenv("ST_HOME") match {
    case home: String if home.last == '/' => home
    case home: String if home.last != '/' => home + "/"
    case _ => ""
  }
  val guv2plt: String = stHome + "bin/guv2plt"

  override def run(): Unit = {
    import sys.process._
    // execute guv2plt & pltfile programs

    val beginTime = System.currentTimeMillis()
    val inputFile = new File(inputFilePath)
    if (inputFile.exists()) {
      // convert guv to txt with the external program
      println("Start [guv->txt] with fortran program")
      // The .! call blocks until guv2plt exits, so the txt files exist before the pltfile threads
      // start.
      Seq(guv2plt, inputFilePath).!

      // create pltfile thread
      val pltFileThreadArray: Array[Thread] = this.startPltFile(inputFilePath)
      println("Start join[txt->plt]")
      pltFileThreadArray.foreach((t: Thread) => {
        t.join()
      })
      val endTime = System.currentTimeMillis()
      println(inputFile.getName + " : " + (endTime - beginTime))
    }
  }

  /**
    * start pltn = converter from guv to txt
    *
    * @param filePath .guv file path
    * @return created thread
    */
  def startPLTN(filePath: String): Thread = {
    val newThread = new Thread(solventGenerator)
    newThread.start()
    newThread
  }

  /**
    * start pltfile = converter from txt to plt
    *
    * @param filePath .guv file path. Used to build the txt and plt file paths
    * @return Thread array of pltFile program
    */
  def startPltFile(filePath: String): Array[Thread] = {
    var threadArray = Array[Thread]()
    // guv2plt, not the PLTN here, wrote the text files: one a solvent site, numbered from 0
    solvNumber = Iterator.from(0).takeWhile(i => new File(filePath.replace(".guv", "-" + i + ".txt")).exists).length
    for (index <- 0 until solvNumber by 1) {
      // Only ".guv" is replaced, so a path without it leaves both names equal to the input path.
      val pltGenerator = new PltFile(filePath.replace(".guv", "-" + index + ".txt"),
        filePath.replace(".guv", "-" + index + ".plt"))
      val newThread = new Thread(pltGenerator)
      newThread.start()
      threadArray :+= newThread
    }
    threadArray
  }
}
