package raltanix.tinker.converter.guv

import scala.math.abs
import raltanix.tinker.converter.guv.storage.AtomInfo
import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.io.BufferedWriter

class GUV2CrdAmber_DistanceBased(
                                        _fileName: String,
                                        _gUV: Array[Double],
                                        _concentration: Double, // Concentration for bulk water
                                        _res: Array[Double], // Resolution for each dimension
                                        _gridNum3d: Array[Int], // Grid number for each dimension
                                        _shellIndices: Array[Array[Array[Int]]],
                                        _grCutOff: Double, // Cut-off g(r) value to determine the number of grid points to represent bulk
                                        _origin: Array[Double]) extends Runnable {

  private[this] val outFileName: String = _fileName
  private[this] val gUV: Array[Double] = _gUV;
  private[this] var concentration: Double = _concentration;
  private[this] val resolution: Array[Double] = _res
  private[this] val gridNum3d: Array[Int] = _gridNum3d;
  private[this] val shellIndices: Array[Array[Array[Int]]] = _shellIndices;
  private[this] val origin: Array[Double] = _origin;
  private[this] val gridVolume: Double = resolution.reduceLeft((x, y) => x * y);
  private[this] var population: Array[Double] = Array();
  private[this] var totalPopulation: Double = 0;
  private[this] var grCutOff: Double = _grCutOff;
  private[this] val bulkVoxelPop: Double = gridVolume * concentration;
  private[this] var atomList: Array[AtomInfo] = Array(); //TODO Try to convert this as val and avoid reassigning  

  val distanceThreshold: Double = 2.50 // Threshold distance between solute atoms(for now) and water oxygens.
  /**
   * Only the x resolution is used. For example, 2.5 / 0.5 gives shells 0 to 5. shellIndices must
   * hold at least shellThreshold + 1 shells.
   */
  val shellThreshold: Int = (distanceThreshold / resolution(0)).toInt
  /**
   * A g(r) of 1 maps to bulkVoxelPop. For example, with 0.5 Å spacing on each axis (0.125 Å^3) and
   * a concentration of 0.0334 /Å^3, a voxel holds 0.004175 molecules.
   */
  private[this] val toPopulation = (gr: Double) => gr * bulkVoxelPop;
  private[this] val getPopulationFromShell = (shell: Array[Array[Int]], maxIndex: Array[Int]) => {
    var popSum = 0.0;
    //TODO convert this for loop to a higher order function??
    for (shellItem <- shell) {
      val x = maxIndex(0) + shellItem(0);
      val y = maxIndex(1) + shellItem(1);
      val z = maxIndex(2) + shellItem(2);
      val gIndex = if (x < 0 || x >= gridNum3d(0) || y < 0 || y >= gridNum3d(1) || z < 0 || z >= gridNum3d(2)) -1 else getGIndex(x, y, z);
      // Voxels outside the grid are treated as bulk
      if ((gIndex < 0) || (gIndex >= population.size)) {
        popSum += bulkVoxelPop
      } else {
        popSum += population(gIndex);
      }
    }
    popSum
  };

  private[this] val updatePopulationWithShell = (shell: Array[Array[Int]], maxIndex: Array[Int], fraction: Double) => {
    //TODO convert this for loop to a higher order function??
    for (shellItem <- shell) {
      val x = maxIndex(0) + shellItem(0);
      val y = maxIndex(1) + shellItem(1);
      val z = maxIndex(2) + shellItem(2);
      val gIndex = if (x < 0 || x >= gridNum3d(0) || y < 0 || y >= gridNum3d(1) || z < 0 || z >= gridNum3d(2)) -1 else getGIndex(x, y, z);
      // Out-of-grid voxels are skipped here, matching the bulk value assumed in
      // getPopulationFromShell.
      if ((gIndex >= 0) && (gIndex < population.size)) {
        population(gIndex) = population(gIndex) * fraction;
      }
    }
  };

  /**
   * origin is the coordinate of index 0. For example, origin 0.0 with 0.5 spacing puts index 4 at
   * 2.0.
   */
  private[this] val getCrdFrom = (index: Int, dimension: Int) => {
    val diffFromOrigin = index * resolution(dimension);
    origin(dimension) + diffFromOrigin
  };

  private[this] val getCrdFrom_Wrong = (index: Int, dimension: Int) => {
    val diffFromOriginGrid = index - gridNum3d(dimension) / 2;
    val fullEstimateNum: Int = diffFromOriginGrid match {
      case -1 | 0 => 0;
      case x: Int => {
        if (diffFromOriginGrid > 0) diffFromOriginGrid - 1;
        else if (diffFromOriginGrid < -1) abs(diffFromOriginGrid) - 1;
        else 0;
      }
    }
    val factor = if (diffFromOriginGrid < 0) -1 else 1;
    val diffFromOrigin = (fullEstimateNum) * resolution(dimension) + (resolution(dimension) / 2);
    origin(dimension) + factor * diffFromOrigin
  };

  // major method to convert GUV to the number of individual water
  def convertGUV2Population(): Unit = {
    population = gUV.map(toPopulation);
    totalPopulation = population.sum;

    // Report output
    println("# Grid num is " + gridNum3d.mkString(" "));
    println("# Origin is " + origin.mkString(" "));
    println("# Volume of each voxel is " + gridVolume + " cubic angstroms")
    println("# The population is approximately " + totalPopulation + " within the given grid");
  }

  def convertPopulation2XYZ(): Unit = {
    var isFinished = false;
    var cIndex = 0
    var seqID = 0
    while (!isFinished) {
      //WRITE CODE TO NORMALIZE WHEN population is less than one.
      if (cIndex % 20 == 0) {
        seqID += 1
      }
      cIndex += 1

      // population must be non-empty, so convertGUV2Population has to run first. On ties, indexOf
      // picks the lowest flat index.
      val maxPop = population.max;
      val gIndex = population.indexOf(maxPop);
      val Index3dForMaxVal = get3dIndexFrom(gIndex);
      // Place molecules around maxGuvIndex by checking population of surrounding voxels. 
      var remainder = 1.0;
      var indexRadius = 0;
      // Have to consider different values of resolution for different dimensions.
      while (remainder > 0.0) {
        val availablePopulation = getPopulationFromShell(shellIndices(indexRadius), Index3dForMaxVal);
        if (indexRadius > shellThreshold) {
          remainder = -1.0;
          isFinished = true;
          println("####################################################")
          println("[Error]Population search went outside maximum shell size!!")
          println("You may want to try again with a higher concentration.")
          println("####################################################")
        }
        if (availablePopulation > remainder && remainder > -1) {
          //update population of shell voxels
          val fraction = (availablePopulation - remainder) / availablePopulation;
          remainder = 0.0
          // Try to write code which calculation of 3D crd and update of population and outputting atomInfo can be done at the same time.
          updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, fraction);
        } else if (remainder > -1) {
          // A shell that cannot cover the remainder is drained completely before moving to the
          // next radius.
          updatePopulationWithShell(shellIndices(indexRadius), Index3dForMaxVal, 0);
          remainder -= availablePopulation;
          indexRadius += 1;
          if (indexRadius > shellThreshold) {
            remainder = -1.0;
            isFinished = true;
            println("####################################################")
            println("[Error]Population search went outside maximum shell size!!")
            println("You may want to try again with a higher concentration.")
            println("Remainder is less than -1e0")
            println("####################################################")
          }
        }
      }
      println("Current number of placed atom:" + cIndex)
      // Get 3-d coordinate of the placed atom
      val originalGuv = gUV(gIndex)
      // maxPop is read before this placement's depletion, so this is the voxel's g(r) left over
      // from earlier placements.
      val placedGuv = maxPop / bulkVoxelPop

      val newAtom = new AtomInfo
      //TODO check if serial ID restarts at 0 or 1.
      newAtom.setAtomID(cIndex)
      newAtom.setAtomName("X")
      newAtom.setAtomSymbol("X")
      newAtom.setSequenceID(seqID)
      newAtom.setResidueName("SOL")
      newAtom.setAuthChainID("Z")
      newAtom.setXCoordinate(getCrdFrom(Index3dForMaxVal(0), 0))
      newAtom.setYCoordinate(getCrdFrom(Index3dForMaxVal(1), 1))
      newAtom.setZCoordinate(getCrdFrom(Index3dForMaxVal(2), 2))
      newAtom.setOccupancy(originalGuv)
      newAtom.setTempFactor(placedGuv)

      atomList :+= newAtom
      // The atom whose original g(r) falls below grCutOff is still kept in atomList; placement
      // stops after it. The shell-limit error also ends the loop but keeps the current atom.
      if (((originalGuv < grCutOff) || (originalGuv - grCutOff < 0)) ) isFinished = true
    }
  }

  def getGIndex(x: Int, y: Int, z: Int): Int = {
    // z index is the fastest(i.e. inner loop), then next comes y index and for loop over x index is the outer most.
    return z + y * gridNum3d(2) + x * gridNum3d(2) * gridNum3d(1);
  }

  /**
   * Inverse of getGIndex. For the 10x20x30 grid, 663 gives x = 663/600 = 1, then 63/30 = 2, then z
   * = 3.
   */
  def get3dIndexFrom(gIndex: Int): Array[Int] = {
    val x = (gIndex / (gridNum3d(2) * gridNum3d(1)))
    val remainderForX = gIndex % (gridNum3d(2) * gridNum3d(1))
    val y = (remainderForX / gridNum3d(2))
    val remainderForY = remainderForX % gridNum3d(2)
    val z = remainderForY

    return Array(x, y, z)
  }

  /**
   * The order matters. Population is built from gUV, then consumed into atomList, then written
   * out.
   */
  override def run(): Unit = {
    convertGUV2Population(); // Converting received GUV into population.
    convertPopulation2XYZ(); // Converting population to x y z coordinates with name of element.
    //Write to a file.
    writeToFile();

  }

  def writeToFile(): Unit = {
    val fos = new FileOutputStream(outFileName)
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)
    println("===========================")
    println("Wrtiting to file...")
    println("===========================")
    bw.write("HEADER PDB from GUV")
    bw.newLine();
    bw.write("# Concentration (#/A^3) = ");
    bw.write(concentration.toString());
    bw.newLine();
    bw.write("# g(r) threshold is >=");
    bw.write(grCutOff.toString())
    bw.newLine();
    bw.write("# Grid num is ")
    bw.write(gridNum3d.mkString(" "))
    bw.newLine()
    bw.write("# Volume of each voxel is ")
    bw.write(gridVolume + " cubic angstroms")
    bw.newLine()
    bw.write("# The population is approximately ")
    bw.write(totalPopulation.toString())
    bw.write(" within the given grid")
    bw.newLine()
    atomList.foreach { atom => bw.write(atom.toPDBFormat()); bw.newLine() }

    // Closing the outer writer flushes and closes the whole stream chain. Without it, buffered
    // lines would be lost.
    bw.close()
  }

}
