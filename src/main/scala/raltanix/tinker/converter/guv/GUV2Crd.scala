/*
 * Turns a grid of g(r)-like values into discrete solvent pseudo-atoms and writes them as a
 * PDB-style text file. run chains three steps that must happen in this order.
 * convertGUV2Population scales each voxel's value into an expected count. convertPopulation2XYZ
 * then repeatedly takes the most populated voxel, removes one unit of count from shells of offsets
 * around it and records an AtomInfo there. writeToFile emits a header plus one line per atom; the
 * mutable population array and atom list carry each step's result to the next.
 */
package raltanix.tinker.converter.guv

import java.io.{BufferedOutputStream, BufferedWriter, FileOutputStream, OutputStreamWriter}

import raltanix.tinker.converter.guv.storage.AtomInfo

/**
 * gridNum3d, resolution and origin hold one entry per axis in x, y, z order, and each shellIndices
 * entry is a list of (dx, dy, dz) offsets for one radius step.
 */
class GUV2Crd(_fileName: String, _gUV: Array[Double], _concentration: Double, _res: Array[Double],
              _gridNum3d: Array[Int], _shellIndices: Array[Array[Array[Int]]], _grCutOff: Double, _origin: Array[Double],_solvIndex:Int)
  extends Runnable {
  private[this] val outFileName: String = _fileName
  private[this] val sovIndex:Int = _solvIndex
  private[this] val gUV: Array[Double] = _gUV
  private[this] var concentration: Double = _concentration
  private[this] val resolution: Array[Double] = _res
  private[this] val gridNum3d: Array[Int] = _gridNum3d
  private[this] val shellIndices: Array[Array[Array[Int]]] = _shellIndices
  private[this] val origin: Array[Double] = _origin

  /**
   * Volume of one voxel as the product of the per-axis resolutions, e.g. 0.5 × 0.5 × 0.5 = 0.125.
   */
  private[this] val gridVolume: Double = resolution.reduceLeft(_ * _)

  private[this] var population: Array[Double] = Array[Double]()
  private[this] var totalPopulation: Double = 0.0

  private[this] var grCutOff: Double = _grCutOff

  /**
   * The closure reads bulkVoxelPop when called, not when created, so declaring it before that
   * field is harmless as long as it only runs after construction, as in convertGUV2Population.
   */
  private[this] val toPopulation = (gr: Double) => {
    gr * bulkVoxelPop
  }

  /**
   * Expected count in one voxel of bulk solvent; with concentration 0.0334 and a 0.125 voxel this
   * is about 0.0042, so a value of 2 maps to about 0.0084.
   */
  private[this] val bulkVoxelPop: Double = gridVolume * concentration

  /**
   * Flattens a 3D index with x varying fastest; in a 10×20×30 grid, (1, 2, 3) gives 1 + 2·10 +
   * 3·200 = 621. There is no bounds check here, so callers test each component themselves.
   */
  def getGIndex(x: Int, y: Int, z: Int): Int = {
    x + y * gridNum3d(0) + z * gridNum3d(0) * gridNum3d(1)
  }

  /**
   * Sums the current population over one shell centred on maxIndex. If population is still empty,
   * every offset fails the length check and counts as bulk.
   */
  private[this] val getPopulationFromShell = (shell: Array[Array[Int]], maxIndex: Array[Int]) => {
    var popList = Array[Double]()
    shell.foreach(shellItem => {
      val x = maxIndex(0) + shellItem(0)
      val y = maxIndex(1) + shellItem(1)
      val z = maxIndex(2) + shellItem(2)

      val gIndex = this.getGIndex(x, y, z)

      // An index outside the grid counts as one bulk voxel instead of being
      // skipped.
      if(x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && z >= 0 && z < gridNum3d(2) &&
        gIndex >= 0 && gIndex < population.length){
        popList = popList :+ population(gIndex)
      }else{
        popList = popList :+ this.bulkVoxelPop
      }
    })
    popList.sum
  }

  /**
   * Scales the in-grid voxels of one shell in place, which changes what later
   * getPopulationFromShell and population.max calls see.
   */
  private[this] val updatePopulationWithShell = (shell: Array[Array[Int]], maxIndex: Array[Int], fraction: Double) => {
    shell.foreach(shellItem => {
      val x = maxIndex(0) + shellItem(0)
      val y = maxIndex(1) + shellItem(1)
      val z = maxIndex(2) + shellItem(2)

      val gIndex = this.getGIndex(x, y, z)
      // Indices outside the grid are left untouched. A fraction of 0.0 empties every voxel
      // in the shell.
      if(x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && z >= 0 && z < gridNum3d(2) &&
        gIndex >= 0 && gIndex < population.length){
        population(gIndex) = population(gIndex) * fraction
      }
    })
  }

  private[this] var atomList: Array[AtomInfo] = Array[AtomInfo]()

  /**
   * Inverse of getGIndex: 621 in a 10×20×30 grid gives z = 621 / 200 = 3, remainder 21, y = 21 /
   * 10 = 2, x = 1.
   */
  def get3dIndexFrom(gIndex: Int): Array[Int] = {
    val z: Int = gIndex / (gridNum3d(0) * gridNum3d(1))
    val remainderForZ = gIndex % (gridNum3d(0) * gridNum3d(1))
    val y: Int = remainderForZ / (gridNum3d(0))
    val remainderForY = remainderForZ % (gridNum3d(0))
    val x: Int = remainderForY
    Array[Int](x,y,z)
  }

  /**
   * Axis coordinate of a grid index measured from origin, e.g. origin −10.0, resolution 0.5, index
   * 4 gives −8.0.
   */
  private[this] val getCrdFrom = (index: Int, dimension: Int) => {
    val diffFromOrigin = index * resolution(dimension)
    this.origin(dimension) + diffFromOrigin
  }

  private[this] val getCrdFrom_Old = (index: Int, dimension: Int) => {
    val diffFromOriginGrid = index - (gridNum3d(dimension) / 2)
    val fullEstimateNum = diffFromOriginGrid match {
      case -1 | 0 => 0
      case x if x > 0 => x - 1
      case x if x < -1 => Math.abs(x) - 1
      case _ => 0
    }
    val factor = if (diffFromOriginGrid < 0) -1 else 1
    val diffFromOrigin = fullEstimateNum * resolution(dimension) + (resolution(dimension) / 2)
    factor * diffFromOrigin
  }

  private [this] val getCrdFrom_New = (index: Int, dimension: Int) => {
    val diffFromOriginGrid = index - (gridNum3d(dimension) / 2)
    val fullEstimateNum = diffFromOriginGrid match {
      case 0|1 => 0
      case _ if diffFromOriginGrid > 0 => diffFromOriginGrid - 1
      case _ if diffFromOriginGrid < -1 => Math.abs(diffFromOriginGrid) - 1
      case _ => 0
    }
    val factor = if (diffFromOriginGrid < 0) -1 else 1
    val diffFromOrigin = fullEstimateNum * resolution(dimension) + (resolution(dimension) / 2)
    factor * diffFromOrigin
  }

  override def run(): Unit = {
    convertGUV2Population()
    convertPopulation2XYZ()
    writeToFile()
  }

  /**
   * Must run before convertPopulation2XYZ, which takes max and indexOf of population and bounds
   * its lookups by its length; totalPopulation is kept for the file header.
   */
  def convertGUV2Population() = {
    population = gUV.map(toPopulation)
    totalPopulation = population.sum
    println("# Grid num is "+gridNum3d.mkString(" "))
    println(s"# Volume of each voxel is $gridVolume cubic angstroms")
    println(s"# The population is approximately $totalPopulation within the given grid")
  }

  /**
   * Greedy placement: each pass places one atom at the current maximum, then drains one unit of
   * population around it so later passes move elsewhere. population.max throws on an empty grid.
   */
  def convertPopulation2XYZ(): Unit = {
    var isFinished: Boolean = false
    var cIndex = 0
    var seqID = 0
    while (!isFinished) {
      seqID = seqID + 1
      cIndex = cIndex + 1
      val maxPop: Double = population.max

      // indexOf returns the first match, so ties go to the lowest flat index.
      val gIndex = population.indexOf(maxPop)
      val Index3dForMaxVal = get3dIndexFrom(gIndex)

      // One atom accounts for a population of exactly 1.0, collected from the surrounding shells.
      var remainder = 1.0

      // Consume one unit of population from successive shells around the maximum voxel
      var indexRadius = 0
      while (remainder > 0.0) {
        val availablePopulation = getPopulationFromShell(shellIndices(indexRadius), Index3dForMaxVal)
        if(indexRadius>=shellIndices.length){
          remainder = -1.0
          isFinished = true
          println("####################################################")
          println("[Error]Population search went outside maximum shell size!!")
          println("You may want to try again with a higher concentration.")
          println("####################################################")
          return
        }else {
          // The shell holds more than is still needed, so each in-grid voxel keeps the share left
          // after the remainder is taken: 1.6 available and 1.0 needed gives fraction 0.375.
          // Out-of-grid offsets added bulk to the sum but are not scaled.
          if (availablePopulation > remainder && remainder > -1.0) {
            val fraction = (availablePopulation - remainder) / availablePopulation
            remainder = 0.0
            updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, fraction)
          } else {
            // Otherwise the whole shell is emptied and the search widens by one radius step with
            // the rest still to collect.
            if (remainder > -1.0) {
              updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, 0.0)
              remainder = remainder - availablePopulation
              indexRadius = indexRadius + 1
              if (indexRadius >= shellIndices.length) {
                println("####################################################")
                println("[Error]Population search went outside maximum shell size!!")
                println("You may want to try again with a higher concentration.")
                println("####################################################")
                // A negative remainder ends the inner loop, yet the code below still records this
                // pass's atom before the outer loop stops.
                remainder = -1.0

                isFinished = true
              }
            }
          }
        }
      }

      val originalGuv = gUV(gIndex)
      // The peak's population converted back into g units after earlier passes drained it, whereas
      // originalGuv is the untouched input value.
      val placedGuv = maxPop / bulkVoxelPop

      val newAtom = new AtomInfo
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

      atomList = atomList :+ newAtom

      // The test runs after the atom was appended, so the atom that triggers the stop is still
      // written even though its value is below the cutoff.
      if (originalGuv < grCutOff)
        isFinished = true
    }
  }

  /**
   * FileOutputStream replaces any existing file; atoms are written in placement order after the
   * header. Closing the BufferedWriter flushes and closes the whole stream chain.
   */
  def writeToFile(): Unit = {
    val fos: FileOutputStream = new FileOutputStream(outFileName)
    val bos: BufferedOutputStream = new BufferedOutputStream(fos)
    val osw: OutputStreamWriter = new OutputStreamWriter(bos)
    val bw: BufferedWriter = new BufferedWriter(osw)
    println("===========================")
    println("Wrtiting to file...")
    println("===========================")

    bw.write("HEADER PDB from GUV")
    bw.newLine()
    bw.write("# Concentration (#/A^3) = ")
    bw.write(concentration.toString)
    bw.newLine()
    bw.write("# g(r) threshold is >=")
    bw.write(grCutOff.toString)
    bw.newLine()
    bw.write("# Grid num is ")
    bw.write(gridNum3d.mkString(" "))
    bw.newLine()
    bw.write("# Volume of each voxel is ")
    bw.write(gridVolume + " cubic angstroms")
    bw.newLine()
    bw.write("# The population is approximately ")
    bw.write(totalPopulation.toString)
    bw.write(" within the given grid")
    bw.newLine()

    atomList.foreach(atom => {
      bw.write(atom.toPDBFormat())
      bw.newLine()
    })
    bw.close()
  }

}
