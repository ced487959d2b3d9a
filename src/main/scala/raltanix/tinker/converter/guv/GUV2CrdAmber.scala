package raltanix.tinker.converter.guv

import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.io.BufferedWriter

import raltanix.tinker.converter.guv.storage.AtomInfo

/**
 * @param _fileName output file name, the file should contain atomic coordinate information of solvent
 * @param _gUV g(u,v,w), 3d position dependent water number density
 * @param _concentration bulk water concentraion given in the unit of 1/cubic angstroms
 * @param _res resolution xres, yres, and zres in the u, v, and w directions
 * @param _gridNum3d the number of grids in u, v, and w directions
 * @param _shellIndices shell indices for the placement algorithm
 * @param _grCutOff cutoff of g(u,v,w) below which we ignore
 * @param _origin the origin of the first grid point
 * 
 * [Placement algorithm]
 * 1. To find the voxel with the maximum population in the grid where the population is
 * defined as the voxel density multiplied by the voxel volume
 * 2. To place a water molecule at this voxel.
 * 3. Removing one molecule worth of population from the shells around this voxel,
 *    shell by shell, scaling down the population of the last shell touched.
 * 4. To FIND the next voxel with the maximum population and repeat the steps 2 & 3
 *    until the g(u,v,w) of the placed voxel falls below the cutoff.
 */
class GUV2CrdAmber(
    _fileName:String, 
    _gUV:Array[Double], 
    _concentration:Double, 
    _res:Array[Double], 
    _gridNum3d:Array[Int], 
    _shellIndices:Array[Array[Array[Int]]], 
    _grCutOff:Double, 
    _origin:Array[Double]) extends Runnable{ 
  
  private[this] val outFileName = _fileName
  private[this] val gUV = _gUV
  private[this] var concentration = _concentration
  private[this] val resolution = _res
  private[this] val gridNum3d = _gridNum3d
  private[this] val shellIndices = _shellIndices
  private[this] val origin = _origin
  
  private[this] val gridVolume = resolution.reduceLeft(_ * _)   // grid volume in cubic angstroms
  private[this] var population = Array.empty[Double]  // population array, in super cell scale
  private[this] var totalPopulation:Double = 0
  
  private[this] var grCutOff = _grCutOff              // gr cut off.
  private[this] val bulkVoxelPop = gridVolume * concentration
  
  private[this] var atomList = Array.empty[AtomInfo]
  
  // methods
  override def run(): Unit = {
    // The order is fixed: placement needs the population array, and the file needs the atom list.
    convertGUV2Population()
    convertPopulation2XYZ()
    writeToFile()
  }
  
  /**
   * g = 1 means bulk density. With 0.5 Å spacing the voxel volume is 0.125 Å³, and at 0.0334 /Å³
   * the bulk voxel population is about 0.0042.
   */
  private[this] val toPopulation: Double => Double = gr => { gr * bulkVoxelPop }
  
  def convertGUV2Population(): Unit = {
    // do the multiplication in the whole unit cell
    population = gUV.map(toPopulation)
    totalPopulation = population.sum
    println(s"# Grid num is ${gridNum3d.mkString(" ")}")
    println(s"# Origin is ${origin.mkString(" ")}")
    println(s"# Volume of each voxel is $gridVolume cubic angstroms")
    println(s"# The population is approximately $totalPopulation within the given grid")
  }
  
  def convertPopulation2XYZ(): Unit = {
    var isFinished = false
    var cIndex = 0 // count index
    var seqID = 0;
    while(!isFinished){
      // Every 20 atoms share a sequence ID: atoms 1–20 get 1, atoms 21–40 get 2.
      if(cIndex % 20 == 0) seqID = seqID + 1
      cIndex = cIndex + 1
      // find the index for maximum value in population array
      val maxPop = population.max
      // On ties, indexOf returns the first voxel holding the maximum.
      val gIndex = population.indexOf(maxPop)
      // get 3d indices for the found max value
      val Index3dForMaxVal = get3dIndexFrom(gIndex)
      // One molecule's worth of population is removed per placed atom.
      var remainder = 1.0
      var indexRadius = 0
      while (remainder > 0) {
        val availablePopulation = this.getPopulationFromShell(shellIndices(indexRadius), Index3dForMaxVal)
        if (indexRadius >= shellIndices.length) {
          remainder = -1.0
          isFinished = true
          // print out warnning information
          println("####################################################")
          println("[Error]Population search went outside maximum shell size!!")
          println("You may want to try again with a higher concentration.")
          println("####################################################")
        }
        // Part of a shell covers what is left: the shell is scaled to keep the excess. With 1.6
        // available and 0.4 left, fraction = 1.2/1.6 = 0.75. The remainder > -1 test skips this
        // once the -1 sentinel is set.
        if (availablePopulation > remainder && remainder > -1) {
          val fraction = (availablePopulation - remainder) / availablePopulation
          remainder = 0
          this.updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, fraction)
        } //end of if
        else if (remainder > -1) {
          // The whole shell is needed, so it is emptied and the search moves one shell outward.
          this.updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, 0)
          remainder = remainder - availablePopulation
          indexRadius = indexRadius + 1

          // Running out of shells sets remainder to -1, which ends the inner loop and, through
          // isFinished, the outer one.
          if (indexRadius >= shellIndices.length) {
            remainder = -1.0
            isFinished = true
            // print out warnning information
            println("####################################################")
            println("[Error]Population search went outside maximum shell size!!")
            println("You may want to try again with a higher concentration.")
            println("Remainder is less than -1e0")
            println("####################################################")
          }
        } //end of else if 
        
      }//end of while-inner
      
      // Add to crd file
      println("Current number of placed atom:" + cIndex)
      // get current g_ur
      val originalGuv = gUV{gIndex}
      // This is g at the voxel after earlier removals, while originalGuv is the input value. They
      // differ once a nearby shell has been scaled.
      val placedGuv = maxPop / bulkVoxelPop
      // add an atom
        val newAtom = new AtomInfo()
        newAtom.setAtomID(cIndex)
        newAtom.setSequenceID(seqID)
        newAtom.setAtomSymbol("X")
        newAtom.setAtomName("X")
        newAtom.setResidueName("SOL")
        newAtom.setAuthChainID("Z")
        newAtom.setXCoordinate(this.getCrdFrom(Index3dForMaxVal(0), 0))
        newAtom.setYCoordinate(this.getCrdFrom(Index3dForMaxVal(1), 1))
        newAtom.setZCoordinate(this.getCrdFrom(Index3dForMaxVal(2), 2))
        newAtom.setOccupancy(originalGuv)
        newAtom.setTempFactor(placedGuv)
        
        atomList :+= newAtom

      
      // The cutoff is tested after the atom is added, so the last atom written is the first one
      // whose g falls below the cutoff.
      if(originalGuv < grCutOff || originalGuv - grCutOff < 0.0d) isFinished = true
    }//end of while-outer
  }
  
  def getGIndex(x:Int,y:Int,z:Int):Int = {
    // Flat index with z varying fastest. With gridNum3d (4,5,6), (1,2,3) gives 3 + 2*6 + 1*30 =
    // 45.
    return( z + y * gridNum3d(2) + x * gridNum3d(2) * gridNum3d(1) )
  }
  
  def get3dIndexFrom(gIndex:Int):Array[Int] = {
    // get x_index
    val x = gIndex / (gridNum3d(2) * gridNum3d(1))
    val remainderForX = gIndex % (gridNum3d(2)* gridNum3d(1))
    // get y_index
    val y = remainderForX / gridNum3d(2)
    val remainderForY = remainderForX % gridNum3d(2)
    // get z_index
    val z = remainderForY
    return Array(x,y,z)
  }
  
  private[this] val getPopulationFromShell = (shell:Array[Array[Int]], maxIndex:Array[Int]) => {
    var popSum:Double = 0.0
    shell.foreach { shellItem => 
      val x:Int = maxIndex(0) + shellItem(0)
      val y:Int = maxIndex(1) + shellItem(1)
      val z:Int = maxIndex(2) + shellItem(2)
      val gIndex:Int = getGIndex(x,y,z)
      // Offsets that fall outside the grid count as a full bulk voxel.
      if(gIndex >= 0 && gIndex < population.length && y >= 0 && y < gridNum3d(1) && z >= 0 && z < gridNum3d(2)){
        popSum = popSum + population(gIndex) 
      }
      else {
        // use population of bulk water for the missing voxel
        popSum = popSum + bulkVoxelPop;
      }
    }
    popSum
  }
  
  private[this] val updatePopulationWithShell = (shell:Array[Array[Int]], maxIndex:Array[Int], fraction:Double) => {
    shell.foreach { shellItem => 
      val x:Int = maxIndex(0) + shellItem(0)
      val y:Int = maxIndex(1) + shellItem(1)
      val z:Int = maxIndex(2) + shellItem(2)
      val gIndex = getGIndex(x,y,z)
      // Voxels outside the array are left as they are. Only population changes, never gUV.
      if(gIndex >= 0 && gIndex < population.length && y >= 0 && y < gridNum3d(1) && z >= 0 && z < gridNum3d(2)) population{gIndex} = (population{gIndex} * fraction)
    }
  }
  
  /**
   * The coordinate is the grid point itself, origin + index*res. Index 4 at 0.5 Å from origin -10
   * gives -8.
   */
  private[this] val getCrdFrom = (index:Int, dimension:Int) => {
    // distance from original of super cell
    val diffFromOrigin = index * resolution(dimension)
    (origin(dimension) + diffFromOrigin)
  }
  
  /**
   * Coordinate conversion measured from the center grid index instead of the origin.
   * It is not used; getCrdFrom is the one in use.
   */
  private[this] val getCrdFrom_Wrong = (index:Int, dimension:Int) => {
    // get difference based on center index
    val diffFromOriginGrid = index - gridNum3d(dimension)/2 
    val fullEstimateNum = diffFromOriginGrid match {
      case -1 => 0
      case 0 => 0
      case x if (x > 0) => x - 1
      case x if (x < -1) => x.abs - 1
    }
    val factor = diffFromOriginGrid match {
      case x if (x < 0) => -1
      case _ => 1
    }
    // distance from original of super cell
    val diffFromOrigin = fullEstimateNum * resolution(dimension) + resolution(dimension)/2
    (origin(dimension) + factor*diffFromOrigin)
  }
  
  def writeToFile(): Unit = {
    val fos = new FileOutputStream(outFileName);
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)
    println("===========================")
    println("Wrtiting to file...")
    println("===========================")
    // write header
    bw.write("HEADER PDB from GUV")
    bw.newLine()
    bw.write("# Concentration (#/A^3) = ")
    bw.write( concentration.toString())
    bw.newLine()
    bw.write("# g(r) threshold is >=")
    bw.write( grCutOff.toString())
    bw.newLine()
    bw.write("# Grid num is ")
    bw.write(gridNum3d.mkString(" "))
    bw.newLine()
    bw.write("# Volume of each voxel is ")
    bw.write( gridVolume + " cubic angstroms")
    bw.newLine()
    bw.write("# The population is approximately ")
    bw.write( totalPopulation.toString() )
    bw.write(" within the given grid")
    bw.newLine()
    // write data
    atomList.foreach { atom => 
      bw.write(atom.toPDBFormat())
      bw.newLine()
    }
    // Closing flushes the buffered writers. Without it, the tail of the file can be lost.
    bw.close()
  }
  
}//end of class
