/*
 * Superimposes one PDB structure onto another by least-squares fitting and reports the RMSD of the
 * fitted atoms. readInputFile parses a five-line input file into the object's shared vars: the two
 * PDB paths, atom and residue selections, and an output path. It then filters each structure down
 * to its fitting subset. main calls fitCenterOfMass, calculateCovarianceMatrix,
 * calculateOptimalRotationMatrix and transformMobileStructure in that order, because each step
 * reads the state the previous one left (centered coordinates, tVector). Every atom of the fitted
 * mobile structure is then written out in PDB format.
 */
package raltanix.tinker.converter.pdb

import raltanix.tinker.visual.reader.PDBReader_forRMSD
import raltanix.tinker.visual.storage.AtomInfo
import org.apache.commons.math3.linear.{LUDecomposition, MatrixUtils, SingularValueDecomposition}

import scala.io.StdIn

object PDBBestFitter {

  var isVerbose = false

  /**
   * Fitting subset of the reference, taken as clones during input reading. fitCenterOfMass shifts
   * it to the origin, and transformMobileStructure later replaces it with a fresh selection from
   * the unmoved referenceAllAtoms.
   */
  var reference = Array[AtomInfo]()
  var referenceAllAtoms = Array[AtomInfo]()

  /**
   * Fitting subset of the mobile structure, paired with reference index by index; readInputFile
   * exits unless both have the same length.
   */
  var mobile = Array[AtomInfo]()
  /**
   * Every atom of the mobile file; it receives the same shift and rotation as the fitting atoms
   * and is what writeToFile outputs.
   */
  var mobileAllAtoms = Array[AtomInfo]()

  /**
   * (chain, residue number) pairs built from the residue selection, where chain "" means any
   * chain; an empty array makes residueFiltration reject every atom.
   */
  var referenceResidues = Array[(String, String)]()
  /**
   * Atom names to fit; an empty array or a first entry of "*" accepts every name.
   */
  var referenceAtoms = Array[String]()

  var mobileResidues = Array[(String, String)]()
  var mobileAtoms = Array[String]()

  /**
   * Centroid of the reference fitting atoms, set by fitCenterOfMass; transformMobileStructure adds
   * it back so the rotated mobile atoms land in the reference's original frame.
   */
  var tVector = Array[Double]()

  var outputFile: String = null

  def main(args: Array[String]): Unit = {
    if (args.length == 0) {
      println("[Error]Illegal number of arguments!!")
      println("[Format] scala PDBBestFitter (input file) ")
      println("[e.g.] scala PDBBestFitter fit_mainChain.inp  ")
      return
    }

    println("===[Reading input file]=============")
    val inputFile = args(0)
    // readInputFile returns false only when a PDB file yields no atoms; other input problems exit
    // or throw inside it.
    if (!readInputFile(inputFile)) exit()

    println("===[Fitting PDB files]=============")
    // The covariance and rotation assume both fitting sets are centered at the origin, and the
    // transform needs the tVector set here, so this call must come first.
    fitCenterOfMass()

    val cov = calculateCovarianceMatrix()
    val rotMatrix = calculateOptimalRotationMatrix(cov)
    transformMobileStructure(rotMatrix)

    // By now transformMobileStructure has reselected reference and mobile, so this compares the
    // unmoved reference atoms with the rotated mobile atoms.
    val rmsd = calculateRMSDFor(reference, mobile)
    println("====================================")
    println("RMSD for fitting part:" + "%10.3f".format(rmsd))
    println("====================================")

    outputFile match {
      case null => Unit
      case fileName: String =>
        writeToFile(fileName)
    }
  }

  /**
   * Ends the JVM with status 1; used for input errors.
   */
  def exit() = {
    System.exit(1)
  }

  /**
    * Fit center of mass of both structures to origin.
    * This only translate structures, and thus RMSD does not change.
    */
  def fitCenterOfMass(): Unit = {
    // Centroids are unweighted: each atom adds 1.0 to the count, so each centroid is the plain
    // mean of coordinates. For example, atoms at x = 0 and x = 2 give a centroid x of 1. An empty
    // fitting set divides by zero and yields NaN.
    val com_ref = new AtomInfo()
    val com_mob = new AtomInfo()

    var totalMass_ref = 0.0
    var totalMass_mob = 0.0

    reference.foreach(refAtom => {
      val refX = refAtom.getXCoordinate
      val refY = refAtom.getYCoordinate
      val refZ = refAtom.getZCoordinate

      val comX = com_ref.getXCoordinate
      val comY = com_ref.getYCoordinate
      val comZ = com_ref.getZCoordinate
      com_ref.setXCoordinate(comX + refX)
      com_ref.setYCoordinate(comY + refY)
      com_ref.setZCoordinate(comZ + refZ)

      totalMass_ref += 1.0
    })

    com_ref.setXCoordinate(com_ref.getXCoordinate / totalMass_ref)
    com_ref.setYCoordinate(com_ref.getYCoordinate / totalMass_ref)
    com_ref.setZCoordinate(com_ref.getZCoordinate / totalMass_ref)

    mobile.foreach(mobAtom => {
      val mass = getMassOf(mobAtom)
      val mobX = mobAtom.getXCoordinate
      val mobY = mobAtom.getYCoordinate
      val mobZ = mobAtom.getZCoordinate

      val comX = com_mob.getXCoordinate
      val comY = com_mob.getYCoordinate
      val comZ = com_mob.getZCoordinate
      com_mob.setXCoordinate(comX + mobX)
      com_mob.setYCoordinate(comY + mobY)
      com_mob.setZCoordinate(comZ + mobZ)
      totalMass_mob += 1.0
    })

    com_mob.setXCoordinate(com_mob.getXCoordinate / totalMass_mob)
    com_mob.setYCoordinate(com_mob.getYCoordinate / totalMass_mob)
    com_mob.setZCoordinate(com_mob.getZCoordinate / totalMass_mob)

    val dX = -com_mob.getXCoordinate
    val dY = -com_mob.getYCoordinate
    val dZ = -com_mob.getZCoordinate

    // Only the reference centroid is kept, so the reference alone decides where the fitted
    // structure ends up.
    tVector = Array(com_ref.getXCoordinate, com_ref.getYCoordinate, com_ref.getZCoordinate)

    // translate mutates in place, so these map calls move the atoms themselves. mobileAllAtoms
    // gets the same shift as mobile so the whole mobile structure moves rigidly, while
    // referenceAllAtoms is left untouched.
    reference = reference.map(atom => {
      translate(atom, -tVector(0), -tVector(1), -tVector(2))
    })

    mobile = mobile.map(atom => {
      translate(atom, dX, dY, dZ)
    })

    mobileAllAtoms = mobileAllAtoms.map(atom => {
      translate(atom, dX, dY, dZ)
    })
  }

  /**
    * Calculate covariance matrix between reference and mobile structures
    *
    * @return covariance matrix
    */
  def calculateCovarianceMatrix(): Array[Array[Double]] = {
    // Accumulates M = sum of m rᵀ over the atom pairs, with row j as the mobile axis and column i
    // as the reference axis. For example, one pair with mobile (1,0,0) and reference (0,2,0) gives
    // M(0)(1) = 2 and zeros elsewhere. The loop runs to mobile.length and indexes reference with
    // the same k.
    val cov = Array.fill[Double](3, 3)(0.0)
    val len = mobile.length

    for (k <- 0 until len) {
      for (i <- 0 until 3) {
        for (j <- 0 until 3) {
          val refCrd = i match {
            case 0 => reference(k).getXCoordinate
            case 1 => reference(k).getYCoordinate
            case 2 => reference(k).getZCoordinate
          }

          val mobCrd = j match {
            case 0 => mobile(k).getXCoordinate
            case 1 => mobile(k).getYCoordinate
            case 2 => mobile(k).getZCoordinate
          }
          cov(j)(i) = cov(j)(i) + refCrd * mobCrd
        }
      }
    }

    cov
  }

  /**
   * Uses the SVD method: M = U S Vᵀ and R = V D Uᵀ, where D = diag(1, 1, d) and d is the sign of
   * det(V Uᵀ). A d of -1 flips the last axis so R is a proper rotation rather than a reflection. R
   * maps each centered mobile coordinate toward its centered reference partner.
   */
  def calculateOptimalRotationMatrix(cov: Array[Array[Double]]): Array[Array[Double]] = {
    val covMatrix = MatrixUtils.createRealMatrix(cov)
    val decomposer = new SingularValueDecomposition(covMatrix)

    // Here w holds V and vT holds Uᵀ from the decomposition.
    val w = decomposer.getV
    val vT = decomposer.getUT

    val wVT = w.multiply(vT)

    val luDecomposer = new LUDecomposition(wVT)

    // Matching a Double compares by value; an exact zero or a NaN determinant ends as d = 0.0.
    val determinant = luDecomposer.getDeterminant match {
      case 0.0 => 0.0
      case det: Double if det > 0.0 => 1.0
      case det: Double if det < 0.0 => -1.0
      case _ => 0.0
    }

    val dArray = Array(
      Array(1.0, 0.0, 0.0),
      Array(0.0, 1.0, 0.0),
      Array(0.0, 0.0, determinant)
    )

    val dMat = MatrixUtils.createRealMatrix(dArray)

    val rotMat = w.multiply(dMat.multiply(vT))

    rotMat.getData
  }

  def transformMobileStructure(rotMatrix: Array[Array[Double]]): Unit = {
    // Every mobile atom, not only the fitted ones, becomes R * crd plus tVector. For example, with
    // R as the identity and tVector (1,2,3), a centered atom at (0,0,0) ends at (1,2,3).
    val len = mobileAllAtoms.length

    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")

    for (k <- 0 until len) {
      val x = mobileAllAtoms(k).getXCoordinate
      val y = mobileAllAtoms(k).getYCoordinate
      val z = mobileAllAtoms(k).getZCoordinate

      val crd = Array(x, y, z)
      val newCrd = Array(0.0, 0.0, 0.0)

      for (row <- 0 until 3) {
        for (col <- 0 until 3) {
          newCrd(row) = newCrd(row) + rotMatrix(row)(col) * crd(col)
        }
      }

      mobileAllAtoms(k).setXCoordinate(newCrd(0) + tVector(0))
      mobileAllAtoms(k).setYCoordinate(newCrd(1) + tVector(1))
      mobileAllAtoms(k).setZCoordinate(newCrd(2) + tVector(2))
    }

    println("====[Fitting part of reference]===============")

    // The fitting sets are rebuilt from the full arrays, so they now share objects with those
    // arrays rather than holding clones. The printout and main's RMSD therefore use the original
    // reference and the fitted mobile atoms.
    reference = for (
      x <- referenceAllAtoms;
      if residueFiltration(x, 0);
      if atomFiltration(x, 0)
    ) yield x

    reference.foreach(atom => {
      println(atom.toPDBFormat)
    })

    println("====[Fitting part of mobile (already fitted)]===============")

    mobile = for (
      x <- mobileAllAtoms;
      if residueFiltration(x, 1);
      if atomFiltration(x, 1)
    ) yield x

    mobile.foreach(atom => {
      println(atom.toPDBFormat)
    })
  }

  def printMatrix(mat: Array[Array[Double]]): Unit = {
    // Each matrix row becomes one line of %15.5f values separated by commas.
    println(mat.map(x => {
      x.map(i => "%15.5f".format(i)).mkString(", ")
    }).mkString("\n"))
  }

  /**
   * newAtom is the same object as atom, so the caller's atom is moved in place and then returned.
   */
  def translate(atom: AtomInfo, dX: Double, dY: Double, dZ: Double): AtomInfo = {
    val newAtom = atom

    val x = newAtom.getXCoordinate
    val y = newAtom.getYCoordinate
    val z = newAtom.getZCoordinate

    newAtom.setXCoordinate(x + dX)
    newAtom.setYCoordinate(y + dY)
    newAtom.setZCoordinate(z + dZ)

    newAtom
  }

  /**
   * Returns a mass looked up from the start of the atom name, case sensitive. Two-letter symbols
   * are tested first, so "Cl1" gives 35.45 rather than carbon, while "CA" is not among them and
   * gives 12.01. Unknown names give 0.0, and an empty name makes substring(0, 1) throw.
   */
  def getMassOf(atom: AtomInfo): Double = {
    val atomName = atom.getAtomName

    // Symbols with two letters
    if (atomName.length >= 2) {
      if (atomName.substring(0, 2) == "Mg") return 24.31
      if (atomName.substring(0, 2) == "Na") return 22.99
      if (atomName.substring(0, 2) == "Cl") return 35.45
    }

    if (atomName.substring(0, 1) == "H") return 1.008
    if (atomName.substring(0, 1) == "O") return 16.00
    if (atomName.substring(0, 1) == "C") return 12.01
    if (atomName.substring(0, 1) == "N") return 14.01
    if (atomName.substring(0, 1) == "S") return 32.07
    if (atomName.substring(0, 1) == "P") return 30.97

    0.0
  }

  /**
    * reference if 0, mobile if 1
    *
    * @param atom          input atom
    * @param structureType reference->0, mobile->1
    * @return is accessible or not
    */
  def atomFiltration(atom: AtomInfo, structureType: Int): Boolean = {
    // A structureType other than 0 or 1 throws a MatchError.
    val selected = structureType match {
      case 0 => referenceAtoms
      case 1 => mobileAtoms
    }

    // If no selection, go to next selection (equal to select all)
    if (selected.length == 0) return true

    // If selection is "*" return true
    if (selected(0) == "*") return true

    // Spaces are removed so a padded PDB name such as " CA " matches the entry "CA"; the
    // comparison is exact and case sensitive.
    val atomName = atom.getAtomName.replace(" ", "")
    selected.find(
      p => p == atomName
    ) match {
      case None => false
      case _: Some[String] => true
    }
  }

  /**
    * reference if 0, mobile if 1
    *
    * @param atom          input atom
    * @param structureType reference->0, mobile->1
    * @return is accessible or not
    */
  def residueFiltration(atom: AtomInfo, structureType: Int): Boolean = {
    val selected = structureType match {
      case 0 => referenceResidues
      case 1 => mobileResidues
    }

    // Unlike atomFiltration, an empty residue selection selects nothing.
    if (selected.length == 0) {
      return false
    }

    // Residue numbers are compared as text: an entry written "010" never matches residue 10, while
    // ranges are rebuilt from integers and do match.
    val residue = atom.getSequenceID.toString
    val chain = atom.getChainID

    // The first entry with a matching residue number and a matching chain is taken. With
    // "A.10,B.10", an atom in chain B residue 10 matches (B,10).
    // An entry with chain "" accepts any chain.
    selected.find(
      p => p._2 == residue && (p._1 == chain || p._1 == "")
    ) match {
      case None =>
        false
      case Some(pattern: (String, String)) =>
        if (pattern._1 == chain) {
          true
        }
        else if (pattern._1 == "") {
          true
        }
        else {
          false
        }
    }
  }

  /**
    * Read input file in the format below
    *
    * {{{
    *   (key) reference (pdb file)
    *   (key) mobile (pdb file)
    *   (key) (atom to be fitted for reference):(atom to be fitted for mobile)
    *   (key) (residue to be fitted for reference):(residue to be fitted for mobile)
    *   (key) output (pdb file)
    * }}}
    */
  def readInputFile(inputFile: String): Boolean = {
    import java.io.BufferedInputStream
    import java.io.BufferedReader
    import java.io.FileInputStream
    import java.io.InputStreamReader

    // Reading input file
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    // lineNum is the number of the next line to read, so read's error message names the line that
    // is missing.
    var lineNum = 1
    var buffer: String = null

    // define read function here
    def read(arg: String): String = br.readLine match {
      case s: String =>
        lineNum = lineNum + 1
        s
      case null =>
        // when error occurs
        println("[Error] Lack of line " + lineNum + " in " + inputFile)
        exit()
        null
    }

    // Each line is split on runs of spaces with empty pieces dropped, and word 1 (the value after
    // the key) is used. A line with fewer than two words throws, and the finally block still
    // closes the reader.
    val (pdbFile1, pdbFile2) = try {
    //-------------------------------------
    buffer = read("dummy!!")
    val firstLine = buffer.split("[ ]{1,20}").filter(
      p => p != ""
    )
    val pdbFile1 = firstLine(1)

    //-------------------------------------
    buffer = read("dummy!!")
    val secondLine = buffer.split("[ ]{1,20}").filter(
      p => p != ""
    )
    val pdbFile2 = secondLine(1)

    //-------------------------------------
    buffer = read("dummy!!")
    val thirdLine = buffer.split("[ ]{1,20}").filter(
      p => p != ""
    )

    var atomSelection = ""
    // A colon separates the reference part from the mobile part, as in "CA,C,N:CA,C,N"; without a
    // colon both structures get the same selection.
    if (thirdLine(1).indexOf(":") > -1) {
      val atomSelections = thirdLine(1).split(":")
      val referenceAtomSelection = atomSelections(0)
      val mobileAtomSelection = atomSelections(1)

      interpretAtomSelection(referenceAtomSelection, 0)
      interpretAtomSelection(mobileAtomSelection, 1)
    }
    else {
      atomSelection = thirdLine(1)

      interpretAtomSelection(atomSelection, 0)
      interpretAtomSelection(atomSelection, 1)
    }

    //-------------------------------------
    buffer = read("dummy!!")
    val fourthLine = buffer.split("[ ]{1,20}").filter(
      p => p != ""
    )

    var residueSelection = ""
    // For example, "A.10-20:B.10-20" fits residues 10 to 20 of reference chain A against the same
    // residues of mobile chain B.
    if (fourthLine(1).indexOf(":") > -1) {
      val residueSelections = fourthLine(1).split(":")
      val referenceResidueSelection = residueSelections(0)
      val mobileResidueSelection = residueSelections(1)

      interpretResidueSelection(referenceResidueSelection, 0)
      interpretResidueSelection(mobileResidueSelection, 1)
    }
    else {
      residueSelection = fourthLine(1)

      interpretResidueSelection(residueSelection, 0)
      interpretResidueSelection(residueSelection, 1)
    }

    //-------------------------------------
    buffer = read("dummy!!")
    val fifthLine = buffer.split("[ ]{1,20}").filter(
      p => p != ""
    )
    outputFile = fifthLine(1)

    (pdbFile1, pdbFile2)
    } finally {
      br.close()
    }

    //---[Reading pdb data]----------------
    val pdbReader = new PDBReader_forRMSD

    val atomList1 = pdbReader.startReading(pdbFile1)
    val atomList2 = pdbReader.startReading(pdbFile2)

    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2

    println("Refenrece structure contains " + atomList1.length + " Atoms")
    println("Mobile structure contains " + atomList2.length + " Atoms")

    // An empty atom list stops before filtering; main then exits with status 1.
    if (atomList1.length == 0 || atomList2.length == 0) {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      return false
    }

    //---[Filtering Atoms]----------------

    val referenceTemp = for (
      x <- atomList1;
      if residueFiltration(x, 0);
      if atomFiltration(x, 0)
    ) yield x

    // Filtering keeps file order, which is what pairs the atoms by index. Clones are taken because
    // fitCenterOfMass moves both mobile and mobileAllAtoms in place; atoms shared between them
    // would be shifted twice, and referenceAllAtoms must stay in its original frame.
    reference = referenceTemp.map(_.clone)

    val mobileTemp = for (
      x <- atomList2;
      if residueFiltration(x, 1);
      if atomFiltration(x, 1)
    ) yield x

    mobile = mobileTemp.map(_.clone)

    println("--------------------------")
    println("Refenrece structure is filtered to " + reference.length + " Atoms")
    println("Mobile structure is filtered to " + mobile.length + " Atoms")

    // calculateCovarianceMatrix and calculateRMSDFor pair atoms by index, so both fitting sets
    // need the same count.
    if (reference.length != mobile.length) {
      println("//////////////////////////////////////////////////////////////")
      println("[Error]Different number of points for reference and mobile!!")
      println("Please check if your pdb file is well formatted or not.")
      exit()
    }

    true
  }

  def interpretAtomSelection(atomSelection: String, structureType: Int) = {
    structureType match {
      case 0 =>
        // Entries are split on commas and only entries that are exactly one space are dropped;
        // "CA,C,N" gives CA, C and N.
        referenceAtoms = atomSelection.split(",").filter(p => p != " ")
        println("---[Atom selection for reference]-------")
        println(referenceAtoms.mkString(", "))
        println("--------------------------")
      case 1 =>
        mobileAtoms = atomSelection.split(",").filter(p => p != " ")
        println("---[Atom selection for mobile]-------")
        println(mobileAtoms.mkString(", "))
        println("--------------------------")
    }
  }

  def interpretResidueSelection(residueSelection: String, structureType: Int) = {
    structureType match {
      case 0 =>
        // Each comma-separated entry is expanded into pairs, so "A.1-3,5" gives (A,1), (A,2),
        // (A,3) and ("",5).
        referenceResidues =
          residueSelection.split(",").withFilter(p => p != " ")
            .flatMap(s => handleResidueRangeSelection(s))

        println("---[Residue selection for reference]-------")
        println(referenceResidues.map(x => x._1 + "." + x._2).mkString(", "))
        println("--------------------------")

      case 1 =>
        mobileResidues = residueSelection.split(",").withFilter(p => p != " ")
          .flatMap(s => handleResidueRangeSelection(s))

        println("---[Residue selection for mobile]-------")
        println(mobileResidues.map(x => x._1 + "." + x._2).mkString(", "))
        println("--------------------------")
    }
  }

  /**
    * Expand range selection into each chain ID and residue ID
    *
    * If chain ID is lacked, chain ID is filled by ""
    *
    * @param residueSelection selected residue
    * @return (chainID, residueID) series as Array
    */
  def handleResidueRangeSelection(residueSelection: String): Array[(String, String)] = {
    // Regex extractors must match the whole string, and a chain is one uppercase letter. "B.7"
    // gives (B,7), "B.3-5" gives (B,3), (B,4) and (B,5), and "3-5" gives three pairs with chain
    // "". Anything else, such as "7" or "a.7", becomes a single pair with chain "". A range whose
    // start exceeds its end yields nothing.
    val pattern = "([0-9]+)-([0-9]+)".r
    val pattern2 = "([A-Z])[.]([0-9]+)-([0-9]+)".r
    val pattern3 = "([A-Z])[.]([0-9]+)".r

    val resultArray = residueSelection match {
      case pattern3(chain, residue) => Array((chain, residue))
      case pattern2(chain, from, to) => Array.range(from.toInt, to.toInt + 1).map(x => (chain, x.toString))
      case pattern(from, to) => Array.range(from.toInt, to.toInt + 1).map(x => ("", x.toString))
      case _ => Array(("", residueSelection))
    }

    resultArray
  }

  /**
    * Calculate distance between two points
    *
    * Both point should have x, y, z coordinate
    *
    * @param atom1 contains x, y, z coordinate
    * @param atom2 contains x, y, z coordinate
    * @return distance between two points
    */
  def getDistanceBetween(atom1: AtomInfo, atom2: AtomInfo): Double = {
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate

    val distance = math.sqrt(
      xDist * xDist + yDist * yDist + zDist * zDist
    )

    distance
  }

  /**
    * Calculate square of distance between two points
    *
    * Both point should have x, y, z coordinate
    *
    * @param atom1 contains x, y, z coordinate
    * @param atom2 contains x, y, z coordinate
    * @return square of distance between two points
    */
  def getSquareDistanceBetween(atom1: AtomInfo, atom2: AtomInfo): Double = {
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate

    // Skipping the square root lets calculateRMSDFor average squared distances directly.
    val squareDistance = xDist * xDist + yDist * yDist + zDist * zDist

    squareDistance
  }

  /**
    * Calculate RMSD between two structures, pairing atoms by their indexes.
    *
    * @param reference reference structure
    * @param mobile    structure to be moved
    * @return RMSD between the two structures
    */
  def calculateRMSDFor(reference: Array[AtomInfo], mobile: Array[AtomInfo]): Double = {
    // Returns sqrt of the mean squared distance over index pairs; for example, squared distances 1
    // and 3 give sqrt(2) ≈ 1.414. Empty input gives NaN, and mobile must be at least as long as
    // reference.
    val indexList = Array.range(0, reference.length)

    val distanceList = indexList.map(i => {
      getSquareDistanceBetween(reference(i), mobile(i))
    })

    val rmsd = math.sqrt(
      distanceList.sum / distanceList.length
    )

    rmsd
  }

  /**
    * Write fitted result to a file
    *
    */
  def writeToFile(outFileName: String): Unit = {
    import java.io.BufferedOutputStream
    import java.io.BufferedWriter
    import java.io.File
    import java.io.FileOutputStream
    import java.io.OutputStreamWriter

    //---[Checking existence of the output file]----
    val outputFile = new File(outFileName)
    // Only an answer of n or N skips writing; any other answer, including an empty line,
    // overwrites the file.
    if (outputFile.exists()) {
      println("File already exists!!")
      val option = StdIn.readLine("Will you overwrite it? [y/n]:")
      if (option.toUpperCase == "N") {
        println("Skipped outputting file!!")
        return
      }
    }

    //---[writing into a file]--------
    val fos = new FileOutputStream(outFileName)
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)

    println("===========================")
    println("Wrtiting to file...")
    println("===========================")

    // Writes every atom of the fitted mobile structure between a HEADER line and END; the
    // reference is not written.
    bw.write("HEADER Fitted by PDBBestFitter")
    bw.newLine
    mobileAllAtoms.foreach(atom => {
      bw.write(atom.toPDBFormat)
      bw.newLine
    })
    bw.write("END")
    bw.newLine

    // Closing the outermost writer flushes the buffers and closes the underlying streams.
    bw.close
  }
}
