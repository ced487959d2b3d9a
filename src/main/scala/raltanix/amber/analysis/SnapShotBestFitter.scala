/*
 * Superimposes a set of mobile coordinates onto a reference PDB structure and returns their RMSD.
 * A control file gives the reference PDB path and selection lines. One selection line is parsed
 * into (chain, residue, atom name) filters for each structure; these pick the reference atoms from
 * the PDB and label each mobile coordinate. fit runs the steps in order: it centers both
 * selections on their unweighted centroids, then takes the SVD of a covariance matrix of the
 * paired coordinates to get the optimal rotation. All mobile atoms are then rotated and moved onto
 * the reference centroid, and both selections are rebuilt from the full lists and compared
 * position by position. State lives in mutable fields, so each step relies on what the previous
 * one stored.
 */
package raltanix.amber.analysis

import scala.collection.JavaConversions._
import raltanix.tinker.visual.reader.PDBReader_forRMSD
import raltanix.tinker.visual.storage.AtomInfo
import java.io._
import org.apache.commons.math3.linear.MatrixUtils
import org.apache.commons.math3.linear.SingularValueDecomposition
import org.apache.commons.math3.linear.LUDecomposition
import raltanix.amber.analysis.types.crd.Crd

/**
 * inputFile is the control file, crds the mobile coordinates, and index picks which rmsd line of
 * the control file is used; crds(i) is labeled from the i-th mobile filter entry.
 */
class SnapShotBestFitter(inputFile: File, crds: Array[Crd], index: Int) {

  /**
   * A selection entry as (chain, residue number, atom name); an empty chain matches any chain in
   * inFilterOrder.
   */
  type SelectionFilter = (String, String, String)

  //Program's variables
  var isVerbose = false
  /**
   * The selected atoms; readInputFile fills reference and mobile with clones, so centering them
   * leaves the full lists untouched, and transformMobileStructure later replaces them with
   * selections from the full lists.
   */
  var reference: Array[AtomInfo] = Array()
  var referenceAllAtoms: Array[AtomInfo] = Array()
  var mobile: Array[AtomInfo] = Array()
  var mobileAllAtoms: Array[AtomInfo] = Array()
  var referenceSelectionFilter: Array[SelectionFilter] = Array()
  var mobileSelectionFilter: Array[SelectionFilter] = Array()
  /**
   * Reference centroid, set by fitCenterOfMass and added back by transformMobileStructure, so the
   * two must run in that order.
   */
  var tCrd: Array[Double] = Array()
  var outputFile: String = null

  //METHODS
  def fit():Double = {
    // A false return from an empty atom list ends the process with status 1 instead of returning a
    // value.
    if (!readInputFile(inputFile))
      exit()

    println("===[Fitting PDB files]=============")
    fitCenterOfMass

    //Construct matrix R
    val cov: Array[Array[Double]] = calculateCovarianceMatrix
    val rotMatrix: Array[Array[Double]] = calculateOptimalRotationMatrix(cov)
    transformMobileStructure(rotMatrix)
    
    val rmsd = calculateRMSDFor(reference,mobile)
    
    rmsd

  }
  
  def exit() {
    System.exit(1)
  }

  /**
   * Each atom counts with weight 1.0, so the mass totals are atom counts and the centers are plain
   * centroids. Example: reference atoms at x = 0 and x = 4 give comRef x = 2, and they are shifted
   * to -2 and 2.
   */
  def fitCenterOfMass() {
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

    val dX = -comMob.getXCoordinate
    val dY = -comMob.getYCoordinate
    val dZ = -comMob.getZCoordinate

    tCrd = Array(comRef.getXCoordinate, comRef.getYCoordinate, comRef.getZCoordinate)

    // translate changes atoms in place, so mobile and mobileAllAtoms, which hold different
    // objects, each need their own shift, while referenceAllAtoms keeps its original coordinates.
    reference = reference.map { atom => this.translate(atom, -tCrd(0), -tCrd(1), -tCrd(2)) }
    mobile = mobile.map { atom => this.translate(atom, dX, dY, dZ) }

    mobileAllAtoms = mobileAllAtoms.map { atom => this.translate(atom, dX, dY, dZ) }
  }

  /**
   * Accumulates H(j)(i) as the sum over paired atoms of mobile coordinate j times reference
   * coordinate i, that is the transpose of mobile times reference, with both already centered and
   * paired by index. The loop length comes from mobile, so reference must be at least as long.
   */
  def calculateCovarianceMatrix() = {
    var cov = Array.fill(3)(Array.fill(3)(0.0))
    val len = mobile.length

    for (k <- 0 until len) {
      for (i <- 0 until 3) {
        for (j <- 0 until 3) {
          var refCrd = 0.0
          var mobCrd = 0.0
          i match {
            case 0 =>
              refCrd = reference(k).getXCoordinate
            case 1 =>
              refCrd = reference(k).getYCoordinate
            case 2 =>
              refCrd = reference(k).getZCoordinate
          }

          j match {
            case 0 =>
              mobCrd = mobile(k).getXCoordinate
            case 1 =>
              mobCrd = mobile(k).getYCoordinate
            case 2 =>
              mobCrd = mobile(k).getZCoordinate
          }

          cov(j)(i) = cov(j)(i) + refCrd * mobCrd

        }
      }
    }

    cov
  }

  /**
   * Kabsch rotation from the SVD H = U S Vᵀ: w is V, vT is Uᵀ, and R = V diag(1, 1, d) Uᵀ maps
   * centered mobile coordinates onto the reference.
   */
  def calculateOptimalRotationMatrix(cov: Array[Array[Double]]) = {
    val covMatrix = MatrixUtils.createRealMatrix(cov)

    //R = wVt
    val decomposer = new SingularValueDecomposition(covMatrix);
    val w = decomposer.getV
    val vT = decomposer.getUT

    val wVT = w.multiply(vT)
    val luDecomposer = new LUDecomposition(wVT)
    val determinant = luDecomposer.getDeterminant
    // d is the sign of det(V Uᵀ). When V Uᵀ is a reflection (determinant -1), d = -1 flips the
    // last singular direction so the result is a proper rotation; a zero or NaN determinant gives
    // d = 0, which zeroes that direction.
    val d: Double = determinant match {
      case 0.0 =>
        0.0
      case x if x > 0.0 =>
        1.0
      case x if x < 0.0 =>
        -1.0
      case _ =>
        0.0
    }

    val dArray = Array(Array(1.0, 0.0, 0.0), Array(0.0, 1.0, 0.0), Array(0.0, 0.0, d))
    val dMat = MatrixUtils.createRealMatrix(dArray)

    //R = V * d * su    
    val rotMat = w.multiply(dMat.multiply(vT))

    rotMat.getData()
  }

  /**
   * Rotates every mobile atom as R times its column vector, then adds tCrd so the mobile lands in
   * the reference's original frame. Example: with R the identity and tCrd (1, 2, 3), a centered
   * atom at (0, 0, 0) moves to (1, 2, 3).
   */
  def transformMobileStructure(rotMatrix: Array[Array[Double]]) {
    val len = mobileAllAtoms.length

    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")

    for (k <- 0 until len) {
      val x = mobileAllAtoms(k).getXCoordinate
      val y = mobileAllAtoms(k).getYCoordinate
      val z = mobileAllAtoms(k).getZCoordinate
      val crd = Array(x, y, z)
      var newCrd = Array(0.0, 0.0, 0.0)
      for (row <- 0 until 3) {
        for (col <- 0 until 3) {
          newCrd(row) = newCrd(row) + rotMatrix(row)(col) * crd(col)
        }
      }

      mobileAllAtoms(k).setXCoordinate(newCrd(0) + tCrd(0))
      mobileAllAtoms(k).setYCoordinate(newCrd(1) + tCrd(1))
      mobileAllAtoms(k).setZCoordinate(newCrd(2) + tCrd(2))

    }

    println("====[Fitting part of reference]===============")
    // Re-selected from referenceAllAtoms, which was never centered, so the RMSD is taken in the
    // original reference frame; mobile is re-selected from the moved atoms without cloning.
    reference = inFilterOrder(referenceAllAtoms, referenceSelectionFilter)
    for (atom <- reference) {
      println(atom.toPDBFormat)
    }

    println("====[Fitting part of mobile (already fitted)]===============")
    mobile = for { x <- mobileAllAtoms; if filtration(x, 1) } yield x
    for (atom <- mobile) {
      println(atom.toPDBFormat)
    }
  }

  /**
   * Print out 2D array as matrix
   */
  def printMatrix(mat: Array[Array[Double]]) {
    // Each value is 15 characters wide with 5 decimals, comma separated, one row per line.
    println(mat.map(_.map("%15.5f".format(_)).mkString(", ")).mkString("\n"))
  }

  /**
   * newAtom is the same object as atom, so the caller's atom itself is shifted and returned.
   */
  def translate(atom: AtomInfo, dX: Double, dY: Double, dZ: Double): AtomInfo = {
    val newAtom: AtomInfo = atom
    val x = newAtom.getXCoordinate
    val y = newAtom.getYCoordinate
    val z = newAtom.getZCoordinate
    newAtom.setXCoordinate(x + dX)
    newAtom.setYCoordinate(y + dY)
    newAtom.setZCoordinate(z + dZ)
    newAtom
  }

  /**
   * Keeps an atom only when its (chain, residue, name) equals a filter entry exactly, so an empty
   * chain in the filter only matches an atom whose chain is also empty; an empty filter list
   * rejects every atom. structureType 0 means reference and 1 means mobile; any other value throws
   * MatchError.
   */
  def filtration(atom: AtomInfo, structureType: Int): Boolean = {
    val filters = structureType match {
      case 0 =>
        referenceSelectionFilter
      case 1 =>
        mobileSelectionFilter

    }

    if (filters.length == 0)
      return false

    val residue = atom.getSequenceID.toString
    val chain = atom.getChainID
    val atmName = atom.getAtomName
    val tuple = (chain, residue, atmName)

    val foundPattern = filters.find {
      case p => p == tuple
    }

    if (foundPattern != None) {
      return true
    } else
      return false

  }

  /**
   * Same as filtration except that an entry with an empty chain matches any chain, e.g. ("", "5",
   * "CA") accepts CA of residue 5 in chain A or B.
   */
  def filtrationOrig(atom: AtomInfo, structureType: Int): Boolean = {
    val filters = structureType match {
      case 0 =>
        referenceSelectionFilter
      case 1 =>
        mobileSelectionFilter

    }

    if (filters.length == 0)
      return false

    val residue = atom.getSequenceID.toString
    val chain = atom.getChainID
    val atmName = atom.getAtomName

    val foundPattern = filters.find {
      case p => p._2 == residue && p._3 == atmName && (p._1 == chain || p._1 == "")
    }

    if (foundPattern != None) {

      if (foundPattern.get._1 == chain)
        return true

      else {

        //Chain is not defined ::e.g. rmsd 2-10@CA
        if (foundPattern.get._1 == "")
          return true
        else
          return false

      }

    } else
      return false

  }

  /**
   * Lines of the form "rmsd <selection>" are collected in order, and "rmsdref <path>.pdb" sets the
   * reference file, with the last such line winning; other lines are ignored. Returns false on an
   * empty atom list but ends the process on a count mismatch.
   */
  def readInputFile(inputFile: File):Boolean = {
    val rmsdPattern = """^rmsd[ ]{1,}(.*)$""".r
    val rmsdRefFilePattern = """^rmsdref[ ]{1,}(.*[.]pdb)$""".r

    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    var lineNum = 1
    var buffer: String = null

    var pdbFile1: String = null
    var rmsdLines: Array[String] = Array()
    while ( ({ buffer = br.readLine; buffer } != null)) {

      buffer match {
        case rmsdPattern(x) =>
          rmsdLines = rmsdLines :+ x
        case rmsdRefFilePattern(x) =>
          pdbFile1 = x
        case _ =>
      }
    }
    br.close()
    
    // An index past the collected rmsd lines throws. Parsing must come before atomList2 is built,
    // because that step reads mobileSelectionFilter.
    parseAtomSelection(rmsdLines(index))
    
    val pdbReader = new PDBReader_forRMSD();
    val atomList1 = pdbReader.startReading(pdbFile1)
    // Each coordinate takes its labels from the filter entry at the same position, so the mobile
    // filter needs at least as many entries as crds.
    val atomList2 = crds.zipWithIndex.map { x => convertCrd2AtomInfo(x._1,mobileSelectionFilter(x._2)) }
    
    
    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2
    println(s"Reference structure contains ${atomList1.length} Atoms")
    println(s"Mobile structure contains ${atomList2.length} Atoms")
    
    if (atomList1.length == 0 || atomList2.length == 0) {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      return false
    }
      

    // Taken in the selection's order, as mobile follows it, since RMSD pairs the two by position.
    val referenceTemp = inFilterOrder(atomList1, referenceSelectionFilter)
    reference = referenceTemp map { x => x.clone() }
    
    // Mobile atoms carry labels copied from the mobile filter, so filtration keeps those whose
    // labels equal an entry exactly, in crds order.
    val mobileTemp = for { x <- atomList2; if filtration(x, 1) } yield x
    mobile = mobileTemp map { x => x.clone() }

    println("--------------------------")
    println(s"Refenrece structure is filtered to ${reference.length} Atoms")
    println(s"Mobile structure is filtered to ${mobile.length} Atoms")

   

    if (reference.length != mobile.length) {
      println("//////////////////////////////////////////////////////////////")
      println("[Error]Different number of points for reference and mobile!!")
      println("Please check if your pdb file is well formatted or not.")
      exit()
      
    }
    
    return true
  }

  def parseAtomSelection(selection: String) {

    // "A.2-4@CA:2-4@CA" gives the reference "A.2-4@CA" and the mobile "2-4@CA". Parts after a
    // second colon are ignored, and without a colon both structures use the same selection.
    if (selection.indexOf(":") > -1) {
      val atomSelections = selection.split(":")
      println(atomSelections.mkString(", "))
      val referenceAtomSelection = atomSelections(0)
      val mobileAtomSelection = atomSelections(1)

      interpretSelectionFilter(referenceAtomSelection, 0)
      interpretSelectionFilter(mobileAtomSelection, 1)
    } else {
      val atomSelection = selection
      interpretSelectionFilter(atomSelection, 0)
      interpretSelectionFilter(atomSelection, 1)
    }
  }

  // the atoms that the filter selects, in the filter's order
  def inFilterOrder(atoms: Array[AtomInfo], filter: Array[SelectionFilter]): Array[AtomInfo] =
    // For each entry only the first matching atom is taken; entries with no match are dropped, and
    // repeated entries repeat the atom.
    for { f <- filter; x <- atoms.find(a => (f._1 == "" || a.getChainID == f._1) && a.getSequenceID.toString == f._2 && a.getAtomName == f._3) } yield x

  def convertCrd2AtomInfo(crd:Crd, filter:SelectionFilter):AtomInfo = {
    val atm = new AtomInfo()
    atm.setAtomName(filter._3)
    atm.setChainID(filter._1)
    // filter._2 must be digits, so a fallback entry from handleRangeSelection that is not numeric
    // throws NumberFormatException here.
    atm.setSequenceID(filter._2.toInt)
    atm.setXCoordinate(crd.x)
    atm.setYCoordinate(crd.y)
    atm.setZCoordinate(crd.z)
    
    return atm
  }
  
  def interpretSelectionFilter(selection: String, structureType: Int) {

    structureType match {
      case 0 =>
        // Pieces that are exactly one space are skipped; every other piece expands into one or
        // more entries.
        referenceSelectionFilter = (for { p <- selection.split(","); if p != " "; s <- handleRangeSelection(p) } yield s)

        println("---[Selection for reference]-------")
        println(referenceSelectionFilter.map { case x => s"${x._1}.${x._2}@${x._3}" }.mkString(", "))
        println("--------------------------")

      case 1 =>
        mobileSelectionFilter = (for { p <- selection.split(","); if p != " "; s <- handleRangeSelection(p) } yield s)
        
        println("---[Selection for mobile]-------")
        println(mobileSelectionFilter.map { case x => s"${x._1}.${x._2}@${x._3}" }.mkString(", "))
        println("--------------------------")
    }

  }

  /**
   * Each pattern must match the whole piece, so a piece with surrounding spaces falls to the last
   * case. Example: "2-4@CA" gives ("", "2", "CA"), ("", "3", "CA"), ("", "4", "CA") and "A.5@CB"
   * gives ("A", "5", "CB"); a range whose start exceeds its end gives no entries.
   */
  def handleRangeSelection(selection: String): Array[SelectionFilter] = {
    val rangePattern = """([0-9]+)-([0-9]+)@(.*)""".r
    val chainRangePattern = """([A-Z])[.]([0-9]+)-([0-9]+)@(.*)""".r
    val chainPattern = """([A-Z])[.]([0-9]+)@(.*)""".r
    val residuePattern = """([0-9]+)@(.*)""".r

    selection match {
      case rangePattern(from, to, atom) =>
        Array.range(from.toInt, to.toInt + 1).map { x => ("", x.toString, atom) }
      case chainRangePattern(chain, from, to, atom) =>
        Array.range(from.toInt, to.toInt + 1).map { x => (chain, x.toString, atom) }
      case chainPattern(chain, residue, atom) =>
         Array((chain, residue, atom))
      case residuePattern(residue, atom) =>

        Array(("", residue, atom))
      case _ =>
        //No pattern matched: the whole selection is taken as the residue
        Array(("", selection, ""))
    }

  }

  def getDistanceBetween(atom1: AtomInfo, atom2: AtomInfo) = {
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate
    val distance = Math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist);
    distance
  }

  def getSquareDistanceBetween(atom1: AtomInfo, atom2: AtomInfo) = {
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate
    val squareDistance = xDist * xDist + yDist * yDist + zDist * zDist;
    squareDistance
  }
  
  /**
   * Pairs atoms by index over reference's length and takes the square root of the mean squared
   * distance; squared distances 1 and 3 give sqrt(2) ≈ 1.414. Empty input gives NaN.
   */
  def calculateRMSDFor(reference:Array[AtomInfo],mobile:Array[AtomInfo]):Double = {
    val indexList = Array.range(0, reference.length)
    val distanceList = indexList.map(i => getSquareDistanceBetween(reference(i),mobile(i)))
    val rmsd = Math.sqrt(distanceList.sum / distanceList.length)
  
    return rmsd
  }

}
