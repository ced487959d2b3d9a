/*
 * Superimposes a mobile structure and its CCP4 density map onto a reference structure and map,
 * driven by a keyword input file. main reads the input through parseLine, centres both atom sets
 * with fitCenterOfMass and derives a rotation from their covariance. fittingEDMs then reads both
 * maps, moves every mobile grid point by the same centre shifts and rotation, resamples the moved
 * values onto the reference grid with compareEDMs3, and writes them out with the reference map as
 * template. The steps share state kept on the object: fitCenterOfMass fills the shift vectors that
 * transformEDM uses, and readEDMforRef fills the grid counts, axis order, spacing and axes that
 * the index lookups read, so both must run first. The fitted mobile atoms and the RMSD of the
 * fitted selection are reported at the end.
 */
package raltanix.tinker.converter.edm

import java.io.File

import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.converter.edm.reader.CCP4Reader
import raltanix.tinker.converter.edm.writer.CCP4Writer
import raltanix.tinker.converter.pdb.BestFitter_Base
import raltanix.tinker.visual.storage.AtomInfo

/**
 *
 * This is for fitting electron density maps to each other, based on the results of fitting of corresponding molecular 
 * structures.
 *
 */
 
object EDMBestFitter extends BestFitter_Base {
  /**
   * Runs the pipeline in a fixed order: the rotation needs centred atoms, and fittingEDMs needs
   * both the centre shifts and the rotation. Only args(0) is read, and any further arguments are
   * ignored.
   */
  def main(args: Array[String]) {
    // With no arguments a usage hint is printed and nothing else runs.
    if (args.length == 0) {
      println("[Error]Illegal number of arguments!!")
      println("[Format] scala PDBBestFitter (input file) ")
      println("[e.g.] scala PDBBestFitter fit_mainChain.inp  ")

      return
    }

    println("===[Reading input file]=============")
    
    val inputFile = args(0)
    readInputFile2(inputFile)

    println("===[Fitting PDB files]=============")
    // Must come before the covariance step, which works on centred coordinates, and it also sets
    // the shift vectors that transformEDM reuses later.
    fitCenterOfMass

    val cov: Array[Array[Double]] = calculateCovarianceMatrix

    val rotMatrix: Array[Array[Double]] = calculateOptimalRotationMatrix(cov)

    transformMobileStructure(rotMatrix)

    // Runs after the atom transform but reuses only rotMatrix and the stored shift vectors, not
    // the moved atoms.
    fittingEDMs(rotMatrix)

    // RMSD covers only the selected fitting atoms (reference against mobile), not mobileAllAtoms.
    val rmsd = calculateRMSDFor(reference,mobile)
    
    println("====================================")
    println("RMSD for fitting part:" + f"$rmsd%10.3f")
    println("====================================")
    
    // Without an outpdb line the fitted atoms are not written, but the map output step in
    // fittingEDMs has already run by this point.
    if (outMobFile != null ){ 
      writeToFile(outMobFile, mobileAllAtoms) 
    } else {
      println("[Error] No output file specified!!")
    }

  }
  
  /**
   * Brings the mobile map into the reference frame and onto the reference grid, using the same
   * motion that was applied to the mobile atoms.
   */
  def fittingEDMs(rotMatrix:Array[Array[Double]])={
    
    printProcess("Reading map files...")
    // Besides returning data, this call sets gridNumbers, MAPC/MAPR/MAPS and NC/NR/NS on the
    // object, and getIndicesFrom2 and the bounds test in compareEDMs3 read these.
    val refData:(Array[Double], Array[Crd], Array[Double], Array[Crd]) = readEDMforRef(refMapFile)
    val refEDvalues:Array[Double] = refData._1
    val refCoordinates:Array[Crd] = refData._2
    resolution = refData._3
    axes= refData._4
    axes.foreach { x => println(x) }
    // The first reference grid point serves as the origin that getIndicesFrom subtracts before
    // dividing by the step sizes.
    origin = refCoordinates(0)
    
    // Only values and coordinates are kept from the mobile map, and its own grid description is
    // not used, so the result is laid out on the reference grid.
    val mobData:(Array[Double],Array[Crd]) = readEDM(mobMapFile)
    val mobEDvalues:Array[Double] = mobData._1
    val mobCoordinates:Array[Crd] = mobData._2

    printProcess("Fitting coordinates...")
    val newMobCoordinates = transformEDM(mobCoordinates,rotMatrix)
    
    printProcess("Comparing data...")
    // The result has one entry per reference grid point, in reference order, which lets it be
    // written against the reference map header.
    val newEDvalues:Array[Double] = compareEDMs3(refEDvalues,refCoordinates,mobEDvalues,newMobCoordinates,resolution,axes)

    printProcess("Outputing new map file...")
    writeEDM(newEDvalues,refMapFile,outMapFile)
  }

  /**
   * Walks the mobile points, maps each to its nearest reference grid index and, if the point lies
   * close enough on every axis, adds its value to that cell. Cells hit more than once are averaged
   * afterwards, and cells never hit stay 0.0. Work is linear in the number of mobile points.
   */
  def compareEDMs3(
      refEDvalues: Array[Double], 
      refCoordinates: Array[Crd], 
      mobEDvalues: Array[Double],
      mobCoordinates: Array[Crd],
      resolution:Array[Double],
      axes:Array[Crd]):Array[Double] = {

    val bestResolution = resolution.min
    val worstResolution = resolution.max
    // A point must lie within half a grid step on each axis. For example, a spacing of 0.8 accepts
    // offsets up to 0.4.
    val distanceThresholds = resolution.map(res => res * 0.5)
    val refLen = refEDvalues.length
    val mobLen = mobEDvalues.length
    val percentileBasis = 100.0 / refLen
    val newMobEDvalues = Array.fill[Double](refLen)(0.0)
    val tVectorCrd = new Crd(tVector(0),tVector(1),tVector(2))

    var shownPercentiles = Array(-1)
    var iR = 0
    var iM = 0
    var iC,iRow,iSec = 0
    // Counts how many mobile points landed in each reference cell. The count chooses between the
    // first-hit and re-assignment branches and sets the divisor in the averaging pass.
    val dataAssignmentTimes = Array.fill[Int](refLen)(0)
    var mobCrd:Crd = null
    var percentile = 0
    println("Max index: " + mobLen)
      while (iM < mobLen) {
        // Progress is printed only when the truncated percentage is a multiple of 10 that is not
        // already the last one shown.
        percentile = (iM * percentileBasis).toInt

        // monitor percentage of process
        if (percentile % 10 == 0 && percentile != shownPercentiles.last) {
          println(percentile + "%")
          shownPercentiles = shownPercentiles :+ percentile
        }
        mobCrd = mobCoordinates(iM)
      
        val indices = getIndicesFrom2(mobCrd)
          // Indices are the nearest grid point; the half-spacing test below rejects a point too far
          // from it.
          if(indices.min > -1 && indices(MAPC) < NC && indices(MAPR) < NR && indices(MAPS)<NS){
        iC = indices(MAPC)
          iRow = indices(MAPR)
          iSec = indices(MAPS)
            // Linear index in CCP4 layout, with the column varying fastest. With NC = 10, NR = 20
            // and indices (3, 2, 1), iR = 3 + 10·2 + 200·1 = 223.
            iR = iC + NC * iRow + NR * NC * iSec
            if (iR<refLen && iR > -1 ){
              val refCrd = refCoordinates(iR)
              val distance = refCrd - mobCrd
              if (
                  Math.abs(distance.x) <= distanceThresholds(0)
                  &&
                  Math.abs(distance.y) <= distanceThresholds(1)
                  &&
                  Math.abs(distance.z) <= distanceThresholds(2)) {
                // The first hit replaces the 0.0 fill. Later hits are summed, so that the
                // averaging pass can divide by the count.
                if (dataAssignmentTimes(iR)==0){
                  newMobEDvalues(iR) = mobEDvalues(iM)
                  dataAssignmentTimes(iR) = 1
                } else {
                  println("Re-assignment of electron density value occured at: " + refCrd)
                  println("Data already assigned: " + newMobEDvalues(iR))
                  println("Data to be assigned: " + mobEDvalues(iM) + " at crd: "  + mobCrd)
                  dataAssignmentTimes(iR) = dataAssignmentTimes(iR) + 1
                  newMobEDvalues(iR) = newMobEDvalues(iR) + mobEDvalues(iM)
                }
              }
                // Diagnostic only: a mobile point within 4.0 of the reference centre (tVector) is
                // printed with the hit count of its cell, even when the half-step test failed, and
                // nothing is changed.
                val distanceFromCOM = (mobCrd - tVectorCrd ).getLength
                if (distanceFromCOM < 4.0) {
                  println("Near COM, " + mobCrd + ". assignment times: " + dataAssignmentTimes(iR))
                }
            }
          }
      iM = iM + 1
    }
    // average the values that were assigned more than once
    iM = 0
    // The loop runs up to refLen, so every reference cell is visited. A cell hit three times with
    // 1, 2 and 3 ends as 6 × 1/3 = 2.
    while (iM < refLen){
      // Cells with a count of 0 or 1 are left untouched, so unmatched cells remain 0.0.
      if (dataAssignmentTimes(iM) > 1 ){
        val weight = 1.0 / dataAssignmentTimes(iM).toDouble
        newMobEDvalues(iM) = newMobEDvalues(iM) * weight
      }
      iM = iM + 1
    }
    return newMobEDvalues
  }

 /**
  * Searches per mobile point. It truncates the point's z to a section index, scans every column
  * and row of that single section, and gives the mobile value to the first reference point within
  * the smallest spacing by straight-line distance. A later mobile point can overwrite a cell
  * filled by an earlier one.
  */
 def compareEDMs2(
      refEDvalues: Array[Double], 
      refCoordinates: Array[Crd], 
      mobEDvalues: Array[Double],
      mobCoordinates: Array[Crd],
      resolution:Array[Double],
      axes:Array[Crd]):Array[Double] = {

    val bestResolution = resolution.min
    val refLen = refEDvalues.length
    val mobLen = mobEDvalues.length
    val percentileBasis = 100.0 / refLen
    val newMobEDvalues = Array.fill[Double](refLen)(0.0)

    var shownPercentiles = Array(-1)
    var iR = 0
    var iM = 0
    var foundMatch = false
      while (iM < mobLen) {
      val percentile = (iM * percentileBasis).toInt
      if (percentile != shownPercentiles.last) {
        println(percentile + "%")
        shownPercentiles = shownPercentiles :+ percentile
      }
      val mobCrd:Crd = mobCoordinates(iM)
      val zIndex:Int = getIndexforZCrd(mobCrd.z)
      println("zIndex: " + zIndex)
      foundMatch = false
        iR = 0
        val beginIndices:Array[Int] = Array(0,0,zIndex)
        // Ranges cover one section, from zIndex to zIndex + 1, with the full column and row
        // extents taken from gridNumbers.
        val endIndices:Array[Int] = Array(gridNumbers(0), gridNumbers(1),zIndex+1)
        val strides:Array[Int] = Array(1,1,1)
        var iC,iRow,iSec = 0
        while (iR < refLen && !foundMatch){
          iSec = beginIndices(MAPS)
          while (iSec < endIndices(MAPS) && !foundMatch){
            iRow = beginIndices(MAPR)
            while (iRow < endIndices(MAPR) && !foundMatch){
              iC = beginIndices(MAPC)
              while (iC < endIndices(MAPC) && !foundMatch){
                iR = iC + gridNumbers(MAPC) * iRow + gridNumbers(MAPR) * gridNumbers(MAPC) * iSec
                val refCrd:Crd = refCoordinates(iR)
                val distance = refCrd - mobCrd
                if (distance.getLength <= bestResolution){ 
                  println("Found!!")
                  newMobEDvalues(iR) = mobEDvalues(iM)
                  foundMatch = true
                }
                iC = iC + strides(MAPC)
             }
             iRow = iRow + strides(MAPR)
           }
           iSec = iSec + strides(MAPS)
         }
         // Forces the outer while to end after a single pass over the section, whether or not a
         // match was found.
         iR = refLen
       }

      iM = iM + 1

   }
    return newMobEDvalues
  }

  // Brute-force resampling from the reference side. For each reference point the mobile points are
  // scanned in order, and the first one within the smallest spacing by straight-line distance
  // supplies the value. Work grows with refLen × mobLen, and a reference point with no mobile
  // point in range keeps 0.0.
  def compareEDMs(
      refEDvalues: Array[Double], 
      refCoordinates: Array[Crd], 
      mobEDvalues: Array[Double],
      mobCoordinates: Array[Crd],
      resolution:Array[Double],
      axes:Array[Crd]):Array[Double] = {

    val bestResolution = resolution.min
    val refLen = refEDvalues.length
    val mobLen = mobEDvalues.length
    val percentileBasis = 100.0 / refLen
    val newMobEDvalues = Array.fill[Double](refLen)(0.0)

    var shownPercentiles = Array(-1)
    var iM = 0
    var foundMatch = false
    for (iR <- 0 until refLen) {

      val percentile = (iR * percentileBasis).toInt

      // monitor percentage of process
      if (percentile % 10 == 0 && percentile != shownPercentiles.last) {
        println(percentile + "%")
        shownPercentiles = shownPercentiles :+ percentile
      }

      foundMatch = false
      iM = 0
      while (iM < mobLen && !foundMatch) {
        val refCrd:Crd = refCoordinates(iR)
        val mobCrd:Crd = mobCoordinates(iM)
        val diff = refCrd - mobCrd
        // Takes the first match in mobile order, not the closest one.
        if (diff.getLength <= bestResolution) {
          newMobEDvalues(iR) = mobEDvalues(iM)
          foundMatch = true
        } else {
          iM = iM + 1
        }
      }
    }
    return newMobEDvalues
  }

  // Same first-within-distance search from the reference side as compareEDMs, taking no axes
  // argument.
  def compareEDMs_old(
      refEDvalues: Array[Double], 
      refCoordinates: Array[Crd], 
      mobEDvalues: Array[Double],
      mobCoordinates: Array[Crd],
      resolution:Array[Double]):Array[Double] = {

    val bestResolution = resolution.min
    val refLen = refEDvalues.size
    val mobLen = refEDvalues.size
    val percentileBasis = 100.0 / refLen
    val newMobEDvalues = Array.fill[Double](refLen)(0.0)

    var shownPercentiles = Array(-1)
    var iM = 0
    var foundMatch = false
    for (iR <- 0 until refLen) {

      val percentile = (iR * percentileBasis).toInt

      // monitor percentage of process
      if (percentile % 10 == 0 && percentile != shownPercentiles.last) {
        println(percentile + "%")
        shownPercentiles = shownPercentiles :+ percentile
      }

      foundMatch = false
      iM = 0
      while (iM < mobLen && !foundMatch) {
        val refCrd:Crd = refCoordinates(iR)
        val mobCrd:Crd = mobCoordinates(iM)
        val diff = refCrd - mobCrd
        if (diff.getLength <= bestResolution) {
          newMobEDvalues(iR) = mobEDvalues(iM)
          foundMatch = true
        } else {
          iM = iM + 1
        }
      }
    }
    return newMobEDvalues
  }

  // Reads a map with a fresh CCP4Reader and returns its values with their grid coordinates,
  // leaving object state unchanged.
  def readEDM(mapFile: File): (Array[Double], Array[Crd]) = {
    val ccp4Reader = new CCP4Reader
    val data = ccp4Reader.read2(mapFile)
    return data
  }

  // Reads the reference map and also records its spacing, its three axis vectors and its grid
  // layout. The layout goes into object fields as a side effect, so this must run before any index
  // lookup.
  def readEDMforRef(mapFile: File): (Array[Double], Array[Crd], Array[Double], Array[Crd]) = {
    val ccp4Reader = new CCP4Reader
    val data: (Array[Double], Array[Crd]) = ccp4Reader.read2(mapFile)
    val resolution: Array[Double] = ccp4Reader.resolution
    val axes: Array[Crd] = Array(ccp4Reader.xAxis, ccp4Reader.yAxis, ccp4Reader.zAxis)
    gridNumbers = ccp4Reader.gridNumbers
    // CCP4 headers give the axis order as 1, 2 and 3. Subtracting 1 turns these into 0-based
    // positions in the (x, y, z) index arrays.
    MAPS = ccp4Reader.MAPS - 1
    MAPR = ccp4Reader.MAPR - 1
    MAPC = ccp4Reader.MAPC - 1
    NS = ccp4Reader.NS
    NR = ccp4Reader.NR
    NC = ccp4Reader.NC
    return (data._1, data._2, resolution, axes)
  }

  // Prints the number of values, then passes them to CCP4Writer with the template map file and the
  // output file.
  def writeEDM(newEDvalues: Array[Double], mapFile: File, outMapFile: File) {
    println(newEDvalues.length)
    val ccp4Writer = new CCP4Writer
    ccp4Writer.write(newEDvalues, mapFile, outMapFile)
  }

  // Applies the rigid motion used for the atoms. Each point is shifted by tVectorForCOM (minus the
  // mobile centre), multiplied by rotMatrix, then shifted by tVector (the reference centre). For
  // example, with an identity rotation, mobile centre (2,0,0) and reference centre (10,0,0), the
  // point (5,0,0) becomes (3,0,0) and then (13,0,0).
  def transformEDM(coordinates: Array[Crd], rotMatrix: Array[Array[Double]]): Array[Crd] = {
     
    val len = coordinates.length
    val newCoordinates = Array.fill[Crd](len)(null)
    val minX = coordinates(0).x + tVectorForCOM(0)
    val minY = coordinates(0).y + tVectorForCOM(1)
    val minZ = coordinates(0).z + tVectorForCOM(2)
    for (k <- 0 until len) {
      val x = coordinates(k).x + tVectorForCOM(0)
      val y = coordinates(k).y + tVectorForCOM(1)
      val z = coordinates(k).z + tVectorForCOM(2)

      val crd = Array(x, y, z)
      val newCrd = Array(0.0, 0.0, 0.0)
      for (row <- 0 until 3) {
        // Matrix times column vector: each entry of newCrd is the dot product of that row of
        // rotMatrix with crd.
        for (col <- 0 until 3) newCrd(row) = newCrd(row) + rotMatrix(row)(col) * crd(col)
      }
      val newX = newCrd(0) + tVector(0)
      val newY = newCrd(1) + tVector(1)
      val newZ = newCrd(2) + tVector(2)

      newCoordinates(k) = new Crd(newX, newY, newZ)
    }

    return newCoordinates

  }

  // Writes both maps through CCP4Writer.update: the reference with its own centre shift and an
  // identity rotation, the mobile with its centre shift and rotMatrix. Output names are outRefFile
  // and outMobFile with .pdb replaced by .ccp4.
  def transformEDM_old(rotMatrix: Array[Array[Double]]) {
    val outMapFile = new File(outRefFile.getAbsolutePath().replace(".pdb", ".ccp4"))
    val outMapFile2 = new File(outMobFile.getAbsolutePath().replace(".pdb", ".ccp4"))
    val ccp4writer = new CCP4Writer
    val idenityMatrix: Array[Array[Double]] = identityMatrix(3, 3)
    ccp4writer.update(refMapFile, outMapFile, tVectorForCOM_reference, idenityMatrix, 1)
    ccp4writer.update(mobMapFile, outMapFile2, tVectorForCOM, rotMatrix, 1)
  }

  // Each atom counts with weight 1.0, so both centres are plain coordinate means, and an empty
  // list divides by 0.0 and gives NaN. Afterwards both atom sets are centred at the origin, and
  // the shift vectors record the moves for later use on the maps.
  override def fitCenterOfMass {

    val comRef: AtomInfo = new AtomInfo
    val comMob: AtomInfo = new AtomInfo
    var totalMassRef: Double = 0.0
    var totalMassMob: Double = 0.0

    reference.foreach { refAtom =>
      val refX = refAtom.getXCoordinate
      val refY = refAtom.getYCoordinate
      val refZ = refAtom.getZCoordinate

      val comX = comRef.getXCoordinate()
      val comY = comRef.getYCoordinate()
      val comZ = comRef.getZCoordinate()

      comRef.setXCoordinate(comX + refX)
      comRef.setYCoordinate(comY + refY)
      comRef.setZCoordinate(comZ + refZ)
      totalMassRef += 1.0

    }
    comRef.setXCoordinate(comRef.getXCoordinate / totalMassRef)
    comRef.setYCoordinate(comRef.getYCoordinate / totalMassRef)
    comRef.setZCoordinate(comRef.getZCoordinate / totalMassRef)

    mobile.foreach { mobAtom =>
      val mass = getMassOf(mobAtom)
      val mobX = mobAtom.getXCoordinate()
      val mobY = mobAtom.getYCoordinate()
      val mobZ = mobAtom.getZCoordinate()

      val comX = comMob.getXCoordinate()
      val comY = comMob.getYCoordinate()
      val comZ = comMob.getZCoordinate()

      comMob.setXCoordinate(comX + mobX)
      comMob.setYCoordinate(comY + mobY)
      comMob.setZCoordinate(comZ + mobZ)
      totalMassMob += 1.0

    }

    comMob.setXCoordinate(comMob.getXCoordinate / totalMassMob)
    comMob.setYCoordinate(comMob.getYCoordinate / totalMassMob)
    comMob.setZCoordinate(comMob.getZCoordinate / totalMassMob)

    val dX = -comMob.getXCoordinate
    val dY = -comMob.getYCoordinate
    val dZ = -comMob.getZCoordinate

    // Shift that moves mobile coordinates to the origin. transformEDM applies it first to every
    // mobile map point.
    tVectorForCOM = Array(dX, dY, dZ)

    // Holds the reference centre itself, so adding it after the rotation places mobile data in the
    // reference's original frame.
    tVector = Array(comRef.getXCoordinate, comRef.getYCoordinate, comRef.getZCoordinate)

    tVectorForCOM_reference = tVector.map(x => -x)

    reference = reference.map { atom => translate(atom, -tVector(0), -tVector(1), -tVector(2)) }

    mobile = mobile.map { atom => translate(atom, dX, dY, dZ) }

    // The full mobile structure gets the same shift as the selection, so the structure that main
    // writes moves with it.
    mobileAllAtoms = mobileAllAtoms.map { atom => translate(atom, dX, dY, dZ) }

  }

  // Scala regex extractors must match the whole line, and the text after the keyword and its
  // spaces becomes the value, while lines that match no keyword are ignored. For example "refmap
  // ref.ccp4" sets refMapFile. The ref pattern needs a space right after "ref", so it never
  // catches refmap lines.
  override def parseLine(line: String) = {

    // Input file patterns
    val referencePattern = """^ref[ ]{1,}(.*)$""".r
    val mobilePattern = """^mob[ ]{1,}(.*)$""".r
    val refMapPattern = """^refmap[ ]{1,}(.*)""".r
    val mobMapPattern = """^mobmap[ ]{1,}(.*)""".r
    val atomsPattern = """^atoms[ ]{1,}(.*)$""".r
    val residuesPattern = """^residues[ ]{1,}(.*)$""".r
    val mobOutputPattern = """^outpdb[ ]{1,}(.*)""".r
    val outputMapPattern = """^outmap[ ]{1,}(.*)""".r

    line match {
      case referencePattern(fileName)   => referencePDBFile = new File(fileName)
      case mobilePattern(fileName)      => mobilePDBFile = new File(fileName)
      case refMapPattern(fileName)      => refMapFile = new File(fileName)
      case mobMapPattern(fileName)      => mobMapFile = new File(fileName)
      case atomsPattern(line)           => parseAtomsSelectionLine(line)
      case residuesPattern(line)        => parseResiduesSelectionLine(line)
      case mobOutputPattern(fileName)   => outMobFile = new File(fileName)
      case outputMapPattern(fileName)   => outMapFile = new File(fileName)
      case _                            =>
    }
  }

  // Gives the offset along one grid axis as that axis vector scaled by index × spacing. For
  // example, index 4 with spacing 0.5 on a unit x axis gives (2, 0, 0). Any crdType other than 0,
  // 1 or 2 returns -11111.0 in every component.
  def getCrdFromIndex(index: Int, crdType: Int): Crd = {
    val crd = crdType match {
      case 0 => axes(0) * (index * resolution(0))
      case 1 => axes(1) * (index * resolution(1))
      case 2 => axes(2) * (index * resolution(2))
      case _ => new Crd(-11111.0, -11111.0, -11111.0)
    }
    return crd
  }

  // Uses only z components and truncates toward zero, unlike the rounding in getIndicesFrom: 2.7
  // steps gives 2, and -0.5 steps gives 0.
  def getIndexforZCrd(zCrd: Double): Int = {
    val originalZCrd = zCrd - origin.z
    // The result counts steps of axes(2).z scaled by the z resolution.
    val zIndex: Int = (originalZCrd / (axes(2).z * resolution(2))).toInt

    return zIndex

  }

  // Inverts origin + x·s0·axes(0) + y·s1·axes(1) + z·s2·axes(2) one axis at a time, starting with
  // z, and returns the indices in x, y, z order. Any y or z part of axes(0), and any z part of
  // axes(1), is never removed. With unit axes, spacing 1 and origin 0, the point (2.4, 3.6, 5.0)
  // gives (2, 4, 5).
  def getIndicesFrom(crd: Crd): Array[Int] = {

    /////// Z index
    // the crd consisits of four contributions:
    // 1. origin
    // 2. z axis
    // 3. y axis
    // 4. x axis
    //
    // therefore, to get z index, first subtract origin from the z value. 
    //
    // Note that each axis has also three contributions:
    //
    //  e.g. z axis = < xz, yz, zz >
    //
    //  xz = contribution to x axis
    //  yz = contribution to y axis
    //  zz = contribution to z axis
    //
    //  Among these contributions, unit is taken care of by "resolution". 
    //  If all contributions are taken into account, the unity will be spoiled.
    //
    val originalZCrd = crd.z - origin.z
    // rounded to the nearest grid point, so 0.9999999999999996 steps gives index 1
    val zIndex: Int = Math.round(originalZCrd / (axes(2).z * resolution(2))).toInt

    /////// Y index
    // To get y index, subtract origin from the y value. 
    // Then y axis contribution for z can be calculated by multipying zIndex with two factors: 
    // yz (axes(2).y) and resolution(2)
    // 
    // Then subtract the y axis contribution from the original y value

    val originalYCrd = crd.y - origin.y
    // For example, with axes(2).y = 0.5, spacing 1 and zIndex 4, 2.0 is removed from the y offset
    // before the division.
    val zAxisContributionForOriginalYCrd = zIndex * axes(2).y * resolution(2)
    val originalYCrdWithoutZaxisContribution = originalYCrd - zAxisContributionForOriginalYCrd
    val yIndex: Int = Math.round(originalYCrdWithoutZaxisContribution / (axes(1).y * resolution(1))).toInt

    /////// X index  
    val originalXCrd = crd.x - origin.x
    val zAxisContributionForOriginalXCrd = zIndex * axes(2).x * resolution(2)
    // The z and y indices are already fixed, so their x parts are removed before the x index is
    // found.
    val yAxisContributionForOriginalXCrd = yIndex * axes(1).x * resolution(1)
    val originalXCrdWithoutZ_and_YaxisContribution = originalXCrd - zAxisContributionForOriginalXCrd -
      yAxisContributionForOriginalXCrd
    val xIndex: Int = Math.round(originalXCrdWithoutZ_and_YaxisContribution / (axes(0).x * resolution(0))).toInt

    return Array(xIndex, yIndex, zIndex)
  }
  // The array is indexed by MAPC, MAPR and MAPS both when read and when written, so each index
  // stays in the slot it came from.
  def getIndicesFrom2(crd: Crd): Array[Int] = {

    // indices reordered through the column, row and section mapping
    val indices = getIndicesFrom(crd)
    
    val iC:Int = indices(MAPC)
    val iR = indices(MAPR)
    val iS = indices(MAPS)

    val remainderForColumns = iC - NC
    val remainderForRows = iR - NR
    val newIndices:Array[Int] = Array(0,0,0)
    newIndices(MAPC) = iC
    newIndices(MAPR) = iR
    newIndices(MAPS) = iS

    return newIndices
  }

  // Prints a blank line and the message between two rule lines, marking each stage of fittingEDMs.
  def printProcess(line: String) = {
    println
    println("========================================")
    println(line)
    println("========================================")
  }
  // File paths stay null until parseLine meets the matching refmap, mobmap, outpdb or outmap line.
  var refMapFile: File = null
  var mobMapFile: File = null
  var outRefFile: File = null
  var outMobFile: File = null
  var outMapFile: File = null
  // Minus the mobile centre and minus the reference centre, set by fitCenterOfMass, and zeros
  // until it runs.
  var tVectorForCOM = Array(0.0, 0.0, 0.0)
  var tVectorForCOM_reference = Array(0.0, 0.0, 0.0)
  // Per-axis grid spacing, filled from the reference map in fittingEDMs. It is empty until then,
  // so index lookups must come after it.
  var resolution: Array[Double] = Array()
  
  var axes: Array[Crd] = Array()
  var origin: Crd = null
  // Grid counts copied from the reference map by readEDMforRef.
  var gridNumbers: Array[Int] = Array.fill[Int](3)(0)

  // Axis positions after the 0-based conversion in readEDMforRef, along with the column, row and
  // section counts that bound the indices in compareEDMs3.
  var MAPS,MAPR,MAPC,NS,NR,NC = 0

  // Function value that returns a rowNum × colNum array with 1.0 where the row equals the column
  // and 0.0 elsewhere. transformEDM_old uses it so the reference map is shifted but not rotated.
  val identityMatrix = (rowNum: Int, colNum: Int) => {
    val newMatrix = Array.fill(rowNum)(Array.fill[Double](colNum)(0.0))
    for (r <- 0 until rowNum) {
      for (c <- 0 until colNum) {
        if (r == c) {
          newMatrix(r)(c) = 1.0
        } else {
          newMatrix(r)(c) = 0.0
        }
      }
    }

    newMatrix
  }

}
