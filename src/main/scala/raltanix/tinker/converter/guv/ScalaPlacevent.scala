/*
 * Reads a 3D solvent distribution grid from a .guv or .dx file, loads shell index offsets from a
 * file under ST_HOME, and passes the grid to placement workers that write PDB files. main parses
 * the arguments into the object's shared mutable fields, and the two create methods read those
 * fields, so main's assignments must come before either runs. For .guv input, each valid solvent
 * site gets its own thread running GUV2Crd on that site's column of the grid. For .dx input, a
 * single GUV2CrdAmber thread runs. Both methods wait for their threads to finish before returning.
 */
package raltanix.tinker.converter.guv

import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.BufferedReader
import java.io.BufferedInputStream

object ScalaPlacevent {
  private[this] var guvFile: File = null;
  private[this] var molar = 0.0;
  /**
   * Multiplying molar by this gives the concentration passed to the workers, e.g. 5.5 gives 5.5 *
   * 0.00060221415 ≈ 0.003312.
   */
  private[this] val concFactor = 0.60221415 / 1000.0; //1/(e-4 * A^3) unit
  private[this] var concentration = 0.0
  private[this] var grCutOff = 1.5
  /**
   * With four arguments, each character of the fourth becomes one entry, so "1234" gives
   * "1","2","3","4" and a site number above 9 cannot be given.
   */
  private[this] var solvSiteNumberList: Array[String] = Array("All")

  /**
   * Splits on runs of spaces, drops the empty token left by leading spaces, and parses each token,
   * so " 1  -2 3" gives Array(1, -2, 3); a non-integer token throws NumberFormatException.
   */
  val createIntArrayFrom = (line: String) => line.split("[ ]{1,20}").withFilter { _ != "" }.map(_.toInt)
  /**
   * Applies the same parsing to each newline-separated line, giving one row per line.
   */
  val create2DIntArrayFrom = (line: String) => line.split("\n").map { lineItem => lineItem.split("[ ]{1,20}").withFilter { _ != "" }.map(_.toInt) }

  def main(args: Array[String]): Unit = {
    // Any field the argument count does not cover keeps its default, e.g. two arguments leave
    // grCutOff at 1.5 and every site selected.
    args.length match {
      case 2 =>
        guvFile = new File(args(0))
        molar = args(1).toDouble
      case 3 =>
        guvFile = new File(args(0))
        molar = args(1).toDouble
        grCutOff = args(2).toDouble
      case 4 =>
        guvFile = new File(args(0))
        molar = args(1).toDouble
        grCutOff = args(2).toDouble
        solvSiteNumberList = args(3).toCharArray().map { p => p.toString() }
      case _ =>
        println("[Error] Invalid number of comamnd line arguments")
        println("(format) scala ScalaPlacevent [guv file path]  [molar] [gr cutoff]  [solventNumberList to be processed]")
        println("(e.g.) scala ScalaPlacevent 1rvb.guv  5.5 12.0  1234")
        println("(e.g.) scala ScalaPlacevent 1rvb.O.1.dx  5.5 12.0")
        return
    }

    // A missing input file ends the run without a message.
    if (!guvFile.exists()) {
      return
    }
    val absolutePath = guvFile.getAbsolutePath()
    // Only these two extensions start any processing; any other path does nothing.
    if (absolutePath.endsWith(".guv")) {
      createAtomListFromGuv()
    } else if (absolutePath.endsWith(".dx")) {
      createAtomListFromDx()
    }
  }

  def createAtomListFromGuv(): Unit = {

    concentration = molar * concFactor
    println("===========================")
    println("Reading file...")
    println("===========================")
    val guvReader = new GuvReader(guvFile, solvSiteNumberList)
    guvReader.readGuv()
    val gUV = guvReader.getGuvList()
    val resolution = guvReader.getResolution()
    val gridNum3d = guvReader.getGridNum3d()
    val validSolventIndices = guvReader.getValidSolventIndices()
    val origin = guvReader.getOrigin()
    val shellIndices = getShellIndicesFromFile()
    println("Shell indices length:" + shellIndices.length)
    System.gc()
    println("===========================")
    println("Placing atom by population...")
    println("===========================")
    var threadArray = Array.empty[Thread]
    validSolventIndices.foreach { solvIndex =>
      // String.replace changes every ".guv" in the path, not only the extension.
      val outFileName = guvFile.getAbsolutePath().replace(".guv", "_" + solvIndex + ".pdb")
      // Each gUV row holds the values for one grid point, so this takes solvent site solvIndex
      // from every row.
      val gr = gUV.map(array => array(solvIndex)) //GUV for the solvent site
      val newGUV2Crd = new GUV2Crd(outFileName,
        gr,
        concentration, resolution, gridNum3d, shellIndices, grCutOff, origin, solvIndex)
      val newThread = new Thread(newGUV2Crd)
      newThread.start()
      threadArray = threadArray :+ newThread
    }

    // Joining every thread keeps the method from returning before all PDB files are written.
    threadArray.foreach { thread => thread.join() }
  }

  def createAtomListFromDx(): Unit = {

    concentration = molar * concFactor
    println("===========================")
    println("Reading file...")
    println("===========================")
    val dxReader = new DxReader(guvFile)
    dxReader.readDx()
    val gUV = dxReader.getGuvList()
    val resolution = dxReader.getResolution()
    val gridNum3d = dxReader.getGridNum3d()
    val origin = dxReader.getOrigin()
    val shellIndices = getShellIndicesFromFile()
    println("Shell indices length:" + shellIndices.length)
    val outFileName = guvFile.getAbsolutePath().replace(".dx", ".pdb")
    println("===========================")
    println("Placing atom by population...")
    println("===========================")
    val newGUV2Crd = new GUV2CrdAmber(outFileName,
      gUV,
      concentration,
      resolution,
      gridNum3d,
      shellIndices,
      grCutOff, origin)
    val newThread = new Thread(newGUV2Crd)
    newThread.start()
    newThread.join()
  }

  def getShellIndicesFromFile_Old(): Array[Array[Int]] = {
    // An unset ST_HOME gives "", so the shell file is resolved against the working directory;
    // otherwise a trailing "/" is ensured.
    val stHome = System.getenv("ST_HOME") match {
      case null => ""
      case home => if (home.last.equals('/')) { home } else if (!home.last.equals('/')) { home + "/" } else { "" }
    }
    val shellFile = new File(stHome + "conf/shell.dat")
    val fis = new FileInputStream(shellFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)

    var crdList = Array.empty[Array[Int]]
    var buffer = ""
    var bigBuffer = new StringBuffer()
    var dataNum = 0
    val step = 512
    while ( { buffer = br.readLine(); buffer != null }) {
      bigBuffer.append(buffer)
      bigBuffer.append("\n")

      // dataNum is still 0 on the first line, so that line is parsed alone, then the buffer is
      // flushed after every 512 further lines.
      if ((dataNum % step) == 0) {
        crdList = crdList ++ create2DIntArrayFrom(bigBuffer.toString())
        bigBuffer = new StringBuffer()
      }
      dataNum = dataNum + 1
    }

    // Parses the lines left over after the last flush.
    if (bigBuffer.length() > 0) {
      crdList = crdList ++ create2DIntArrayFrom(bigBuffer.toString())
      bigBuffer = null
    }

    br.close()
    //remove shells with 1 or 2 indices
    val validCrdList = crdList.filter { crd => crd.length == 3 }
    validCrdList
  }

  def getShellIndicesFromFile(): Array[Array[Array[Int]]] = {

    val stHome = System.getenv("ST_HOME") match {
      case null => ""
      case home => if (home.last.equals('/')) { home } else if (!home.last.equals('/')) { home + "/" } else { "" }
    }
    // The shell indices come from ShellIndicesReader as groups of integer triples.
    val shellFile = new File(stHome + "conf/shellIndices.xml")
    val shellReader: ShellIndicesReader = new ShellIndicesReader(shellFile)
    val crdList = shellReader.readShellIndices()

    crdList
  }
}
