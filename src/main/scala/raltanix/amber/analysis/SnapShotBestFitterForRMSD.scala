/*
 * Superimposes a mobile structure, built from an array of coordinates, onto a reference structure
 * read from a PDB file, then reports the RMSD over a separate set of coordinates. An input file
 * names the reference PDB, the fit selection and a list of RMSD selections; index picks which RMSD
 * line applies. fitAndGetRMSDOf drives the sequence: read and filter atoms, centre both
 * selections, rotate the mobile atoms, carry the RMSD coordinates through the same transform, and
 * compare them with the reference atoms chosen by the RMSD selection. The methods share mutable
 * inherited state (reference, mobile, mobileAllAtoms, tCrd), so they must run in that order.
 */
package raltanix.amber.analysis

import java.io._

import raltanix.amber.analysis.types.crd._
import raltanix.tinker.visual.reader.PDBReader_forRMSD
import raltanix.tinker.visual.storage.AtomInfo

/**
 * crdsForRMSD are mobile-frame coordinates that do not take part in the fit but get the same
 * translation and rotation as the mobile atoms.
 */
class SnapShotBestFitterForRMSD(inputFile: File, crds: Array[Crd], index: Int, crdsForRMSD: Array[Crd]) extends SnapShotBestFitter(inputFile, crds, index) {
  /**
   * Filled by transformRMSD, one Crd per crdsForRMSD entry in the same order, so calculateRMSDFor
   * can pair them by index.
   */
  var newCrdsForRMSD: Array[Crd] = Array[Crd]()
  /**
   * crdsForRMSD shifted by the mobile centroid; set in fitCenterOfMass and consumed by
   * transformRMSD.
   */
  var crdsForRMSDTranslated: Array[Crd] = Array[Crd]()

  /**
   * Set only by interpretSelectionFilter with structureType 2; it picks and orders the reference
   * atoms used for the RMSD.
   */
  var referenceRMSDSelectionFilter: Array[SelectionFilter] = Array[SelectionFilter]()
  def fitAndGetRMSDOf(): Double = {
    // NaN signals that the reference or mobile atom list came back empty.
    if (!readInputFileForRMSD(inputFile)) return Double.NaN
    println("===[Fitting PDB files]=============")
    fitCenterOfMass()
    val cov: Array[Array[Double]] = calculateCovarianceMatrix()
    val rotMatrix: Array[Array[Double]] = calculateOptimalRotationMatrix(cov)
    transformMobileStructure(rotMatrix)
    transformRMSD(rotMatrix)
    // The reference atoms come from the untranslated referenceAllAtoms, because the fitted
    // coordinates end up in the reference frame.
    val referenceForRMSD = inFilterOrder(referenceAllAtoms, referenceRMSDSelectionFilter)
    val rmsd = calculateRMSDFor(referenceForRMSD, newCrdsForRMSD)
    rmsd
  }

  /**
   * Each atom adds 1.0 to the total, so the centre is a plain centroid, not mass-weighted.
   */
  override def fitCenterOfMass(): Unit = {
    val comRef: AtomInfo = new AtomInfo()
    val comMob: AtomInfo = new AtomInfo()
    var totalMassRef: Double = 0.0
    var totalMassMob: Double = 0.0
    for (refAtom <- reference) {
      val refX: Double = refAtom.getXCoordinate
      val refY: Double = refAtom.getYCoordinate
      val refZ: Double = refAtom.getZCoordinate
      val comX: Double = comRef.getXCoordinate
      val comY: Double = comRef.getYCoordinate
      val comZ: Double = comRef.getZCoordinate
      comRef.setXCoordinate(comX + refX)
      comRef.setYCoordinate(comY + refY)
      comRef.setZCoordinate(comZ + refZ)
      totalMassRef += 1.0
    }
    comRef.setXCoordinate(comRef.getXCoordinate / totalMassRef)
    comRef.setYCoordinate(comRef.getYCoordinate / totalMassRef)
    comRef.setZCoordinate(comRef.getZCoordinate / totalMassRef)
    for (mobAtom <- mobile) {
      val mobX: Double = mobAtom.getXCoordinate
      val mobY: Double = mobAtom.getYCoordinate
      val mobZ: Double = mobAtom.getZCoordinate
      val comX: Double = comMob.getXCoordinate
      val comY: Double = comMob.getYCoordinate
      val comZ: Double = comMob.getZCoordinate
      comMob.setXCoordinate(comX + mobX)
      comMob.setYCoordinate(comY + mobY)
      comMob.setZCoordinate(comZ + mobZ)
      totalMassMob += 1.0
    }
    comMob.setXCoordinate(comMob.getXCoordinate / totalMassMob)
    comMob.setYCoordinate(comMob.getYCoordinate / totalMassMob)
    comMob.setZCoordinate(comMob.getZCoordinate / totalMassMob)
    val dX: Double = -comMob.getXCoordinate
    val dY: Double = -comMob.getYCoordinate
    val dZ: Double = -comMob.getZCoordinate
    // tCrd keeps the reference centroid so the transform methods can move rotated mobile
    // coordinates back into the reference frame.
    tCrd = Array[Double](comRef.getXCoordinate, comRef.getYCoordinate, comRef.getZCoordinate)
    // The reference selection is centred at the origin, ready for the covariance step.
    reference = reference.map(atom => translate(atom, -tCrd(0), -tCrd(1), -tCrd(2)))
    mobile = mobile.map(atom => translate(atom, dX, dY, dZ))
    // All mobile atoms, not only the fit selection, move by the mobile-selection centroid so the
    // whole structure keeps its shape.
    mobileAllAtoms = mobileAllAtoms.map(atom => translate(atom, dX, dY, dZ))
 
    val mobTCrd=Crd(dX, dY, dZ)
    // Same shift as the mobile atoms: with a mobile centroid of (1,2,3), a Crd (4,4,4) becomes
    // (3,2,1).
    crdsForRMSDTranslated=crdsForRMSD.map{_+mobTCrd}
  }

  def transformRMSD(rotMatrix: Array[Array[Double]]): Unit = {
    val len: Int = crdsForRMSDTranslated.length
    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")
    for (cCrd <- crdsForRMSDTranslated) {
      val x: Double = cCrd.x
      val y: Double = cCrd.y
      val z: Double = cCrd.z
      val crd: Array[Double] = Array[Double](x, y, z)
      val newCrd: Array[Double] = Array[Double](0.0, 0.0, 0.0)
      // Computes R·v with R read row by row; for example, the identity matrix leaves (3,2,1)
      // unchanged before tCrd is added.
      for (row <- 0 until 3; col <- 0 until 3) {
        newCrd(row) = newCrd(row) + rotMatrix(row)(col) * crd(col)
      }
      val newX: Double = newCrd(0) + tCrd(0)
      val newY: Double = newCrd(1) + tCrd(1)
      val newZ: Double = newCrd(2) + tCrd(2)

      // Results are appended, so the order of crdsForRMSDTranslated is preserved.
      newCrdsForRMSD = newCrdsForRMSD :+ Crd(newX, newY, newZ)
    }
    println("====[Crds for RMSD calculation in mobile (already fitted)]===============")
    newCrdsForRMSD.foreach(println(_))
  }

  override def transformMobileStructure(rotMatrix: Array[Array[Double]]): Unit = {
    val len: Int = mobileAllAtoms.length
    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")
    for (k <- 0 until len) {
      val x: Double = mobileAllAtoms(k).getXCoordinate
      val y: Double = mobileAllAtoms(k).getYCoordinate
      val z: Double = mobileAllAtoms(k).getZCoordinate
      val crd: Array[Double] = Array[Double](x, y, z)
      val newCrd: Array[Double] = Array[Double](0.0, 0.0, 0.0)
      for (row <- 0 until 3; col <- 0 until 3) {
        newCrd(row) = newCrd(row) + rotMatrix(row)(col) * crd(col)
      }
      // The atoms are changed in place, so every holder of these AtomInfo objects sees the fitted
      // coordinates.
      mobileAllAtoms(k).setXCoordinate(newCrd(0) + tCrd(0))
      mobileAllAtoms(k).setYCoordinate(newCrd(1) + tCrd(1))
      mobileAllAtoms(k).setZCoordinate(newCrd(2) + tCrd(2))
    }
    println("====[Fitting part of reference]===============")

    // Rebuilds reference from referenceAllAtoms using the fit filter, which swaps the centred
    // copies for atoms in the original reference frame.
    reference = for {
      x <- referenceAllAtoms
      if filtration(x, 0)
    } yield x
    reference.foreach(atom => println(atom.toPDBFormat))

    println("====[Fitting part of mobile (already fitted)]===============")
    mobileAllAtoms.foreach(atom => println(atom.toPDBFormat))
  }

  override def filtration(atom: AtomInfo, structureType: Int): Boolean = {
    // Type 0 selects the reference fit filter, 1 the mobile filter and 2 the RMSD filter; any
    // other value throws a MatchError.
    val referenceSelectionFilter: Array[SelectionFilter] = structureType match {
      case 0 => this.referenceSelectionFilter
      case 1 => this.mobileSelectionFilter
      case 2 => this.referenceRMSDSelectionFilter
    }
    // An empty filter selects nothing.
    if (referenceSelectionFilter.length == 0) false
    else {
      val residue: String = atom.getSequenceID.toString
      val chain: String = atom.getChainID
      val atmName: String = atom.getAtomName
      val tuple: SelectionFilter = (chain, residue, atmName)
      // The chain, residue number as text and atom name must all match one filter entry exactly.
      val foundPattern: Option[SelectionFilter] = referenceSelectionFilter.find(p => p == tuple)
      if (foundPattern.isDefined) true
      else false
    }
  }

  def readInputFileForRMSD(inputFile: File): Boolean = {
    val rmsdPattern = """^rmsd[ ]{1,}(.*)$""".r
    val fitPattern = """^fit[ ]{1,}(.*)$""".r
    // "fitref" needs at least one space after it and must end in .pdb; the fit pattern cannot
    // match such a line because its "fit" must be followed by a space.
    val fitRefFilePattern = """^fitref[ ]{1,}(.*[.]pdb)$""".r

    val fis: FileInputStream = new FileInputStream(inputFile)
    val bis: BufferedInputStream = new BufferedInputStream(fis)
    val isr: InputStreamReader = new InputStreamReader(bis)
    val br: BufferedReader = new BufferedReader(isr)
    try {
    var lineNum: Int = 1
    var pdbFile1: String = null
    var rmsdLines = Array[String]()
    var fitLines = Array[String]()
    var buffer: String = br.readLine()

    while (buffer != null) {
      buffer match {
        case rmsdPattern(x) => rmsdLines = rmsdLines :+ x
        case fitPattern(x) => fitLines = fitLines :+ x
        // If several fitref lines occur, the last one wins.
        case fitRefFilePattern(x) => pdbFile1 = x
        case _ => //skip
      }
      buffer = br.readLine()
    }

    // Only the first fit line is used; with no fit line, head throws.
    parseAtomSelection(fitLines.head)
    // rmsdLines(index) throws if the file has fewer than index + 1 rmsd lines.
    parseAtomSelectionForRMSD(rmsdLines(index))
    val pdbReader: PDBReader_forRMSD = new PDBReader_forRMSD()
    val atomList1: Array[AtomInfo] = pdbReader.startReading(pdbFile1)
 
    // The i-th coordinate is labelled with the i-th mobile filter entry, so mobileSelectionFilter
    // must hold at least as many entries as crds.
    val atomList2: Array[AtomInfo] = crds.zipWithIndex map{x => convertCrd2AtomInfo(x._1, mobileSelectionFilter(x._2))}

    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2

    println(s"Reference structure contains ${atomList1.length} Atoms")
    println(s"Mobile structure contains ${atomList2.length} Atoms")
    if (atomList1.length == 0 || atomList2.length == 0) {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      false
    } else {
      val referenceTemp = inFilterOrder(atomList1, referenceSelectionFilter)
      // Clones keep the centring in fitCenterOfMass away from the atoms in referenceAllAtoms and
      // mobileAllAtoms.
      reference = referenceTemp.map(_.clone())
      val mobileTemp = for {
        x <- atomList2
        if filtration(x, 1)
      } yield x
      mobile = mobileTemp.map(_.clone())

      println("--------------------------")
      println(s"Refenrece structure is filtered to ${reference.length} Atoms")
      println(s"Mobile structure is filtered to ${mobile.length} Atoms")
      // Fitting pairs atoms by position, so both selections must have equal size; otherwise the
      // program exits instead of returning false.
      if (reference.length != mobile.length) {
        println("//////////////////////////////////////////////////////////////")
        println("[Error]Different number of points for reference and mobile!!")
        println("Please check if your pdb file is well formatted or not.")
        exit()
      }
      true
    }
    } finally {
      // Closing the outermost reader also closes the wrapped streams, even when parsing throws.
      br.close()
    }
  }

  def parseAtomSelectionForRMSD(selection: String): Unit = {
    // Only the text before the first colon is kept: "a:b" uses "a", and a line with no colon is
    // used whole.
    if (selection.indexOf(":") > -1) {
      val atomSelections: Array[String] = selection.split(":")
      println(atomSelections.mkString(", "))
      val referenceAtomSelection: String = atomSelections(0)
      interpretSelectionFilter(referenceAtomSelection, 2)
    } else {
      val atomSelection: String = selection
      interpretSelectionFilter(atomSelection, 2)
    }
  }

  override def interpretSelectionFilter(selection: String, structureType: Int): Unit = {
    structureType match {
        case 0 => // Reference
          referenceSelectionFilter = (for {
            p <- selection.split(",")
            // Only entries that are exactly one space are dropped; other entries, padded ones
            // included, go to handleRangeSelection, which may expand one entry into several
            // tuples.
            if p != " "
          } yield p).flatMap(s => handleRangeSelection(s))

          println("---[Selection for reference]-------")
          println(referenceSelectionFilter.map(x => x._1 + "." + x._2 + "@" + x._3).mkString(", "))
          println("--------------------------")
        case 1 => // Mobile
          mobileSelectionFilter = (for {
            p <- selection.split(",")
            if p != " "
          } yield p).flatMap(s => handleRangeSelection(s))

          println("---[Selection for mobile]-------")
          println(mobileSelectionFilter.map(x => x._1 + "." + x._2 + "@" + x._3).mkString(", "))
          println("--------------------------")
        case 2 => // Reference of RMSD
          referenceRMSDSelectionFilter = (for {
            p <- selection.split(",")
            if p != " "
          } yield p).flatMap(s => handleRangeSelection(s))

          println("---[Selection for reference of RMSD]-------")
          println(referenceRMSDSelectionFilter.map(x => x._1 + "." + x._2 + "@" + x._3).mkString(", "))
          println("--------------------------")
      }

  }

  def calculateRMSDFor(ref: Array[AtomInfo], mobs: Array[Crd]): Double = {
    // Pairs ref(i) with mobs(i), so mobs must be at least as long as ref; an empty ref gives 0/0,
    // which is NaN.
    val indexList: Array[Int] = Array.range(0, ref.length)
    val distanceList: Array[Double] = indexList map{ i => getSquareDistanceBetween(ref(i), mobs(i)) }
    // Square root of the mean squared distance: squared distances 1 and 9 give sqrt(5), about
    // 2.236.
    val rmsd: Double = Math.sqrt(distanceList.sum / distanceList.length)
    rmsd
  }

  def getSquareDistanceBetween(atom1: AtomInfo, atom2: Crd): Double = {
    val xDist: Double = atom1.getXCoordinate - atom2.x
    val yDist: Double = atom1.getYCoordinate - atom2.y
    val zDist: Double = atom1.getZCoordinate - atom2.z
    // For example, atoms at (0,0,0) and (1,2,2) give 1 + 4 + 4 = 9.
    val squareDistance = xDist * xDist + yDist * yDist + zDist * zDist
    squareDistance
  }

}
