/*
 * Reads an input file that names a prmtop file, an mdcrd file and atom selections, then turns
 * those selections into atom IDs using the prmtop residues. Only the selected atoms are read from
 * the mdcrd trajectory. For each step, calculate receives the first selection's coordinates
 * together with each vector selection's coordinates. The resulting vectors are written to a file
 * named from the output prefix.
 */
package raltanix.amber.analysis
import java.io.File
import raltanix.amber.analysis.reader.InputFileReader_Vector
import raltanix.amber.analysis.reader.MdcrdReader
import raltanix.amber.analysis.reader.PrmtopReader
import raltanix.amber.analysis.types.crd._
import raltanix.amber.analysis.writer._

object TrajectoryAnalyzerVector extends TrajectoryAnalyzerVector_Base {
  /**
   * Set when exactly two arguments are given; the run then stops after printing the selected
   * atoms, before the trajectory is read.
   */
  var isTest = false

  override def main(args: Array[String]): Unit = {
    // No arguments exits at once; counts other than 0 or 2 run normally, and only args(0) is used.
    args.size match {
      case 0 =>
        return
      case 2 => isTest = true
      case _ =>
    }

    val beginTime = System.nanoTime()

    printProcess("Reading input file...")
    inputFile = new File(args(0))
    val inputFileReader = new InputFileReader_Vector
    val result          = inputFileReader.read(inputFile)
    val angleNumber     = inputFileReader.getAngleNumber
    val distanceNumber  = inputFileReader.getDistanceNumber
    val torsionNumber   = inputFileReader.getTorsionNumber
    val vectorNumber    = inputFileReader.getVectorNumber

    val prmtopFile = result._1.getOrElse(null)
    val mdcrdFile  = result._2.getOrElse(null)
    // With no prefix, /data/sys.prmtop gives /data/sys, so output goes to /data/sys.vector.
    val filePrefix = inputFileReader.prefix match {
      case null | "" => prmtopFile.getAbsolutePath().replace(".prmtop", "")
      case others    => inputFileReader.prefix
    }

    val atomSelections           = result._3
    val atomSelectionsForVector  = inputFileReader.getAtomSelectionsForVector()

    printProcess("Reading prmtop file...")
    val prmtopReader = new PrmtopReader
    val residues     = prmtopReader.read(prmtopFile)
    val selectedAtoms = {
      // Lookups that find no atom are dropped by flatten; both lists are joined so the mdcrd
      // reader keeps coordinates for each.
      val selectedAtoms1 = atomSelections.flatten.map(select => residues(select._1).atoms.get(select._2)).flatten
      val selectedAtoms2 = atomSelectionsForVector.flatten.map(select => residues(select._1).atoms.get(select._2)).flatten
      selectedAtoms1 ++ selectedAtoms2
    }
    // For test
    selectedAtoms.foreach { x => println(x) }

    if (isTest) return

    printProcess("Reading mdcrd file...")
    val atomNumber   = prmtopReader.getAtomNumber
    val mdcrdReader  = new MdcrdReader(atomNumber, selectedAtoms)
    val trajectory   = mdcrdReader.readWithBR(mdcrdFile)

    printProcess("Calculating distances/angles of selected atoms for each step")
    val stepNumber = trajectory.length
    // One slot per step, so calculate can store each step's result at stepIndex.
    if(vectorNumber > 0) vectors = Array.fill(stepNumber)(Array.empty[Crd])
    var stepIndex  = 0
    var indicesIsInitialized = false
    //trajectory: an array of atoms which has each step
    println(residues.head.atoms.mkString(","))
    trajectory.foreach { step =>
      //indices are index in atoms in trajectory file, determined by atomSelections and residues
      //but, this can be identified by only the first index because this is the same structure waters
      val atomSelection = atomSelections.head
      atomSelectionsForVector.foreach {
        atomSelectionForVector =>
          val selectionInAtomID  = atomSelection.map(x => residues(x._1).atoms(x._2))
          val coordinates        = selectionInAtomID.map(id => step(id))
          val selectionInAtomIDForVector  = atomSelectionForVector.map(x => residues(x._1).atoms(x._2))
          val crdsForVector      = selectionInAtomIDForVector.map(id => step(id))
          calculate(stepIndex, coordinates, crdsForVector)
      }
      stepIndex += 1
    }

    printProcess(s"Writing distances/angles data to file")

    val outputFileWriter = new OutputFileWriter

    if(vectorNumber > 0) {
      val vectorLabels = Array("")
      val vectorOutputFile = new File(filePrefix + ".vector")
      outputFileWriter.writeVector(vectorOutputFile, vectors, vectorLabels)
    }
    val endTime        = System.nanoTime()
    val duration       = (endTime - beginTime).toDouble
    // Nanoseconds to seconds, printed 20 wide with three decimals.
    val durationInSecond = duration * 1e-9
    printProcess(" Processed time" + f"$durationInSecond%20.3f" + "[second]")
  }
}
