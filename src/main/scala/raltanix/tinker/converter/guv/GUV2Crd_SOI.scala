/*
 * Turns oxygen and hydrogen g(r) grids into discrete water molecules and writes them as PDB-style
 * atom lines. run fixes the order: convertGUV2Population scales every g value into an expected
 * molecule count per voxel, convertPopulation2XYZ places molecules, and writeToFile saves the
 * header and atomList. Placement repeatedly takes the highest-population voxel and refines an
 * oxygen position near it. It then places up to two hydrogens around that oxygen and subtracts one
 * molecule's worth of population from shells of voxels around the peak. The mutable population and
 * hydrogenPop arrays are shared by all the helper lambdas, so they must be filled before any
 * search runs.
 */
package raltanix.tinker.converter.guv

import java.io.{BufferedOutputStream, BufferedWriter, FileOutputStream, OutputStreamWriter}

import raltanix.tinker.converter.guv.storage.{AtomInfo, Vector3D}

/**
 * Grids are flat arrays indexed x-fastest, matching getGIndex. Each entry of _shellIndices is one
 * shell of 3D offsets, walked outward from index 0. The same _soiEulerAngles rotate both the
 * oxygen sampling offsets and the oxygen–hydrogen vector.
 */
class GUV2Crd_SOI(_fileName: String, _gO: Array[Double], _gH: Array[Double], _concentration: Double, _res: Array[Double],
                  _gridNum3d: Array[Int], _shellIndices: Array[Array[Array[Int]]], _grCutOff: Double,
                  _origin: Array[Double], _soiEulerAngles: Array[Vector3D])
  extends Runnable {
  private[this] val outFileName: String = _fileName
  private[this] val guvOxygen: Array[Double] = _gO
  private[this] val guvHydrogen: Array[Double] = _gH
  private[this] var concentration: Double = _concentration
  private[this] val resolution: Array[Double] = _res
  private[this] val gridNum3d: Array[Int] = _gridNum3d
  private[this] val shellIndices: Array[Array[Array[Int]]] = _shellIndices
  private[this] val origin: Array[Double] = _origin
  private[this] val hydrogenEulerAngles: Array[Vector3D] = _soiEulerAngles
  /**
   * This is built during construction, so it reads hydrogenEulerAngles and resolution; moving it
   * above their declarations would make them null at this point.
   */
  private[this] val distancesFromAnchor: Array[Vector3D] = createDistancesFromAchor()
  /**
   * This is the voxel volume in cubic angstroms, for example 0.5 × 0.5 × 0.5 = 0.125.
   */
  private[this] val gridVolume: Double = resolution.reduceLeft(_ * _)
  private[this] var population: Array[Double] = Array.empty
  private[this] var hydrogenPop: Array[Double] = Array.empty
  private[this] var totalPopulation: Double = 0.0
  private[this] var grCutOff: Double = _grCutOff
  /**
   * This is the expected molecule count of one voxel at g = 1, for example 0.125 × 0.0334 ≈
   * 0.0042. It is fixed at construction, so later changes to concentration don't affect it.
   */
  private[this] val bulkVoxelPop: Double = gridVolume * concentration
  private[this] var atomList: Array[AtomInfo] = Array.empty

  /**
   * A voxel with g = 2 and bulkVoxelPop 0.0042 holds about 0.0084 molecules.
   */
  private[this] val toPopulation = (gr: Double) => {
    gr * bulkVoxelPop
  }

  /**
   * Voxels outside the grid on any axis are counted as bulk population.
   */
  private[this] val getPopulationFromShell = (shell: Array[Array[Int]], maxIndex: Array[Int]) => {
    // z is never compared on its own. With x and y in range, a z below 0 gives a negative gIndex
    // and a z at or past the last layer gives gIndex ≥ length, so both fall into the bulk branch.
    var popList: Array[Double] = Array.empty
    shell.foreach((shellItem: Array[Int]) => {
      val x: Int = maxIndex(0) + shellItem(0)
      val y: Int = maxIndex(1) + shellItem(1)
      val z: Int = maxIndex(2) + shellItem(2)
      val gIndex: Int = getGIndex(x, y, z)
      if (x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && gIndex >= 0 && gIndex < population.length) {
        popList :+= population(gIndex)
      } else {
        popList :+= bulkVoxelPop
      }
    })
    popList.sum
  }

  /**
   * Multiplies every in-grid voxel of the shell by fraction, and skips out-of-grid offsets. A
   * fraction of 0 empties the shell.
   */
  private[this] val updatePopulationWithShell = (shell: Array[Array[Int]], maxIndex: Array[Int], fraction: Double) => {
    shell.foreach((shellItem: Array[Int]) => {
      val x: Int = maxIndex(0) + shellItem(0)
      val y: Int = maxIndex(1) + shellItem(1)
      val z: Int = maxIndex(2) + shellItem(2)
      val gIndex: Int = getGIndex(x, y, z)
      if (x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && gIndex >= 0 && gIndex < population.length) {
        population(gIndex) = population(gIndex) * fraction
      }
    })
  }

  /**
   * Scales a box reaching 1.5 Å each way from maxIndex. With resolution 0.5 that is 3 cells per
   * side, so 7 × 7 × 7 = 343 voxels, each clipped to the grid as in the shell helpers.
   */
  private[this] val updatePopulation = (maxIndex: Array[Int], fraction: Double) => {
    val xGridNum: Int = (1.5 / resolution(0)).toInt
    val yGridNum: Int = (1.5 / resolution(1)).toInt
    val zGridNum: Int = (1.5 / resolution(2)).toInt

    for (x <- -xGridNum to xGridNum) {
      for (y <- -yGridNum to yGridNum) {
        for (z <- -zGridNum to zGridNum) {
          val x1: Int = maxIndex(0) + x
          val y1: Int = maxIndex(1) + y
          val z1: Int = maxIndex(2) + z
          val gIndex: Int = getGIndex(x1, y1, z1)
          if (x1 >= 0 && x1 < gridNum3d(0) && y1 >= 0 && y1 < gridNum3d(1) && gIndex >= 0 && gIndex < population.length) {
            population(gIndex) = population(gIndex) * fraction
          }
        }
      }
    }

  }

  /**
   * Reads hydrogenPop, which already holds two hydrogens per molecule, but any voxel outside the
   * grid still adds a single bulkVoxelPop.
   */
  private[this] val getHydrogenPopulationFromShell = (shell: Array[Array[Int]], maxIndex: Array[Int]) => {
    var popList: Array[Double] = Array.empty
    shell.foreach((shellItem: Array[Int]) => {
      val x: Int = maxIndex(0) + shellItem(0)
      val y: Int = maxIndex(1) + shellItem(1)
      val z: Int = maxIndex(2) + shellItem(2)
      val gIndex: Int = getGIndex(x, y, z)
      if (x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && gIndex >= 0 && gIndex < population.length) {
        popList :+= hydrogenPop(gIndex)
      } else {
        popList :+= bulkVoxelPop
      }
    })
    popList.sum
  }

  /**
   * This is the hydrogen counterpart of updatePopulationWithShell and is used only by
   * updateHydrogenPopulation.
   */
  private[this] val updateHydrogenPopulationWithShell = (shell: Array[Array[Int]], maxIndex: Array[Int], fraction: Double) => {
    shell.foreach((shellItem: Array[Int]) => {
      val x: Int = maxIndex(0) + shellItem(0)
      val y: Int = maxIndex(1) + shellItem(1)
      val z: Int = maxIndex(2) + shellItem(2)
      val gIndex: Int = getGIndex(x, y, z)
      if (x >= 0 && x < gridNum3d(0) && y >= 0 && y < gridNum3d(1) && gIndex >= 0 && gIndex < hydrogenPop.length) {
        hydrogenPop(gIndex) = hydrogenPop(gIndex) * fraction
      }
    })
  }

  /**
   * For example, with origin −20 and resolution 0.5, index 4 maps to −18.
   */
  private[this] val getCrdFrom = (index: Int, dimension: Int) => {
    val diffFromOrigin: Double = index.toDouble * resolution(dimension)
    origin(dimension) + diffFromOrigin
  }

  /**
   * Rounds to the nearest node without clamping, so a result can be negative or past the grid. For
   * example, −17.7 with origin −20 and resolution 0.5 gives 2.3 / 0.5 = 4.6, which rounds to 5.
   */
  private[this] val getIndexFromCrd = (crd: Double, dimension: Int) => {
    val distanceFromOrigin: Double = crd - origin(dimension)
    val index: Int = Math.round((distanceFromOrigin / resolution(dimension)).toFloat)
    index
  }

  /**
   * Gives a flat index with no bounds check; callers must keep the point inside the grid.
   */
  private[this] val getIndexFromVector = (crd: Vector3D) => {
    val xIndex: Int = getIndexFromCrd(crd.x, 0)
    val yIndex: Int = getIndexFromCrd(crd.y, 1)
    val zIndex: Int = getIndexFromCrd(crd.z, 2)
    val index: Int = getGIndex(xIndex, yIndex, zIndex)
    index
  }
  /**
   * Used for the eight corner lookups in the interpolators; out-of-grid corners are not clamped.
   */
  private[this] val getIndexFromXYZ = (x: Double, y: Double, z: Double) => {
    val xIndex: Int = getIndexFromCrd(x, 0)
    val yIndex: Int = getIndexFromCrd(y, 1)
    val zIndex: Int = getIndexFromCrd(z, 2)
    val index: Int = getGIndex(xIndex, yIndex, zIndex)
    index
  }
  /**
   * Used to accept a second hydrogen whose distance from the first lies within [1.5, 1.7] Å,
   * inclusive at both ends.
   */
  val isValidDistance: (Vector3D) => Boolean = (vector: Vector3D) => {
    val distance = vector.getDistance()
    distance >= 1.5 && distance <= 1.7
  }

  // Trilinear interpolation of the hydrogen population at an arbitrary coordinate
  val interpolatePopulation:(Vector3D)=>Double = (crd:Vector3D) => {
    // The remainder is taken from coordinate 0, not from origin, and negatives are shifted up so
    // each offset lies in [0, resolution). For example, x = −1.2 with resolution 0.5 gives −0.2,
    // so dX = 0.3, minX = −1.5 and maxX = −1.0.
    val tX=crd.x%resolution(0)
    val tY:Double=crd.y%resolution(1)
    val tZ:Double=crd.z%resolution(2)
    val dX:Double=tX match {
      case _ if tX>0.0=>tX
      case _ if tX<0.0=>resolution(0)+tX
      case _=>0.0
    }
    val dY:Double=tY match {
      case _ if tY>0.0=>tY
      case _ if tY<0.0=>resolution(1)+tY
      case _=>0.0
    }
    val dZ:Double=tZ match {
      case _ if tZ>0.0=>tZ
      case _ if tZ<0.0=>resolution(2)+tZ
      case _=>0.0
    }
    val minX = crd.x - dX
    val minY = crd.y - dY
    val minZ = crd.z - dZ
    val maxX = minX + resolution(0)
    val maxY = minY + resolution(1)
    val maxZ = minZ + resolution(2)

    // Continuing the example, normalizedDx = 0.6, so each x-edge takes 40% of the min corner and
    // 60% of the max corner. The result is then blended along y and along z. Every corner index
    // must fall inside hydrogenPop.
    val normalizedDx: Double = (dX)/resolution(0)
    val normalizedDxDiff = 1 - normalizedDx
    val x00: Double =hydrogenPop(getIndexFromXYZ(minX,minY,minZ)) * normalizedDxDiff + hydrogenPop(getIndexFromXYZ(maxX,minY,minZ)) * normalizedDx
    val x10: Double =hydrogenPop(getIndexFromXYZ(minX,maxY,minZ)) * normalizedDxDiff + hydrogenPop(getIndexFromXYZ(maxX,maxY,minZ)) * normalizedDx
    val x01: Double =hydrogenPop(getIndexFromXYZ(minX,minY,maxZ)) * normalizedDxDiff + hydrogenPop(getIndexFromXYZ(maxX,minY,maxZ)) * normalizedDx
    val x11: Double =hydrogenPop(getIndexFromXYZ(minX,maxY,maxZ)) * normalizedDxDiff + hydrogenPop(getIndexFromXYZ(maxX,maxY,maxZ)) * normalizedDx
    val normalizedDy: Double =  dY/resolution(1)
    val normalizedDyDiff = 1 - normalizedDy
    val y0: Double = x00 * normalizedDyDiff + x10 * normalizedDy
    val y1: Double = x01 * normalizedDyDiff + x11 * normalizedDy
    val normalizedDz: Double = dZ/resolution(2)
    val normalizedDzDiff = 1 - normalizedDz
    val z: Double =  y0 * normalizedDzDiff + y1 * normalizedDz
    z
  }

  // Trilinear interpolation of the oxygen population at an arbitrary coordinate
  val interpolateOxygenPopulation:(Vector3D)=>Double = (crd:Vector3D) => {
    // Same corner and weight scheme as interpolatePopulation, but it reads the oxygen population
    // array.
    val tX=crd.x%resolution(0)
    val tY:Double=crd.y%resolution(1)
    val tZ:Double=crd.z%resolution(2)
    val dX:Double=tX match {
      case _ if tX>0.0=>tX
      case _ if tX<0.0=>resolution(0)+tX
      case _=>0.0
    }
    val dY:Double=tY match {
      case _ if tY>0.0=>tY
      case _ if tY<0.0=>resolution(1)+tY
      case _=>0.0
    }
    val dZ:Double=tZ match {
      case _ if tZ>0.0=>tZ
      case _ if tZ<0.0=>resolution(2)+tZ
      case _ =>0.0
    }
    val minX = crd.x - dX
    val minY = crd.y - dY
    val minZ = crd.z - dZ
    val maxX = minX + resolution(0)
    val maxY = minY + resolution(1)
    val maxZ = minZ + resolution(2)

    val normalizedDx: Double = (dX)/resolution(0)
    val normalizedDxDiff = 1 - normalizedDx
    // When dX, dY and dZ are all 0 the weights collapse onto the min corner, so a grid node
    // returns its own value.
    val x00: Double =population(getIndexFromXYZ(minX,minY,minZ)) * normalizedDxDiff + population(getIndexFromXYZ(maxX,minY,minZ)) * normalizedDx
    val x10: Double =population(getIndexFromXYZ(minX,maxY,minZ)) * normalizedDxDiff + population(getIndexFromXYZ(maxX,maxY,minZ)) * normalizedDx
    val x01: Double =population(getIndexFromXYZ(minX,minY,maxZ)) * normalizedDxDiff + population(getIndexFromXYZ(maxX,minY,maxZ)) * normalizedDx
    val x11: Double =population(getIndexFromXYZ(minX,maxY,maxZ)) * normalizedDxDiff + population(getIndexFromXYZ(maxX,maxY,maxZ)) * normalizedDx
    val normalizedDy: Double =  dY/resolution(1)
    val normalizedDyDiff = 1 - normalizedDy
    val y0: Double = x00 * normalizedDyDiff + x10 * normalizedDy
    val y1: Double = x01 * normalizedDyDiff + x11 * normalizedDy
    val normalizedDz: Double = dZ/resolution(2)
    val normalizedDzDiff = 1 - normalizedDz
    val z: Double =  y0 * normalizedDzDiff + y1 * normalizedDz
    z
  }

  /**
   * Evaluates the peak node plus each offset in distancesFromAnchor, keeps the offsets whose
   * interpolated g is at least 1, and places the oxygen at the largest. Both the occupancy and the
   * temperature factor receive the g re-interpolated at the chosen point. The coordinate is
   * returned as well, so hydrogen placement can start from it.
   */
  private[this] val searchOxygenFor = (index3d:Array[Int],cIndex:Int,seqID:Int) => {
    val x = getCrdFrom(index3d(0), 0)
    val y = getCrdFrom(index3d(1), 1)
    val z = getCrdFrom(index3d(2), 2)

    var popList: Array[Double] = Array.empty
    var oCrdList: Array[Vector3D] = Array.empty
    oCrdList :+= new Vector3D(x, y, z)
    // The peak node is always added first, whatever its g, so tmpList below is never empty.
    popList :+= population(getGIndex(index3d)) / bulkVoxelPop

    distancesFromAnchor.foreach((distance: Vector3D) => {
      val oxygenCrd: Vector3D = new Vector3D(x, y, z) + distance
      val popO: Double = interpolateOxygenPopulation(oxygenCrd)
      val gO: Double = popO / bulkVoxelPop
      if (gO >= 1.0) {
        popList :+= gO
        oCrdList :+= oxygenCrd
      }
    })
    // popList and oCrdList are appended in lockstep, so the zipped index of the best g selects its
    // coordinate.
    val tmpList: Array[((Double, Int))] = popList.zipWithIndex.sortBy(_._1).reverse
    val crdForMaxVal: Vector3D = oCrdList(tmpList.head._2)
    val firstPeak = interpolateOxygenPopulation(crdForMaxVal) / bulkVoxelPop
    val newAtom: AtomInfo = new AtomInfo()
    newAtom.setAtomID(cIndex)
    newAtom.setSequenceID(seqID)
    newAtom.setAtomSymbol("O")
    newAtom.setAtomName("O")
    newAtom.setResidueName("HOH")
    newAtom.setAuthChainID("Z")
    newAtom.setXCoordinate(crdForMaxVal.x)
    newAtom.setYCoordinate(crdForMaxVal.y)
    newAtom.setZCoordinate(crdForMaxVal.z)
    newAtom.setOccupancy(firstPeak)
    newAtom.setTempFactor(firstPeak)
    (newAtom,crdForMaxVal)
  }

  /**
   * Rotates the vector (0.577, 0.577, 0.577), about 1.0 Å long, by each Euler triplet around the
   * oxygen. The hydrogen g is the interpolated population over 2 × bulkVoxelPop, because
   * hydrogenPop is doubled. Only directions with g ≥ 1 stay candidates.
   */
  private[this] val searchHydrogenFor = (crd:Vector3D,cIndex:Int,seqID:Int) => {
    var guvHList: Array[Double] = Array.empty
    var hCrdList: Array[Vector3D] = Array.empty
    hydrogenEulerAngles.foreach((cEulerAngle: Vector3D) => {
      val alpha: Double = cEulerAngle.x
      val beta: Double = cEulerAngle.y
      val gamma: Double = cEulerAngle.z
      val rotDistanceFromOxygen = new Vector3D(0.577, 0.577, 0.577).rotateWithEulerAngleTriplets(alpha, beta, gamma)
      val hydrogenCrd: Vector3D = crd + rotDistanceFromOxygen
      val popH: Double = interpolatePopulation(hydrogenCrd)
      val gH: Double = popH / (2 * bulkVoxelPop)
      if (gH >= 1.0) {
        guvHList :+= gH
        hCrdList :+= hydrogenCrd
      }
    })
    // The best candidate becomes the first hydrogen, and its population is removed at once. The
    // second hydrogen is the best remaining candidate 1.5–1.7 Å from the first; the first itself,
    // at distance 0, fails this test. Atom IDs follow the oxygen's cIndex, and the returned count
    // lets the caller advance cIndex past them.
    var retVal: (Array[AtomInfo], Int) = guvHList.length match {
      case x if x > 0 => {
        val tmpList: Array[((Double, Int))] = guvHList.zipWithIndex.sortBy(_._1).reverse
        val crdForMaxVal: Vector3D = hCrdList(tmpList.head._2)
        val firstPeak = tmpList.head
        updateHydrogenPopulation(crdForMaxVal)
        var grList: Array[Double] = Array(firstPeak._1)
        var crdList: Array[Vector3D] = Array(hCrdList(firstPeak._2))
        // Candidates for the second hydrogen must lie at a valid distance from the first
        val tmpList2: Array[(Double, Int)] = tmpList.filter((x) => {
          val cCrd = hCrdList(x._2)
          val diff: Vector3D = cCrd - crdForMaxVal
          isValidDistance(diff)
        })
        if (tmpList2.nonEmpty) {
          val secondPeak = tmpList2.maxBy(_._1)
          grList :+= secondPeak._1
          crdList :+= hCrdList(secondPeak._2)
          updateHydrogenPopulation(hCrdList(secondPeak._2))
        }
        var hydrogenList: Array[AtomInfo] = Array.empty
        for (index: Int <- 0 until grList.length) {
          val newAtom: AtomInfo = new AtomInfo()
          newAtom.setAtomID(cIndex + index + 1)
          newAtom.setSequenceID(seqID)
          newAtom.setAtomSymbol("H")
          newAtom.setAtomName("H")
          newAtom.setResidueName("HOH")
          newAtom.setAuthChainID("Z")
          newAtom.setXCoordinate(crdList(index).x)
          newAtom.setYCoordinate(crdList(index).y)
          newAtom.setZCoordinate(crdList(index).z)
          newAtom.setOccupancy(grList(index))
          newAtom.setTempFactor(grList(index))
          hydrogenList :+= newAtom
        }
        // The atoms are kept only when the first peak's g is at least 1; otherwise nothing is
        // returned.
        grList.head match {
          case _ if grList.head >= 1.0 =>
            (hydrogenList, hydrogenList.length)
          case _ => {
            (Array.empty, 0)
          }
        }
      }
      // With no candidate the oxygen stays in atomList without hydrogens, and cIndex grows by 0.
      case 0 => (Array.empty, 0)
    }
    retVal
    }

  /**
   * The order is required: the searches read the population arrays, and writeToFile writes
   * whatever atomList holds.
   */
  override def run(): Unit = {
    convertGUV2Population()
    convertPopulation2XYZ()
    writeToFile()
  }

  /**
   * Hydrogen counts are doubled for the two hydrogens per molecule. totalPopulation counts oxygen
   * only and is taken before any depletion, so the header reports the starting total.
   */
  def convertGUV2Population(): Unit = {
    population = guvOxygen.map(toPopulation)
    hydrogenPop = guvHydrogen.map(x => 2 * toPopulation(x))
    totalPopulation = population.sum

    println("# Grid num is " + gridNum3d.mkString(" "))
    println("# Volume of each voxel is " + gridVolume.toString + " cubic angstroms")
    println("# The population is approximately " + totalPopulation.toString + " within the given grid")
  }

  /**
   * seqID rises only when cIndex is an exact multiple of 20 at the top of the loop. With three
   * atoms per molecule cIndex runs 0, 3, 6, …, so seqID advances at 0, 60 and 120.
   */
  def convertPopulation2XYZ(): Unit = {
    var isFinished = false
    var cIndex: Int = 0
    var seqID: Int = 0
    while (!isFinished) {
      if (cIndex % 20 == 0) seqID += 1
      cIndex += 1
      // indexOf returns the first voxel on ties; both calls scan the whole grid once per molecule.
      val maxPop: Double = population.max
      val gIndex: Int = population.indexOf(maxPop)
      val index3dForMaxVal: Array[Int] = get3dIndexFrom(gIndex)
      var remainder: Double = 1.0
      var indexRadius: Int = 0
      val x = getCrdFrom(index3dForMaxVal(0), 0)
      val y = getCrdFrom(index3dForMaxVal(1), 1)
      val z = getCrdFrom(index3dForMaxVal(2), 2)
      // This test compares absolute coordinates with −origin, so the peak must be more than 1.5 Å
      // inside a box symmetric about 0. With origin −20 on every axis, |x| must be below 18.5. A
      // peak that fails emits no atoms but still has its population removed below.
      if (Math.abs(x) + 1.5 < -origin(0) && Math.abs(y) + 1.5 < -origin(1) && Math.abs(z) + 1.5 < -origin(2)) {
        val result = searchOxygenFor(index3dForMaxVal,cIndex,seqID)
        atomList :+= result._1
        val oxygenCrd: Vector3D = result._2
        val hAtoms = searchHydrogenFor(oxygenCrd,cIndex,seqID) //result is (Array[AtomInfo],Int)
        atomList ++= hAtoms._1
        cIndex += hAtoms._2
      }
      // Remove one molecule's worth of population from the shells around the peak
      while (remainder > 0.0) {
        // Each pass either stops inside a shell or empties it and moves outward. For example, with
        // remainder 1.0, a shell holding 0.4 is zeroed and remainder becomes 0.6. A next shell
        // holding 1.2 is then scaled by (1.2 − 0.6) / 1.2 = 0.5.
        val availablePopulation: Double = getPopulationFromShell(shellIndices(indexRadius), index3dForMaxVal)
        // A remainder of −1 turns off both branches below and ends the shell loop.
        if(indexRadius >= shellIndices.length)
          {remainder = -1.0
            isFinished = true}
        if (availablePopulation > remainder && remainder > -1.0) {
          val fraction: Double = (availablePopulation - remainder) / availablePopulation
          remainder = 0.0
          updatePopulationWithShell(shellIndices(indexRadius), index3dForMaxVal, fraction)
        }
        else if(remainder > -1.0) {
          updatePopulationWithShell(shellIndices(indexRadius), index3dForMaxVal, 0.0)
          remainder -= availablePopulation
          indexRadius += 1
          if (indexRadius >= shellIndices.length) {
            isFinished = true
            // This returns from convertPopulation2XYZ entirely. Atoms placed so far are kept, and
            // the cutoff test below is skipped.
            return
          }
        }
      }
      // The stop test uses the unmodified g at the peak voxel, so the molecule just placed for a
      // below-cutoff peak is already in atomList when the loop ends.
      val originalGuv: Double = guvOxygen(gIndex)
        if (originalGuv < grCutOff || originalGuv - grCutOff < -0.05) {
          isFinished = true
        }
    }
  }

  /**
   * For a 10 × 20 × 30 grid, (3, 4, 5) gives 3 + 40 + 1000 = 1043. Nothing is bounds-checked, and
   * x = −1 with y = 1 yields 9, a real voxel of row 0. That is why callers test x and y
   * separately.
   */
  def getGIndex(x: Int, y: Int, z: Int): Int = {
    x + y * gridNum3d(0) + z * gridNum3d(0) * gridNum3d(1)
  }

  /**
   * Same layout as the three-argument overload.
   */
  def getGIndex(crd: Array[Int]): Int =
    crd(0) + crd(1) * gridNum3d(0) + crd(2) * gridNum3d(0) * gridNum3d(1)

  /**
   * For a 10 × 20 × 30 grid, 1043 gives z = 1043 / 200 = 5, remainder 43, then y = 4 and x = 3.
   */
  def get3dIndexFrom(gIndex: Int): Array[Int] = {
    val z: Int = gIndex / (gridNum3d(0) * gridNum3d(1))
    val remainderForZ: Int = gIndex % (gridNum3d(0) * gridNum3d(1))
    val y: Int = remainderForZ / gridNum3d(0)
    val remainderForY: Int = remainderForZ % gridNum3d(0)
    val x: Int = remainderForY
    Array(x, y, z)
  }

  /**
   * For each Euler triplet, scales the per-axis resolution by dr from 0.1 to 0.5 and rotates the
   * result. The outcome is short offsets of under one voxel around the grid node, and the sample
   * count is printed.
   */
  def createDistancesFromAchor(): Array[Vector3D] = {
    var tempArray: Array[Vector3D] = Array.empty
    hydrogenEulerAngles.foreach((cEulerAngle: Vector3D) => {
      val alpha: Double = cEulerAngle.x
      val beta: Double = cEulerAngle.y
      val gamma: Double = cEulerAngle.z
      for (dr <- 0.1 to 0.5 by 0.1) {
      val dx=resolution(0) * dr
      val dy=resolution(1) * dr
      val dz=resolution(2) * dr
        val rotDistanceFromGridPoint = new Vector3D(dx,dy,dz).rotateWithEulerAngleTriplets(alpha, beta, gamma)
        tempArray :+= rotDistanceFromGridPoint
      }
    })
    println("Num of samples:"+tempArray.length)
    tempArray
  }

  /**
   * Uses the same outward shell depletion as convertPopulation2XYZ, but on hydrogenPop and around
   * the node nearest crd. It removes one hydrogen's worth, and returns early when every shell has
   * been emptied.
   */
  def updateHydrogenPopulation(crd: Vector3D): Unit = {
    val x = getIndexFromCrd(crd.x, 0)
    val y = getIndexFromCrd(crd.y, 1)
    val z = getIndexFromCrd(crd.z, 2)
    val index3d: Array[Int] = Array(x, y, z)
    var remainder: Double = 1.0
    var indexRadius: Int = 0
    while (remainder > 0.0) {
      val availablePopulation: Double = getHydrogenPopulationFromShell(shellIndices(indexRadius), index3d)
      if(indexRadius >= shellIndices.length) remainder = -1.0
      if (availablePopulation > remainder && remainder > -1.0) {
        val fraction: Double = (availablePopulation - remainder) / availablePopulation
        remainder = 0.0
        updateHydrogenPopulationWithShell(shellIndices(indexRadius), index3d, fraction)
      }
      else if(remainder > -1.0){
        updateHydrogenPopulationWithShell(shellIndices(indexRadius), index3d, 0.0)
        remainder -= availablePopulation
        indexRadius += 1
        if (indexRadius >= shellIndices.length) {
          return
        }
      }
    }
  }

  /**
   * The '#'-prefixed header lines are followed by one PDB line per atom in placement order, each
   * oxygen before its hydrogens. Closing bw also closes the wrapped streams.
   */
  def writeToFile() {
    val fos = new FileOutputStream(outFileName)
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)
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
    bw.write(gridVolume.toString + " cubic angstroms")
    bw.newLine()
    bw.write("# The population is approximately ")
    bw.write(totalPopulation.toString + " within the given grid")
    bw.newLine()
    atomList.foreach((atom: AtomInfo) => {
      bw.write(atom.toPDBFormat())
      bw.newLine()
    })
    bw.close()
  }
}
