/*
 * Converts a 3D grid distribution file (.guv or .dx) into PDB output by passing grid values, a
 * number density, grid geometry and shell indices to distance-based placement runnables. main
 * parses the arguments into this object's shared fields and then picks a reader by file extension,
 * so the create methods rely on main having set guvFile and molar first. For .guv input, one
 * thread is started per valid solvent site and all of them are joined before returning; .dx input
 * uses a single thread. Shell indices are read from conf files under the ST_HOME directory.
 */
package raltanix.tinker.converter.guv

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader

/**
 * Place fluid atoms to the positions having high potential with adjusting fluid number density
 * based on potential order
 *
 */
object ScalaPlacevent_DistanceBased {

  /**
   * Stays null until main assigns it from the first argument.
   */
  private[this] var guvFile: File = null
  private[this] var molar: Double = 0
  /**
   * 1 mol/L is 6.0221415e23 particles per 1e27 cubic Angstrom, so 5.5 M gives 5.5 * 0.00060221415
   * = 0.003312 per cubic Angstrom.
   */
  private[this] final val concFactor: Double = 0.00060221415 //Unit: /(cubic Angstrom)
  private[this] var concentration: Double = 0
  /**
   * Used when only two arguments are given; a third argument overrides it.
   */
  private[this] var grCutOff = 1.5
  /**
   * solvent site name to be processed
   * e.g. 0/1/2/3/4 .."All"
   */
  private[this] var solvSiteNumberList: Array[String] = Array("All") // this String of array enables users to select solvent site (e.g. "1", "12", "135")

  def main(args: Array[String]) {

    args.length match {
      case 2 => {
        guvFile = new File(args(0))
        molar = args(1).toDouble
      }
      case 3 => {
        guvFile = new File(args(0))
        molar = args(1).toDouble
        grCutOff = args(2).toDouble
      }
      case 4 => {
        guvFile = new File(args(0))
        molar = args(1).toDouble
        grCutOff = args(2).toDouble
        // Each character becomes one site name, so "1234" becomes "1", "2", "3", "4"; a
        // multi-digit site name cannot be given this way.
        solvSiteNumberList = args(3).toCharArray().map(p => p.toString)
      }
      case _ => {
        println("[Error] Invalid number of comamnd line arguments")

        println("(format) scala ScalaPlacevent [guv file path]  [molar] [gr cutoff]  [solventNumberList to be processed]")
        println("(e.g.) scala ScalaPlacevent 1rvb.guv  5.5 12.0  1234")
        println("(e.g.) scala ScalaPlacevent 1rvb.O.1.dx  5.5 12.0")
        return
      }
    }

    // A missing input file ends the program with no message.
    if (!guvFile.exists()) {
      return
    }

    val absolutePath = guvFile.getAbsolutePath
    // A file ending in neither extension is ignored and produces no output.
    if (absolutePath.endsWith(".guv")) {
      //For guv file
      createAtomListFromGuv()
    } else if (absolutePath.endsWith(".dx")) {
      //For Dx file
      createAtomListFromDx()
    }

  }

  def createAtomListFromGuv() {
    // Computed here rather than at field initialisation because it depends on molar, which main
    // sets.
    concentration = molar * concFactor

    println("===========================")
    println("Reading file...")
    println("===========================")
    val guvReader = new GuvReader(guvFile, solvSiteNumberList)
    guvReader.readGuv()

    val guvList = guvReader.getGuvList()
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

    //Create atom list for each solvent site for multi-threading
    var threadArray: Array[Thread] = Array.empty[Thread]
    validSolventIndices.foreach(solvIndex => {
      // For example, "1rvb.guv" with site 2 gives "1rvb_distanceBased_2.pdb", so each site thread
      // writes to its own file.
      val outFileName = guvFile.getAbsolutePath.replace(".guv", "_distanceBased_" + solvIndex + ".pdb")
      // Each element of guvList is indexed by solvent site; this takes one site's value at every
      // grid point.
      val gr = guvList.map(array => array(solvIndex))
      val newGUV2Crd = new GUV2Crd_DistanceBased(outFileName, gr, concentration, resolution, gridNum3d, shellIndices, grCutOff, origin, solvIndex)
      val newThread = new Thread(newGUV2Crd)
      newThread.start()
      threadArray :+= newThread
    })

    // All threads are started before any is joined, so the sites run concurrently while this
    // method waits for every one to finish.
    threadArray.foreach(thread => thread.join())

  }

  def createAtomListFromDx() {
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

    val outFileName = guvFile.getAbsolutePath.replace(".dx", ".pdb")

    println("===========================")
    println("Placing atom by population...")
    println("===========================")

    //3D
    val newGUV2Crd = new GUV2CrdAmber_DistanceBased(outFileName, gUV, concentration, resolution, gridNum3d, shellIndices, grCutOff, origin)
    val newThread = new Thread(newGUV2Crd)
    newThread.start()
    // Joining right after starting means the .dx work runs on a separate thread but not alongside
    // anything else.
    newThread.join()

  }

  def getShellIndicesFromFile_Old(): Array[Array[Int]] = {
    //Read conf/shell.dat
    val envHome = System.getenv("ST_HOME")
    // When ST_HOME is unset, the path is relative to the working directory; otherwise a slash is
    // appended if the value lacks one.
    val stHome = if (envHome == null) {
      ""
    } else {
      if (envHome.last == '/') {
        envHome
      } else if (envHome.last != '/') {
        envHome + "/"
      } else {
        ""
      }
    }

    val shellFile = new File(stHome + "conf/shell.dat")

    val fis = new FileInputStream(shellFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)

    var crdList: Array[Array[Int]] = Array.empty[Array[Int]]
    var buffer = br.readLine
    var bigBuffer = new StringBuffer
    var dataNum = 0;
    val step = 512

    while (buffer != null) {
      bigBuffer.append(buffer)
      bigBuffer.append("\n")
      // dataNum is checked before it is incremented, so the first line is parsed alone and the
      // buffer is then flushed every 512 lines; the block after the loop parses whatever remains.
      if (dataNum % step == 0) {
        crdList ++= create2DIntArrayFrom(bigBuffer.toString)
        bigBuffer = new StringBuffer
      }
      dataNum += 1
      buffer = br.readLine
    }

    if (bigBuffer.length() > 0) {
      crdList ++= create2DIntArrayFrom(bigBuffer.toString)
      bigBuffer = null
    }

    br.close

    // Blank lines parse to empty rows and are dropped here, along with any row that does not hold
    // exactly three integers.
    crdList.filter(crd => crd.length == 3)
  }

  def getShellIndicesFromFile(): Array[Array[Array[Int]]] = {
    //Read conf/shellIndices.xml
    val envHome = System.getenv("ST_HOME")
    val stHome = if (envHome == null) {
      ""
    } else {
      if (envHome.last == '/') {
        envHome
      } else if (envHome.last != '/') {
        envHome + "/"
      } else {
        ""
      }
    }

    val shellFile = new File(stHome + "conf/shellIndices.xml")
    val shellReader = new ShellIndicesReader(shellFile)
    val crdList = shellReader.readShellIndices()

    crdList
  }

  /**
   * Tokens are split on runs of spaces only; the empty leading token from an indented line is
   * dropped, and any non-integer token throws NumberFormatException.
   */
  val createIntArrayFrom: String => Array[Int] = (line: String) => line.split("[ ]{1,20}").filter(p => p != "").map(p => p.toInt)
  /**
   * Splits a multi-line block into rows and parses each row the same way as createIntArrayFrom.
   */
  val create2DIntArrayFrom: String => Array[Array[Int]] = (line: String) => {
    val lineData = line.split("\n")
    lineData.map(array => array.split("[ ]{1,20}").filter(p => p != "").map(p => p.toInt))
  }

}
