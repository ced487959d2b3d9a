/*
 * Superimposes a mobile molecular structure onto a reference one by least-squares fitting of
 * selected atoms, the Kabsch method. readInputFile or readInputFile2 fills the selection fields,
 * loads both PDB files and picks the matching atoms into reference and mobile, paired by index.
 * fitCenterOfMass then centres both subsets and keeps the reference centroid in tVector.
 * calculateCovarianceMatrix and calculateOptimalRotationMatrix derive a rotation, and
 * transformMobileStructure rotates every mobile atom, shifts it onto the reference centroid and
 * reselects the subsets so calculateRMSDFor can compare them. All state lives in mutable vars
 * shared by these methods, so the methods depend on being called in that order.
 */
package raltanix.tinker.converter.pdb

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.io.BufferedWriter
import raltanix.tinker.visual.reader.PDBReader_forRMSD
import raltanix.tinker.visual.storage.AtomInfo
import org.apache.commons.math3.linear._

trait BestFitter_Base {
  var isVerbose             = false
  /**
   * Selected fitting atoms. reference(k) is paired with mobile(k) by index, so both arrays must be
   * the same length.
   */
  var reference: Array[AtomInfo] = Array.empty
  var referenceAllAtoms: Array[AtomInfo] = Array.empty
  var mobile: Array[AtomInfo] = Array.empty
  var mobileAllAtoms: Array[AtomInfo] = Array.empty
  /**
   * Pairs of (chain, residue number as text). An empty chain matches any chain.
   */
  var referenceResidues: Array[(String, String)] = Array.empty
  /**
   * Atom names to keep. An empty array, or "*" as the first entry, keeps every atom.
   */
  var referenceAtoms: Array[String]              = Array.empty
  var mobileResidues: Array[(String, String)] = Array.empty
  var mobileAtoms: Array[String]              = Array.empty
  /**
   * Reference centroid, set by fitCenterOfMass and added back to every mobile atom in
   * transformMobileStructure.
   */
  var tVector: Array[Double] = Array.empty
  var outputFile: File = null
  var referencePDBFile: File= null
  var mobilePDBFile: File= null

  /**
   * Ends the whole JVM with status 1. readInputFile uses it for a missing line or for unequal
   * selection sizes.
   */
  def exit() = System.exit(1)

  /**
   * Centres both selected subsets at the origin so that only a rotation remains to be found.
   * mobileAllAtoms gets the same shift as mobile, so the whole mobile structure stays consistent
   * with its fitting atoms.
   */
  def fitCenterOfMass() {
    val com_ref  = new AtomInfo
    val com_mob  = new AtomInfo
    var totalMass_ref = 0.0
    var totalMass_mob = 0.0
    reference  foreach { refAtom =>
      val refX = refAtom.getXCoordinate()
      val refY = refAtom.getYCoordinate()
      val refZ = refAtom.getZCoordinate()
      val comX = com_ref.getXCoordinate()
      val comY = com_ref.getYCoordinate()
      val comZ = com_ref.getZCoordinate()
      com_ref.setXCoordinate(comX + (refX ))
      com_ref.setYCoordinate(comY + (refY ))
      com_ref.setZCoordinate(comZ + (refZ ))
      // Each atom counts as 1.0, so this is the plain geometric centroid: atoms at x=0 and x=2
      // give x=1.0. An empty selection divides 0 by 0 and yields NaN.
      totalMass_ref += 1.0
    }
    com_ref.setXCoordinate(com_ref.getXCoordinate() / (totalMass_ref))
    com_ref.setYCoordinate(com_ref.getYCoordinate() / (totalMass_ref))
    com_ref.setZCoordinate(com_ref.getZCoordinate() / (totalMass_ref))

    mobile foreach {mobAtom =>
      val mass = getMassOf(mobAtom)
      val mobX = mobAtom.getXCoordinate()
      val mobY = mobAtom.getYCoordinate()
      val mobZ = mobAtom.getZCoordinate()
      val comX = com_mob.getXCoordinate()
      val comY = com_mob.getYCoordinate()
      val comZ = com_mob.getZCoordinate()
      com_mob.setXCoordinate(comX + mobX)
      com_mob.setYCoordinate(comY + mobY)
      com_mob.setZCoordinate(comZ + mobZ)
      totalMass_mob += 1.0
    }
    com_mob.setXCoordinate(com_mob.getXCoordinate() / totalMass_mob)
    com_mob.setYCoordinate(com_mob.getYCoordinate() / totalMass_mob)
    com_mob.setZCoordinate(com_mob.getZCoordinate() / totalMass_mob)

    // The mobile shift is kept negated here, while the reference centroid is kept positive in
    // tVector, because transformMobileStructure needs it to move the fitted atoms into the
    // reference frame.
    val dX = -com_mob.getXCoordinate()
    val dY = -com_mob.getYCoordinate()
    val dZ = -com_mob.getZCoordinate()

    tVector = Array(com_ref.getXCoordinate(), com_ref.getYCoordinate(), com_ref.getZCoordinate())
    // translate changes the atom it is given, so the selected reference atoms are moved.
    // referenceAllAtoms is not shifted here.
    reference = reference map(atom => translate(atom, -tVector(0), -tVector(1), -tVector(2)))
    mobile = mobile.map(atom => translate(atom, dX, dY, dZ))
    mobileAllAtoms = mobileAllAtoms.map(atom => translate(atom, dX, dY, dZ))
  }

  /**
   * Builds the 3x3 correlation H = sum over k of m_k r_k^T from the centred coordinates. Row j is
   * a mobile axis and column i a reference axis. Atoms are paired by index, so reference needs at
   * least as many entries as mobile.
   */
  def calculateCovarianceMatrix(): Array[Array[Double]] = {
    val cov = Array.fill(3)(Array.fill[Double](3)(0))
    val len = mobile.length
    0 until len foreach { k =>
      0 until 3 foreach { i =>
        0 until 3 foreach { j =>
          val refCrd = i match {
            case 0 => reference(k).getXCoordinate
            case 1 => reference(k).getYCoordinate
            case 2 => reference(k).getZCoordinate
          }
          val mobCrd = j match {
            case 0 => mobile(k).getXCoordinate()
            case 1 => mobile(k).getYCoordinate()
            case 2 => mobile(k).getZCoordinate()
          }
          // The entry is written at cov(j)(i), not cov(i)(j). This orientation is what lets the
          // rotation built from the SVD turn mobile onto reference rather than the reverse.
          val oldValue = cov(j)(i)
          val result                      = refCrd * mobCrd
          cov(j)(i) = oldValue + result
        }}}
    cov
  }

  /**
   * With H = U S V^T, returns R = V diag(1,1,d) U^T, the rotation that minimises the summed
   * squared distances when applied as R·m.
   */
  def calculateOptimalRotationMatrix(cov: Array[Array[Double]]): Array[Array[Double]] = {
    val covMatrix: RealMatrix = MatrixUtils.createRealMatrix(cov)

    val decomposer            = new SingularValueDecomposition(covMatrix)
    val w                     = decomposer.getV
    val vT                    = decomposer.getUT
    val wVT                   = w.multiply(vT)
    val luDecomposer          = new LUDecomposition(wVT)
    val determinant           = luDecomposer.getDeterminant
    // d is +1 or -1, the sign of det(V U^T). A value of -1 flips the last axis so that R is a
    // proper rotation and not a mirror image. If the determinant is exactly 0.0, d is 0.0.
    val d = if (0.0 == determinant) 0.0 else if (determinant > 0.0) 1.0 else if (determinant < 0.0) -1.0 else  0.0 // d = sign(det(W*vT))

    val dArray: Array[Array[Double]] = Array(Array(1,0,0),Array(0,1,0),Array(0,0,d))
    val dMat = MatrixUtils.createRealMatrix(dArray)

    // Multiplies as V·(D·U^T); the result is returned row-major as rotMat(row)(col).
    val rotMat = w.multiply(dMat.multiply(vT))
    rotMat.getData
  }

  /**
   * Must run after fitCenterOfMass, because it reads tVector(0..2) and expects mobileAllAtoms to
   * be centred already.
   */
  def transformMobileStructure(rotMatrix: Array[Array[Double]]) {
    val len = mobileAllAtoms.length
    println("---[Optimal rotation matrix]---------")
    printMatrix(rotMatrix)
    println("----------------------------")
    0 until len foreach { k =>
      val x = mobileAllAtoms(k).getXCoordinate
      val y = mobileAllAtoms(k).getYCoordinate
      val z = mobileAllAtoms(k).getZCoordinate
      val crd:Array[Double] = Array(x, y, z)
      val newCrd = Array(0.0, 0.0, 0.0)
      0 until 3 foreach { row =>
        0 until 3 foreach {col =>
          // Matrix times column vector. For R = [[0,-1,0],[1,0,0],[0,0,1]], the point (1,0,0)
          // becomes (0,1,0).
          newCrd(row) += rotMatrix(row)(col) * crd(col)
        }
      }
      // Adding the reference centroid moves the rotated, centred mobile atoms into the frame of
      // the original reference coordinates.
      mobileAllAtoms(k).setXCoordinate(newCrd(0) + tVector(0))
      mobileAllAtoms(k).setYCoordinate(newCrd(1) + tVector(1))
      mobileAllAtoms(k).setZCoordinate(newCrd(2) + tVector(2))
    }
    println("====[Fitting part of reference]===============")
    // Reselecting from referenceAllAtoms, which was never centred, and from the just-fitted
    // mobileAllAtoms puts both subsets in the same frame, so calculateRMSDFor(reference, mobile)
    // measures the fit.
    reference = referenceAllAtoms.withFilter(residueFiltration(_,0)) withFilter(atomFiltration(_, 0)) map {x => x}
    reference foreach { atom =>
      println(atom.toPDBFormat)
    }
    println("====[Fitting part of mobile (already fitted)]===============")
    mobile = mobileAllAtoms.withFilter(residueFiltration(_,1)) withFilter(atomFiltration(_, 1)) map {x => x}
    mobile foreach { atom =>
      println(atom.toPDBFormat)
    }
  }

  def printMatrix(mat: Array[Array[Double]]) = {
    println(mat.map(_.map("%15.5f".format(_)).mkString(", ")).mkString("\n"))
  }

  /**
   * Shifts the given atom in place and returns that same object.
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
   * Mass is looked up from the name prefix and is case-sensitive. A name longer than two
   * characters is first checked for Mg, Na or Cl, so "Cl1" gives 35.45. A name of exactly two
   * characters goes straight to the one-letter checks, so "CA" gives 12.01. Unknown prefixes give
   * 0.0.
   */
  def getMassOf(atom: AtomInfo): Double = {
    val atomName = atom.getAtomName
    atomName.length match {
      case n if n > 2 => if (atomName.substring(0, 2) == "Mg") return 24.31
      if (atomName.substring(0, 2) == "Na") return 22.99
      if (atomName.substring(0, 2) == "Cl") return 35.45
      case _ =>
    }
    // An empty atom name makes substring(0, 1) throw StringIndexOutOfBoundsException.
    if (atomName.substring(0, 1) == "H") return 1.008
    if (atomName.substring(0, 1) == "O") return 16.00
    if (atomName.substring(0, 1) == "C") return 12.01
    if (atomName.substring(0, 1) == "N") return 14.01
    if (atomName.substring(0, 1) == "S") return 32.07
    if (atomName.substring(0, 1) == "P") return 30.97
    0.0
  }

  /**
   * structureType 0 selects the reference list and 1 the mobile list. Any other value throws
   * MatchError.
   */
  def atomFiltration(atom: AtomInfo, structureType: Int): Boolean = {
    val atoms = structureType match {
      case 0 => referenceAtoms
      case 1 => mobileAtoms
    }
    // Spaces are stripped from the atom name before the exact comparison, so " CA " matches the
    // entry "CA".
    if (atoms.length != 0 && atoms(0) != "*") {
      val atomName = atom.getAtomName.replace(" ", "")
      val foundPattern = atoms.find(p => p == atomName)
      if (foundPattern != None) {
        return true
      } else {
        return false
      }
    }
    true
  }

  /**
   * Keeps an atom when one entry has its sequence ID as the residue number and either its chain or
   * an empty chain.
   */
  def residueFiltration(atom: AtomInfo, structureType: Int): Boolean = {
    val residues = structureType match {
      case 0 => referenceResidues
      case 1 => mobileResidues
    }
    // Unlike atomFiltration, an empty residue selection keeps no atoms at all.
    if (residues.length == 0) return false
    val residue = atom.getSequenceID.toString
    val chain = atom.getChainID
    val foundPattern = residues.find(p => p._2 == residue && (p._1 == chain || p._1 == ""))
    if (foundPattern != None) {
        if (foundPattern.get._1 == chain || foundPattern.get._1 == "")
          return true
    }
    false
  }

  /**
   * Reads a five-line positional file: reference PDB, mobile PDB, atom selection, residue
   * selection and output file. Only the second whitespace-separated token of each line is used, so
   * a line with fewer than two tokens throws ArrayIndexOutOfBoundsException.
   */
  def readInputFile(inputFile: String): Boolean = {
    val fis                             = new FileInputStream(inputFile)
    val bis                             = new BufferedInputStream(fis)
    val isr                             = new InputStreamReader(bis)
    val br                              = new BufferedReader(isr)
    var lineNum                         = 1
    // The parameter is shadowed and ignored. Each call consumes the next line, and end of file
    // prints the line number and exits the process.
    def read(buff: String) ={
      val buff = br.readLine()
      if (buff == null) {
        println(s"[Error] Lack of line $lineNum in $inputFile")
        exit
      }
      lineNum += 1
      buff
    }
    try {
    //first line as reference pdb file
    var buffer = read("dummy!!")
    val firstLine = buffer.split("[ ]{1,20}").filter(_ != "")
    val pdbFile1 = firstLine(1)
    //second line as mobile pdb file
    buffer = read("dummy!!")
    val secondLine = buffer.split("[ ]{1,20}").filter(_ != "")
    val pdbFile2 = secondLine(1)
    //third line as atom name selection
    buffer = read("dummy!!")
    val thirdLine       = buffer.split("[ ]{1,20}").filter(_ != "")
    // "refSel:mobSel" gives separate selections. Both sides must be non-empty, because split drops
    // a trailing empty piece and index 1 would then be missing. Without a colon, one selection
    // serves both structures.
    if (thirdLine(1).indexOf(":") > -1) {
      val atomSelections        = thirdLine(1).split(":")
      val referenceAtomSelection = atomSelections(0)
      val mobileAtomSelection    = atomSelections(1)

      interpretAtomSelection(referenceAtomSelection, 0)
      interpretAtomSelection(mobileAtomSelection, 1)
    } else {
      //view as whole selection
      val atomSelection         = thirdLine(1)
      interpretAtomSelection(atomSelection, 0)
      interpretAtomSelection(atomSelection, 1)
    }

    //fourth line as residue selection
    buffer = read("dummy!!")
    val fourthLine       = buffer.split("[ ]{1,20}").filter(_ != "")
    if (fourthLine(1).indexOf(":") > -1) {
      //user define both selections individually
      val residueSelections        = fourthLine(1).split(":")
      val referenceResidueSelection = residueSelections(0)
      val mobileResidueSelection    = residueSelections(1)

      interpretResidueSelection(referenceResidueSelection, 0)
      interpretResidueSelection(mobileResidueSelection, 1)
    } else {
      //view as whole selection
      val residueSelection         = fourthLine(1)
      interpretResidueSelection(residueSelection, 0)
      interpretResidueSelection(residueSelection, 1)
    }

    //fifth line as output file name or not
    buffer       = read("dummy!!")
    val fifthLine = buffer.split("[ ]{1,20}").filter(_ != "")
    outputFile    = new File(fifthLine(1))

    val pdbReader = new PDBReader_forRMSD()
    val atomList1 = pdbReader.startReading(pdbFile1)
    val atomList2 = pdbReader.startReading(pdbFile2)
    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2
    println(s"Refenrece structure contains ${atomList1.size} Atoms")
    println(s"Mobile structure contains ${atomList2.size} Atoms")
    // An empty atom list returns false instead of exiting, so the caller decides what to do.
    if (atomList1.length == 0 || atomList2.length == 0) {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      return false
    }

    val referenceTemp = atomList1.withFilter(residueFiltration(_,0)) withFilter(atomFiltration(_, 0)) map {x => x}
    this.reference = referenceTemp.map(_.clone())
    val mobileTemp = atomList2.withFilter(residueFiltration(_,1)) withFilter(atomFiltration(_, 1)) map {x => x}
    this.mobile = mobileTemp.map(_.clone())

    println("--------------------------")
    println(s"Refenrece structure is filtered to ${reference.size} Atoms")
    println(s"Mobile structure is filtered to ${mobile.size} Atoms")
    // Fitting pairs atoms by index, so unequal counts end the process here.
    if (reference.size != mobile.size) {
      println("//////////////////////////////////////////////////////////////")
      println("[Error]Different number of points for reference and mobile!!")
      println("Please check if your pdb file is well formatted or not.")
      exit
    }
    true
    } finally {
      br.close()
    }
  }

  /**
   * Same loading and filtering as readInputFile, but the settings come from keyword lines in any
   * order. A file without both "ref" and "mob" lines leaves the PDB file fields null, and
   * getAbsolutePath then throws NullPointerException.
   */
  def readInputFile2(inputFile: String): Boolean = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    val buffer = new StringBuffer
    var line = br.readLine()
    while (line != null) {
      buffer.append(line)
      buffer.append("\n")
      line = br.readLine()
    }
    br.close()
    val lineArray = buffer.toString.split("\n")
    lineArray foreach { line =>
      parseLine(line)
    }
    // start to read pdb
    val pdbReader = new PDBReader_forRMSD()
    val atomList1 = pdbReader.startReading(referencePDBFile.getAbsolutePath)
    val atomList2 = pdbReader.startReading(mobilePDBFile.getAbsolutePath)
    referenceAllAtoms = atomList1
    mobileAllAtoms = atomList2
    println(s"Refenrece structure contains ${atomList1.size} Atoms")
    println(s"Mobile structure contains ${atomList2.size} Atoms")
    if (atomList1.length == 0 || atomList2.length == 0) {
      println("[Error]0 Length Atom List!!")
      println("Please check if your pdb file is well formatted or not.")
      return false
    }

    val referenceTemp = atomList1.withFilter(residueFiltration(_,0)) withFilter(atomFiltration(_, 0)) map {x => x}
    this.reference = referenceTemp.map(_.clone())
    val mobileTemp = atomList2.withFilter(residueFiltration(_,1)) withFilter(atomFiltration(_, 1)) map {x => x}
    this.mobile = mobileTemp.map(_.clone())

    println("--------------------------")
    println(s"Refenrece structure is filtered to ${reference.size} Atoms")
    println(s"Mobile structure is filtered to ${mobile.size} Atoms")
    // Here a count mismatch only prints a message, and the method still returns true.
    if (reference.size != mobile.size) {
      println("//////////////////////////////////////////////////////////////")
      println("[Error]Different number of points for reference and mobile!!")
      println("Please check if your pdb file is well formatted or not.")
    }
    br.close()
    true
  }

  /**
   * Each keyword must be lowercase at the start of the line and followed by at least one space.
   * Everything after those spaces is captured, so "ref   a b.pdb" gives the file "a b.pdb". Lines
   * that match no pattern, including blank ones, are ignored.
   */
  def parseLine(line: String) {
    val referencePattern = "^ref[ ]{1,}(.*)$".r
    val mobilePattern = "^mob[ ]{1,}(.*)$".r
    val atomsPattern = "^atoms[ ]{1,}(.*)$".r
    val residuesPattern = "^residues[ ]{1,}(.*)$".r
    val outputPattern = "^out[ ]{1,}(.*)".r
    line match {
      case referencePattern(fileName) => referencePDBFile = new File(fileName)
      case mobilePattern(fileName) => mobilePDBFile = new File(fileName)
      case atomsPattern(line1) => parseAtomsSelectionLine(line1)
      case residuesPattern(line1) => parseResiduesSelectionLine(line1)
      case outputPattern(fileName) => outputFile = new File(fileName)
      case _ => ()
    }
  }

  /**
   * Same colon rule as the third line of readInputFile: "CA,CB:CA,CB" gives separate selections,
   * and "CA,CB" is used for both.
   */
  def parseAtomsSelectionLine(line: String) {
    if (line.indexOf(":") > -1) {
      val atomSelections        = line.split(":")
      val referenceAtomSelection = atomSelections(0)
      val mobileAtomSelection    = atomSelections(1)

      interpretAtomSelection(referenceAtomSelection, 0)
      interpretAtomSelection(mobileAtomSelection, 1)
    } else {
      //view as whole selection
      val atomSelection         = line
      interpretAtomSelection(atomSelection, 0)
      interpretAtomSelection(atomSelection, 1)
    }
  }

  def parseResiduesSelectionLine(line: String) {
    if (line.indexOf(":") > -1) {
      //user define both selections individually
      val residueSelections        = line.split(":")
      val referenceResidueSelection = residueSelections(0)
      val mobileResidueSelection    = residueSelections(1)

      interpretResidueSelection(referenceResidueSelection, 0)
      interpretResidueSelection(mobileResidueSelection, 1)
    } else {
      //view as whole selection
      val residueSelection         = line
      interpretResidueSelection(residueSelection, 0)
      interpretResidueSelection(residueSelection, 1)
    }
  }

  def interpretAtomSelection(atomSelection: String, structureType: Int) {
    structureType match {
      case 0 =>
        // Only tokens that are exactly one space are dropped. "CA, CB" keeps " CB", which never
        // equals a space-stripped atom name, so entries should be written without spaces.
        referenceAtoms = atomSelection.split(",").filter(_ != " ")
        println("---[Atom selection for reference]-------")
        println(referenceAtoms.mkString(", "))
        println("--------------------------")
      case 1 =>
        mobileAtoms = atomSelection.split(",").filter(_ != " ")
        println("---[Atom selection for mobile]-------")
        println(mobileAtoms.mkString(", "))
        println("--------------------------")
    }
  }

  /**
   * Each comma-separated token is expanded by handleResidueRangeSelection and the results are
   * joined into one array.
   */
  def interpretResidueSelection(residueSelection: String, structureType: Int) {
    structureType match {
      case 0 =>
        referenceResidues = residueSelection.split(",").withFilter(_ != " ").flatMap(handleResidueRangeSelection(_))
        println("---[Residue selection for reference]-------")
        println(referenceResidues.map(x => x._1 + "." + x._2).mkString(", "))
        println("--------------------------")
      case 1 =>
        mobileResidues = residueSelection.split(",").withFilter(_ != " ").flatMap(handleResidueRangeSelection(_))
        println("---[Residue selection for mobile]-------")
        println(mobileResidues.map(x => x._1 + "." + x._2).mkString(", "))
        println("--------------------------")
    }
  }

  /**
   * Patterns must match the whole token. "A.12" gives (A,12). "A.10-12" gives (A,10), (A,11),
   * (A,12). "10-12" gives the same numbers with chain "". A reversed range such as "12-10" gives
   * nothing.
   */
  def handleResidueRangeSelection(residueSelection: String): Array[(String, String)] = {
    val pattern = "([0-9]+)-([0-9]+)".r
    val pattern2 = "([A-Z])[.]([0-9]+)-([0-9]+)".r
    val pattern3 = "([A-Z])[.]([0-9]+)".r
    residueSelection match {
      case pattern3(chain, residue) => Array[(String, String)]((chain, residue))
      case pattern2(chain, from, to) => Array.range(from.toInt, to.toInt + 1).map(x => (chain, x.toString))
      case pattern(from, to) => Array.range(from.toInt, to.toInt + 1).map(x => ("", x.toString))
      // Any other token, such as a plain "12", becomes a residue number with an empty chain, which
      // matches every chain.
      case _ => Array[(String, String)](("", residueSelection))
    }
  }

  /**
   * Euclidean distance: atoms at (0,0,0) and (3,4,0) are 5.0 apart.
   */
  def getDistanceBetween(atom1: AtomInfo, atom2: AtomInfo): Double = {
    val xDist       = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist       = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist       = atom1.getZCoordinate - atom2.getZCoordinate
    val distance    = math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist)
    distance
  }

  def getSquareDistanceBetween(atom1: AtomInfo, atom2: AtomInfo): Double = {
    val xDist       = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist       = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist       = atom1.getZCoordinate - atom2.getZCoordinate

    val squareDistance    = xDist * xDist + yDist * yDist + zDist * zDist
    squareDistance
  }

  /**
   * Root mean square of paired distances. Squared distances of 1 and 3 give sqrt(2), about 1.414.
   * Pairing is by index, so mobile needs at least as many atoms as reference, and empty arrays
   * give NaN.
   */
  def calculateRMSDFor(reference: Array[AtomInfo], mobile: Array[AtomInfo]): Double = {
    val indexList                       = Array.range(0, reference.length)
    val distanceList                    = indexList.map(i => getSquareDistanceBetween(reference(i), mobile(i)))
    val rmsd = math.sqrt(distanceList.sum / distanceList.length)
    rmsd
  }

  def writeToFile(outFileName: String) {
    val outputFile = new File(outFileName)
    writeToFile(outputFile)
  }

  /**
   * Writes mobileAllAtoms, which holds fitted coordinates once transformMobileStructure has run.
   */
  def writeToFile(outputFile: File) {
    if (outputFile.exists()) {
      println("File already exists!!")
      val option = scala.io.StdIn.readLine("Will you overwrite it? [y/n]:")
      // Only "n" or "N" skips the write. Any other answer, including an empty one, overwrites the
      // file.
      if (option.toUpperCase() == "N") {
        println("Skipped outputting file!!")
        return
      }
    }
    val fos = new FileOutputStream(outputFile)
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)
    println("===========================")
    println("Wrtiting to file...")
    println("===========================")
    //first Line
    bw.write("HEADER Fitted by PDBBestFitter")
    bw.newLine()
    mobileAllAtoms foreach { atom =>
      bw.write(atom.toPDBFormat)
      bw.newLine()
    }
    bw.write("END")
    bw.newLine()
    bw.close()
  }

  def writeToFile(outFileName: String, atoms: Array[AtomInfo]) {
    val outputFile = new File(outFileName)
    writeToFile(outputFile, atoms)
  }

  /**
   * Same prompt and layout as the other File overload, but it writes the given atoms instead of
   * mobileAllAtoms.
   */
  def writeToFile(outputFile: File, atoms: Array[AtomInfo]) {
    if (outputFile.exists()) {
      println("File already exists!!")
      val option = scala.io.StdIn.readLine("Will you overwrite it? [y/n]:")
      if (option.toUpperCase() == "N") {
        println("Skipped outputting file!!")
        return
      }
    }
    val fos = new FileOutputStream(outputFile)
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)
    println("===========================")
    println("Wrtiting to file...")
    println("===========================")
    //first Line
    bw.write("HEADER Fitted by PDBBestFitter")
    bw.newLine()
    atoms foreach { atom =>
      bw.write(atom.toPDBFormat)
      bw.newLine()
    }
    bw.write("END")
    bw.newLine()
    bw.close()
  }
}
