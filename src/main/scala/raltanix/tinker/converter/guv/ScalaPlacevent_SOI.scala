/*
 * Converts a solvent distribution grid file into a PDB file of placed water molecules. main fills
 * the shared fields from the command-line arguments and checks the file's extension.
 * createAtomListFromGuv then reads the grid through GuvReader_SOI. It loads shell indices and
 * Euler angle triplets from files under ST_HOME and passes them, with the oxygen and hydrogen site
 * columns, to GUV2Crd_SOI. That converter runs on its own thread, which is joined before
 * returning.
 */
package raltanix.tinker.converter.guv
import java.io.File
import raltanix.tinker.converter.guv.storage.Vector3D

object ScalaPlacevent_SOI {

  /**
   * Fields shared by main and createAtomListFromGuv; main must set them before the reader runs.
   */
  private[this] var guvFile: File = null
  private[this] var molar = 0.0
  /**
   * Turns mol/L into molecules per cubic angstrom, e.g. 5.5 M gives 5.5 * 0.00060221415 =
   * 0.003312177825.
   */
  private[this] final val concFactor = 0.00060221415 // 1 mol/L = 0.00060221415 /A^3
  private[this] var concentration = 0.0
  /**
   * Default cutoff and site indices; they are kept when fewer than five arguments are given.
   */
  private[this] var grCutOff = 1.5
  private[this] var oxygenSiteIndex = 1
  private[this] var hydrogenSiteIndex = 2
  
  def main(args: Array[String]): Unit = {
      
    //read command line arguments
    args.length match {
      // The argument count decides which optional values are overridden, always in the order
      // cutoff, oxygen index, hydrogen index.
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
        oxygenSiteIndex = args(3).toInt
      }
      case 5 => {
        guvFile = new File(args(0))
        molar = args(1).toDouble
        grCutOff = args(2).toDouble
        oxygenSiteIndex = args(3).toInt
        hydrogenSiteIndex = args(4).toInt
      }
      // Any other count prints the usage and returns without reading anything.
      case _ => {
        println("[Error] Invalid number of comamnd line arguments")
        println("(format) scala ScalaPlacevent_SOI [guv file path]  [molar] [gr cutoff]  [index of oxygen site] [index of hydrogen site]")
        println("(e.g.) scala ScalaPlacevent 1rvb.guv  5.5 12.0  1 2")
        return
      }
    }
    
    // A missing file ends the run silently, with no message.
    if(!guvFile.exists()){
      return
    }

    val absolutePath = guvFile.getAbsolutePath
    
    // The extension alone picks the reader; any other extension does nothing.
    if (absolutePath.endsWith(".guv")) {
      createAtomListFromGuv()
    }else if(absolutePath.endsWith(".dx")){
      createAtomListFromDx()
    }
    
    
  }  

  
  def createAtomListFromGuv(): Unit ={
      // Concentration is derived here, so molar must already hold the parsed argument.
      concentration = molar * concFactor
      println("===========================")
      println("Reading file...")
      println("===========================")
      //read guv file and extract required part of information
      val guvReader=new GuvReader_SOI(guvFile, oxygenSiteIndex, hydrogenSiteIndex)
      guvReader.readGuv()
      
      val gUV = guvReader.getGuvList
      val resolution=guvReader.getResolution
      val size =guvReader.getGridNum3d
      val validSolventIndices = guvReader.getValidSolventIndices
      val origin = guvReader.getOrigin()
      
      //Get shell indices for local water placement strategy from file
      val shellIndices = getShellIndicesFromFile()
      println("Shell indices length:" + shellIndices.length)
      
      val soiList = getSOIFromFile()
          
      System.gc()
      
      println("===========================")
      println("Placing atom by population...")
      println("===========================")
      
  		val threadArray = Array.empty[Thread]
      
      //call a guv2crd converter and wait for finish     
      val outFileName = guvFile.getAbsolutePath.replace(".guv", "_HOH.pdb")
      
      // Site indices are 1-based, so index 1 selects column 0 of each grid point's array.
      val guvOxygen = gUV.map{array => { array(oxygenSiteIndex-1) } }
      val guvHydrogen = gUV.map{array => { array(hydrogenSiteIndex-1) } }
      
        val newGUV2Crd = new GUV2Crd_SOI(outFileName, guvOxygen, guvHydrogen, concentration, resolution, size, shellIndices, grCutOff, origin, soiList)
        val thread = new Thread(newGUV2Crd)
        thread.start()
    
      // Blocks until the converter's run finishes, so the method returns only after conversion
      // ends.
      thread.join()
  }
  
  def createAtomListFromDx():Unit = {
  }
  
  def getShellIndicesFromFile(): Array[Array[Array[Int]]] = {
    // Adds a trailing slash, e.g. "st" becomes "st/"; if ST_HOME is unset the conf path is
    // relative to the working directory.
    val stHome = System.getenv("ST_HOME") match{
      case null => ""
      case path if(path.last == '/') => path
      case path if(path.last != '/') => path + "/"
    }
    val shellFile = new File(stHome + "conf/shellIndices.xml")
    val shellReader = new ShellIndicesReader(shellFile)
    val crdList = shellReader.readShellIndices()
    crdList
  }
  
  def getSOIFromFile(): Array[Vector3D] = {
    val stHome = System.getenv("ST_HOME") match{
      case null => ""
      case path if(path.last == '/') => path
      case path if(path.last != '/') => path + "/"
    }
    
    val soiFile = new File(stHome + "conf/eulerAngleTriplet.dat")
    val soiReader = new SOIReader(soiFile)
    val eulerAngles = soiReader.readSOI()
    eulerAngles
  }
    
     // Splits text into lines and each line on runs of spaces, dropping empty tokens, e.g. "1 2\n
     // 3  4" gives [[1,2],[3,4]].
     val create2DIntArrayFrom = (line: String) => {line.split("\n").map { 
                                    array =>{array.split("[ ]{1,20}").filter{ p => p != "" }
                                                                     .map { p => p.toInt }}
                                  }}
     
  /**
   * Leading spaces produce an empty first token, which the filter removes, e.g. "  5 6" gives
   * [5,6].
   */
  val createIntArrayFrom = (line: String) => {
        line.split("[ ]{1,20}").filter { p => p != "" }
                                       .map { p => p.toInt }
      }
      
}
