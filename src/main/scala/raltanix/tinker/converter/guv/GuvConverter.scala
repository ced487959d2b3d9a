package raltanix.tinker.converter.guv

import java.io.File

import raltanix.tinker.converter.guv.pltfile.PltFile
import raltanix.tinker.converter.guv.pltn.PLTN

/**
  * NOT use Fortran but use Scala only
  */
class GuvConverter(_filePath: String) extends Runnable {
  val inputFilePath: String = _filePath
  var atomNumber: Long = 0L
  var solvNumber: Int = 0

  var solventGenerator: PLTN = new PLTN(inputFilePath)

  override def run(): Unit = {
    // execute pltn & pltfile programs

    val beginTime = System.currentTimeMillis()
    val inputFile = new File(inputFilePath)
    if (inputFile.exists()) {
      // create pltn thread
      val pltnThread: Thread = startPLTN(inputFilePath)
      println("Start join[guv->txt]")
      // The join must finish before startPltFile, which reads the solvent count from
      // solventGenerator and opens the txt files PLTN writes. Join also makes the thread's writes
      // visible here.
      pltnThread.join()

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
    // A file name with no dot keeps the whole path as the base. For "run/x.guv" and index 0, the
    // files are "run/x-0.txt" and "run/x-0.plt".
    val lastDotIndex = filePath.lastIndexOf(".")
    val lastSepIndex = math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\'))
    val basePath = if (lastDotIndex > lastSepIndex) filePath.substring(0, lastDotIndex) else filePath
    var threadArray = Array[Thread]()
    solvNumber = solventGenerator.getSolvNumber()
    // A count of zero yields an empty array and starts no threads.
    for (index <- 0 until solvNumber by 1) {
      val pltGenerator = new PltFile(basePath + "-" + index + ".txt",
        basePath + "-" + index + ".plt")
      val newThread = new Thread(pltGenerator)
      newThread.start()
      threadArray :+= newThread
    }
    threadArray
  }
}
