/*
 * Turns a grid of g(r) values into pseudo-atom positions and writes them as PDB-style text. Each
 * voxel's g value is scaled by the bulk population per voxel. The code then keeps taking the voxel
 * with the highest remaining population and places an atom there. It removes one unit of
 * population from that voxel and from successive shells around it until the unit is used up. The
 * run method must call the three stages in order, because each stage reads fields that the
 * previous one filled.
 */
package raltanix.tinker.converter.guv

import raltanix.tinker.converter.guv.storage._
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.OutputStreamWriter

/**
 * _shellIndices is indexed by shell radius, and each shell holds (x, y, z) offsets from a centre
 * voxel; population, totalPopulation and atomList are the state shared between stages.
 */
class GUV2Crd_DistanceBased(_fileName: String, _gUV: Array[Double], _concentration: Double, _res: Array[Double], _gridNum3d: Array[Int], _shellIndices: Array[Array[Array[Int]]], _grCutOff: Double, _origin: Array[Double], _solvIndex: Int) extends Runnable {
  
    private[this] val outFileName = _fileName
    private[this] val sovIndex = _solvIndex
    
    private[this] val gUV = _gUV
    private[this] var concentration = _concentration
    private[this] val resolution = _res
    private[this] val gridNum3d = _gridNum3d
    private[this] val shellIndices = _shellIndices
    private[this] val origin = _origin
    
    /**
     * Voxel volume is the product of the per-axis resolutions, e.g. 0.5 x 0.5 x 0.5 gives 0.125
     * cubic angstroms.
     */
    private[this] val gridVolume = resolution.reduceLeft { _ * _ }
    
    private[this] var population = Array[Double]()
    private[this] var totalPopulation = 0.0
    
    private[this] var grCutOff = _grCutOff
    
    /**
     * Expected count in a voxel where g equals 1, e.g. 0.125 * 0.0334 gives about 0.0042.
     */
    private[this] val bulkVoxelPop = gridVolume * concentration
    
    private[this] var atomList = Array[AtomInfo]()
    
    val distanceThreshold = (3.0)
    /**
     * Only the x resolution is used, truncated: with resolution 0.5 this gives 6, so shells 0 to 6
     * may be searched.
     */
    val shellThreshold = (distanceThreshold / resolution(0)).toInt
    
    /* Lambda Expressions */
    private[this] val toPopulation = { gr: Double => gr * bulkVoxelPop }
    
    /**
     * Sums population over the shell offsets around the centre. A z outside the grid is caught by
     * the flat-index range check, because x and y are already bounded.
     */
    private[this] val getPopulationFromShell = { (shell: Array[Array[Int]], maxIndex: Array[Int]) => {
        var popList = Array[Double]()
        shell.foreach { shellItem =>
          val x = maxIndex(0) + shellItem(0)
          val y = maxIndex(1) + shellItem(1)
          val z = maxIndex(2) + shellItem(2)
          val gIndex = getGIndex(x, y, z)
          // A voxel that falls outside the grid on any axis counts as bulk, so shells near
          // the edge still find population.
          if(x < 0 || x >= gridNum3d(0) || y < 0 || y >= gridNum3d(1) || gIndex < 0 || gIndex >= population.size) {
            popList :+= bulkVoxelPop
          } else {
            popList :+= population(gIndex)
          }
        }
        popList.sum
      }
    }
    
    /**
     * Scales each in-grid shell voxel by fraction. Out-of-grid voxels are skipped, so bulk counted
     * for them by getPopulationFromShell is never consumed.
     */
    private[this] val updatePopulationWithShell = { (shell: Array[Array[Int]], maxIndex: Array[Int], fraction: Double) => {
        shell.foreach { shellItem =>
          val x = maxIndex(0) + shellItem(0)
          val y = maxIndex(1) + shellItem(1)
          val z = maxIndex(2) + shellItem(2)
          val gIndex = getGIndex(x, y, z)
          if(x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && gIndex >= 0 && gIndex < population.size) { population(gIndex) = population(gIndex) * fraction }
        }
      }
    }
    
    /**
     * Maps a grid index to a coordinate, so index 0 lands exactly on origin.
     */
    private[this] val getCrdFrom = { (index: Int, dimension: Int) => {
      val diffFromOrigin = index * resolution(dimension)
      origin(dimension) + diffFromOrigin
      }
    }

    private[this] val getCrdFrom_Old = { (index: Int, dimension: Int) => {  
      val diffFromOriginGrid = index - gridNum3d(dimension) / 2
      val fullEstimateNum = diffFromOriginGrid match {
        case -1 | 0 => 0
        case _ => {
          if(diffFromOriginGrid > 0) diffFromOriginGrid - 1
          else if(diffFromOriginGrid < -1) Math.abs(diffFromOriginGrid) - 1
          else 0
        }
      }
      val factor = if(diffFromOriginGrid < 0) -1 else 1
      val diffFromOrigin = fullEstimateNum * resolution(dimension) + (resolution(dimension) / 2)
      factor * diffFromOrigin
      }
    }
    
    private[this] val getCrdFrom_New = { (index: Int, dimension: Int) => {
      val diffFromOriginGrid = index - (gridNum3d(dimension) / 2)
      val fullEstimateNum = diffFromOriginGrid match {
        case 0 | 1 => 0
        case _ => {
          if(diffFromOriginGrid > 0) diffFromOriginGrid - 1
          else if(diffFromOriginGrid < -1) Math.abs(diffFromOriginGrid) - 1
          else 0
        }
      }
      val factor = if(diffFromOriginGrid < 0) -1 else 1
      val diffFromOrigin = fullEstimateNum * resolution(dimension) + (resolution(dimension) / 2)
      factor * diffFromOrigin
      }
    }
    
    /* Lambda Expressions End*/

    override def run() = {
      convertGUV2Population()
      convertPopulation2XYZ()
      writeToFile()
    }

    def convertGUV2Population() {
      // Per-voxel population is g times bulkVoxelPop; gUV itself is left unchanged and is read
      // again later.
      population = gUV.map { toPopulation(_) }
      totalPopulation = population.sum
      println("# Grid num is " + gridNum3d.mkString(" "))
      println("# Volume of each voxel is " + gridVolume + " cubic angstroms")
      println("# The population is approximately " + totalPopulation + " within the given grid")
    }

    def convertPopulation2XYZ() {
      var isFinished = false
      var cIndex = 0
      var seqID = 0
      while(!isFinished) {        
        // seqID starts at 1 and increments before every 20th atom: atoms 1 to 20 get 1, and atoms
        // 21 to 40 get 2.
        if(cIndex % 20 == 0) seqID += 1
        cIndex += 1
        val maxPop = population.max
        // On ties, indexOf picks the first voxel in flat order.
        val gIndex = population.indexOf(maxPop)
        val Index3dForMaxVal = get3dIndexFrom(gIndex)
        var remainder = 1.0
        var indexRadius = 0
        
        // One unit of population must be removed for each placed atom, working outward shell by
        // shell from the peak.
        while(remainder > 0.0) {
          val availablePopulation = getPopulationFromShell(shellIndices(indexRadius), Index3dForMaxVal)
          if(indexRadius > shellThreshold) {
            remainder = -1.0
            isFinished = true
            println("####################################################")
            println("[Error]Population search went outside maximum shell size!!")
            println("You may want to try again with a higher concentration.")
            println("####################################################")
            // This exit returns before the atom is recorded, so the current peak gets no atom.
            return
          }
          else if(availablePopulation > remainder  && remainder > -1.0) {
            // For example, 1.6 available and 1.0 needed gives fraction 0.375, so each in-grid
            // voxel keeps 37.5% of its value.
            val fraction = (availablePopulation - remainder) / availablePopulation
            remainder = 0.0
            updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, fraction)
          }
          else if(remainder > -1.0){ // availablePopulation is less than or equal to remainder
            // The whole shell is emptied and the rest of the unit is sought in the next shell out.
            updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, 0.0)
            remainder -= availablePopulation
            indexRadius += 1
            if(indexRadius > shellThreshold){
              println("####################################################")
              println("[Error]Population search went outside maximum shell size!!")
              println("You may want to try again with a higher concentration.")
              println("####################################################")
              // Unlike the earlier exit, this leaves the inner loop normally, so the atom below is
              // still added and the outer loop ends.
              remainder = -1.0
              isFinished = true
            }
          }
        }
        // Occupancy holds the voxel's original g value. The temperature factor holds the peak
        // population relative to bulk at the moment it was picked.
        val originalGuv = gUV(gIndex)
        val placedGuv = maxPop / bulkVoxelPop
        
        val newAtom = new AtomInfo()
        newAtom.setAtomID(cIndex)
        newAtom.setSequenceID(seqID)
        newAtom.setAtomSymbol("X")
        newAtom.setAtomName("X")
        newAtom.setResidueName("SOL")
        newAtom.setAuthChainID("Z")
        newAtom.setXCoordinate(getCrdFrom(Index3dForMaxVal(0), 0))
        newAtom.setYCoordinate(getCrdFrom(Index3dForMaxVal(1), 1))
        newAtom.setZCoordinate(getCrdFrom(Index3dForMaxVal(2), 2))
        newAtom.setOccupancy(originalGuv)
        newAtom.setTempFactor(placedGuv)
        atomList :+= newAtom
        
        // The check comes after the atom is added, so the first atom whose g falls below the
        // cutoff is kept in the output.
        if( originalGuv < grCutOff) { isFinished = true }
        
        
      }
    }
    
    /**
     * Flat index with x varying fastest: on a 10x10x10 grid, (2,3,4) gives 2 + 30 + 400 = 432.
     */
    def getGIndex(x: Int, y: Int, z: Int): Int = {
      x + (y * gridNum3d(0)) + (z * gridNum3d(0) * gridNum3d(1))
    }
    
    /**
     * Inverse of getGIndex: 432 gives z = 4, remainder 32, y = 3, x = 2.
     */
    def get3dIndexFrom(gIndex: Int): Array[Int] = {
      val z = gIndex / (gridNum3d(0) * gridNum3d(1))
      val remainderForZ = gIndex % (gridNum3d(0) * gridNum3d(1))
      val y = remainderForZ / gridNum3d(0)
      val remainderForY = remainderForZ % (gridNum3d(0))
      val x = remainderForY
      Array(x, y, z)
    }
    
    /**
     * Writes the header lines and then one PDB line per atom in placement order. Closing the
     * outermost writer flushes and closes the wrapped streams.
     */
    def writeToFile() {
      val fos = new FileOutputStream(outFileName)
      val bos = new BufferedOutputStream(fos)
      val osw = new OutputStreamWriter(bos)
      var bw = new BufferedWriter(osw)
      
      println("===========================")
      println("Wrtiting to file...")
      println("===========================")
      
      bw.write("HEADER PDB from GUV")
      bw.newLine()
      bw.write("# Concentration (#/A^3) = " + concentration)
      bw.newLine()
      bw.write("# g(r) threshold is >=" + grCutOff)
      bw.newLine()
      bw.write("# Grid num is " + gridNum3d.mkString(" "))
      bw.newLine()
      bw.write("# Volume of each voxel is " + gridVolume + " cubic angstroms")
      bw.newLine()
      bw.write("# The population is approximately " + totalPopulation + " within the given grid")
      bw.newLine()
      atomList.foreach{ atom => bw.write(atom.toPDBFormat); bw.newLine(); }
      bw.close
    }
    
}
