/*
 * Fits one snapshot's coordinates onto a reference PDB structure and derives a direction vector
 * from the fitted positions. Reading the input file fills the selection filters, the reference and
 * mobile all-atom lists and their matching selections. fitCenterOfMass centres both selections on
 * their centroids, the inherited covariance and rotation steps produce a 3x3 matrix, and that
 * matrix plus the reference centroid kept in tCrd carry the mobile atoms and the vector points
 * into the reference frame. The vector then comes either from the extra points in crdsForVector or
 * from three chosen mobile atoms. The steps share mutable fields, so they must run in the order
 * the two fitAndGetVectorOf methods use.
 */
package raltanix.amber.analysis

import java.io.{BufferedInputStream, BufferedReader, File, FileInputStream, InputStreamReader}

import raltanix.amber.analysis.types.crd.Crd
import raltanix.tinker.visual.reader.PDBReader_forRMSD
import raltanix.tinker.visual.storage.AtomInfo

/**
 * This class fits a structure into reference pdb and calculates a vector from the fitted coordinates.
 *
 * @param inputFile input file (.in)
 * @param crds      coordinates
 */
class SnapShotBestFitterForVector(inputFile: File, crds: Array[Crd], index: Int, crdsForVector: Array[Crd])
  extends SnapShotBestFitter(inputFile, crds, index) {
  /**
   * Fitted vector points, refilled by each transformVector call and read by
   * calculateVectorFor(crds).
   */
  var newCrdsForVector = Array[Crd]()
  /**
   * crdsForVector shifted by the mobile centroid offset; set in fitCenterOfMass and consumed by
   * transformVector.
   */
  var crdsForVectorTranslated = Array[Crd]()

  /**
   * Mobile atoms come from the constructor crds via readInputFileForVector, and the vector is
   * computed from the fitted crdsForVector points rather than from atoms.
   */
  def fitAndGetVectorOf(): Crd = {
    // 1.Read input files
    readInputFileForVector(inputFile)
    // 2.Fit the mobile structures into reference
    println("===[Fitting PDB files]=============")
    /**
     * 2-1.Move centre of mass of each structures to origin.
     */
    fitCenterOfMass()
    /**
     * 2-2.Get covariance matrix.
     */
    val cov = calculateCovarianceMatrix()
    /**
     * 2-3.Get transformation matrix.
     */
    val rotMatrix = calculateOptimalRotationMatrix(cov)
    /**
     * 2-4.Transform the mobile structure with rotation matrix.
     */
    transformMobileStructure(rotMatrix)
    // Needs crdsForVectorTranslated and tCrd from fitCenterOfMass, and uses the same matrix as the
    // atoms so the points move rigidly with the structure.
    transformVector(rotMatrix)
    val crd = calculateVectorFor(newCrdsForVector)
    crd
  }

  /**
   * Reads through the inherited readInputFile and takes the vector from mobileAllAtoms, so
   * atomIndices must hold at least three valid indices into that array.
   */
  def fitAndGetVectorOf(atomIndices: Array[Int]): Crd = {
    // 1.Read input files
    readInputFile(inputFile)
    // 2.Fit the mobile structures into reference
    println("===[Fitting PDB files]=============")
    /**
     * 2-1.Move centre of mass of each structures to origin.
     */
    fitCenterOfMass()
    /**
     * 2-2.Get covariance matrix.
     */
    val cov = calculateCovarianceMatrix()
    /**
     * 2-3.Get transformation matrix.
     */
    val rotMatrix = calculateOptimalRotationMatrix(cov)
    /**
     * 2-4.Transform the mobile structure with rotation matrix.
     */
    transformMobileStructure(rotMatrix)
    transformVector(rotMatrix)
    val crd = calculateVectorFor(mobileAllAtoms, atomIndices)
    crd
  }

  /**
   * Every atom counts with weight 1.0, so the centre computed here is the plain centroid of the
   * selected atoms, not a mass-weighted one.
   */
  override def fitCenterOfMass(): Unit = {
    /**
     * 1.Fit all atoms or just selected atoms to reference structure (whose origin is defined as (0,0,0)) in order
     * to decrease RMSD value.
     *
     */
    /**
     * 1-1.Calculate center of mass for reference.
     */
    var comRef: AtomInfo = new AtomInfo()
    var comMob: AtomInfo = new AtomInfo()
    var totalMassRef = 0.0
    var totalMassMob = 0.0
    for (refAtom <- reference) {
      val refX = refAtom.getXCoordinate
      val refY = refAtom.getYCoordinate
      val refZ = refAtom.getZCoordinate
      val comX = comRef.getXCoordinate
      val comY = comRef.getYCoordinate
      val comZ = comRef.getZCoordinate
      comRef.setXCoordinate(comX + refX)
      comRef.setYCoordinate(comY + refY)
      comRef.setZCoordinate(comZ + refZ)
      totalMassRef += 1.0
    }
    // Example: reference atoms with x = 0 and x = 4 give comRef x = 2, and after the shift below
    // they sit at -2 and 2; an empty selection gives 0.0/0.0, so NaN coordinates.
    comRef.setXCoordinate(comRef.getXCoordinate / totalMassRef)
    comRef.setYCoordinate(comRef.getYCoordinate / totalMassRef)
    comRef.setZCoordinate(comRef.getZCoordinate / totalMassRef)

    for (mobAtom <- mobile) {
      val mobX = mobAtom.getXCoordinate
      val mobY = mobAtom.getYCoordinate
      val mobZ = mobAtom.getZCoordinate
      val comX = comMob.getXCoordinate
      val comY = comMob.getYCoordinate
      val comZ = comMob.getZCoordinate
      comMob.setXCoordinate(comX + mobX)
      comMob.setYCoordinate(comY + mobY)
      comMob.setZCoordinate(comZ + mobZ)
      totalMassMob += 1.0

    }
    comMob.setXCoordinate(comMob.getXCoordinate / totalMassMob)
    comMob.setYCoordinate(comMob.getYCoordinate / totalMassMob)
    comMob.setZCoordinate(comMob.getZCoordinate / totalMassMob)
    // Negated mobile centroid: the offset that moves the mobile selection's centroid to the
    // origin.
    val dX = -comMob.getXCoordinate
    val dY = -comMob.getYCoordinate
    val dZ = -comMob.getZCoordinate

    // The reference centroid is kept so transformMobileStructure and transformVector can add it
    // back after rotating, placing the fitted mobile atoms where the reference originally sat.
    tCrd = Array(comRef.getXCoordinate, comRef.getYCoordinate, comRef.getZCoordinate)
    //Shift to new coordinates
    reference = reference.map(atom => translate(atom, -tCrd(0), -tCrd(1), -tCrd(2)))
    mobile = mobile.map(atom => translate(atom, dX, dY, dZ))
    // The whole mobile structure is shifted by the selection's offset, so unselected atoms keep
    // their positions relative to the selected ones.
    mobileAllAtoms = mobileAllAtoms.map(atom => translate(atom, dX, dY, dZ))
    val mobTCrd = Crd(dX, dY, dZ)
    // Vector points get the same offset as the mobile atoms, keeping them in the mobile frame
    // before rotation.
    crdsForVectorTranslated = crdsForVector.map(_ + mobTCrd)

  }

  def transformVector(rotMatrix: Array[Array[Double]]): Unit = {
    val len = crdsForVectorTranslated.length
    // Reset here so repeated calls do not accumulate points from earlier fits.
    newCrdsForVector = Array[Crd]()
    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")
    /**
     * rotationMatrix*crds
     */
    for (cCrd <- crdsForVectorTranslated) {
      val x = cCrd.x
      val y = cCrd.y
      val z = cCrd.z
      val crd = Array(x, y, z)

      var newCrd = Array(0.0, 0.0, 0.0)

      for (row <- 0 until 3)
        for (col <- 0 until 3)
          // Matrix times column vector: newCrd(row) is the dot product of that matrix row with (x,
          // y, z); the reference centroid is then added back.
          newCrd(row) += rotMatrix(row)(col) * crd(col)
      val newX = newCrd(0) + tCrd(0)
      val newY = newCrd(1) + tCrd(1)
      val newZ = newCrd(2) + tCrd(2)
      // Results are appended to newCrdsForVector, which is cleared at the start of each call.
      newCrdsForVector :+= Crd(newX, newY, newZ)
    }
    println("====[Crds for vector calculation in mobile (already fitted)]===============")
    newCrdsForVector.foreach(println(_))
  }

  /**
   * Transform the mobile structure with rotation matrix.
   *
   */
  override def transformMobileStructure(rotMatrix: Array[Array[Double]]) = {
    // Rotates every atom of mobileAllAtoms in place through its setters and then adds the
    // reference centroid, so the array itself ends up fitted.
    val len = mobileAllAtoms.length
    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")
    /**
     * rotationMatrix*crds
     */
    for (k <- 0 until len) {
      val x = mobileAllAtoms(k).getXCoordinate
      val y = mobileAllAtoms(k).getYCoordinate
      val z = mobileAllAtoms(k).getZCoordinate
      val crd = Array(x, y, z)

      var newCrd = Array(0.0, 0.0, 0.0)

      for (row <- 0 until 3)
        for (col <- 0 until 3)
          newCrd(row) += rotMatrix(row)(col) * crd(col)

      mobileAllAtoms(k).setXCoordinate(newCrd(0) + tCrd(0))
      mobileAllAtoms(k).setYCoordinate(newCrd(1) + tCrd(1))
      mobileAllAtoms(k).setZCoordinate(newCrd(2) + tCrd(2))

    }
    /**
     * Extract part of atoms used for alignment from ref.
     */
    println("====[Fitting part of reference]===============")
    // Replaces the centred reference selection with one taken from referenceAllAtoms in filter
    // order, so the printed reference sits in the same frame as the fitted mobile atoms.
    reference = inFilterOrder(referenceAllAtoms, referenceSelectionFilter)
    reference.foreach(atom => println(atom.toPDBFormat()))

    println("====[Fitting part of mobile (already fitted)]===============")
    mobileAllAtoms.foreach(atom => println(atom.toPDBFormat()))
  }

  /**
   * Type 0 checks the reference filter and 1 the mobile filter; any other value throws a
   * MatchError.
   */
  override def filtration(atom: AtomInfo, structureType: Int): Boolean = {
    val tuples = structureType match {
      case 0 => referenceSelectionFilter
      case 1 => mobileSelectionFilter
    }
    // An empty filter selects nothing, so every atom is rejected.
    if (tuples.length == 0) {
      false
    } else {
      val residue = atom.getSequenceID.toString
      val chain = atom.getChainID
      val atmName = atom.getAtomName
      // The residue number is compared as a string, so filter tuples must hold it in the same text
      // form as getSequenceID.toString.
      val tuple = (chain, residue, atmName)
      val foundPattern = tuples.find(p => p == tuple)
      if (foundPattern != None)
        true
      else
        false
    }
  }

  /**
   * Returns false when either atom list is empty; both fitAndGetVectorOf methods ignore this
   * result.
   */
  def readInputFileForVector(inputFile: File): Boolean = {
    // The fit pattern needs spaces right after "fit", so "fitref" lines never match it and only
    // reach the second pattern.
    val rmsdPattern = """^fit[ ]{1,}(.*)$""".r
    val rmsdRefFilePattern = """^fitref[ ]{1,}(.*[.]pdb)$""".r
    var lineNum = 1
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    try {
    var pdbFile1: String = null
    var rmsdLines = Array[String]()
    var buffer = br.readLine()
    // Collects every fit selection in file order; if a file has no fit lines, the clamped index
    // becomes -1 and the lookup below throws.
    while (buffer != null) {
      buffer match {
        case rmsdPattern(x) => rmsdLines :+= x
        // Each later fitref line overwrites the earlier one, so the last wins.
        case rmsdRefFilePattern(x) => pdbFile1 = x
        case _ => ()
      }
      buffer = br.readLine()
    }
    // index picks which "fit" line applies, in file order; past the last fit line, the last applies.
    parseAtomSelection(rmsdLines(index min (rmsdLines.length - 1)))
    val pdbReader = new PDBReader_forRMSD
    val atomList1 = pdbReader.startReading(pdbFile1)
    // The i-th constructor coordinate is paired with the i-th mobile filter tuple, so crds may not
    // be longer than that filter.
    val atomList2 = crds.zipWithIndex.map(x => convertCrd2AtomInfo(x._1, mobileSelectionFilter(x._2)))

    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2
    println("Reference structure contains " + atomList1.length + " Atoms")
    println("Mobile structure contains " + atomList2.length + " Atoms")
    if (atomList1.length == 0 || atomList2.length == 0) {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      false
    } else {
      val referenceTemp = inFilterOrder(atomList1, referenceSelectionFilter)
      // The selections hold clones of the selected atoms rather than the atoms in the all-atom
      // lists.
      reference = referenceTemp.map(_.clone())
      val mobileTemp = for (x <- atomList2 if (filtration(x, 1))) yield x
      mobile = mobileTemp.map(_.clone())
      println("--------------------------")
      println("Refenrece structure is filtered to " + reference.length + " Atoms")
      println("Mobile structure is filtered to " + mobile.length + " Atoms")
      // Fitting pairs atoms one-to-one by position, so unequal counts end the whole process
      // through exit().
      if (reference.length != mobile.length) {
        println("//////////////////////////////////////////////////////////////")
        println("[Error]Different number of points for reference and mobile!!")
        println("Please check if your pdb file is well formatted or not.")
        exit()
      }

      true
    }
    } finally br.close()
  }

  /**
   * Splits on commas, drops pieces that are exactly one space, and expands each remaining piece
   * into (chain, residue, atom) tuples via handleRangeSelection; printed as chain.residue@atom.
   */
  override def interpretSelectionFilter(selection: String, structureType: Int): Unit = {
    structureType match {
      case 0 => {
        referenceSelectionFilter = selection.split(",").withFilter(p => p != " ").flatMap(p => handleRangeSelection(p))
        println("---[Selection for reference]-------")
        println(referenceSelectionFilter.map(x => x._1 + "." + x._2 + "@" + x._3).mkString(", "))
        println("--------------------------")
      }
      case 1 => {
        mobileSelectionFilter = selection.split(",").withFilter(p => p != " ").flatMap(p => handleRangeSelection(p))
        println("---[Selection for mobile]-------")
        println(mobileSelectionFilter.map(x => x._1 + "." + x._2 + "@" + x._3).mkString(", "))
        println("--------------------------")
      }
    }
  }

  /**
   * The parameter shadows the mobile field; it must have at least as many atoms as reference,
   * since each reference index is also read from it.
   */
  def calculateVectorFor(mobile: Array[AtomInfo], atomIndices: Array[Int]): Crd = {
    val indexList = Array.range(0, reference.length)
    val distanceList = indexList.map(i => getSquareDistanceBetween(reference(i), mobile(i)))
    val p1 = Crd.fromAtomInfo(mobile(atomIndices(0)))
    val p2 = Crd.fromAtomInfo(mobile(atomIndices(1)))
    val p3 = Crd.fromAtomInfo(mobile(atomIndices(2)))
    // The vector runs from the first chosen atom toward the midpoint of the other two, then goes
    // through getNormal.
    val endPoint = p2.getMidPointWith(p3)
    val vector = (endPoint - p1).getNormal
    vector
  }

  /**
   * Exactly three points use the midpoint of the last two as the end; any other count uses only
   * the first two points, and fewer than two throws.
   */
  def calculateVectorFor(crds: Array[Crd]): Crd = {
    val p1 = crds(0)
    val p2 = crds(1)
    if (crds.length == 3) {
      val p3 = crds(2)
      val endPoint = p2.getMidPointWith(p3)
      val vector = (endPoint - p1).getNormal
      vector
    } else {
      val vector = (p2 - p1).getNormal
      vector
    }
  }

}
