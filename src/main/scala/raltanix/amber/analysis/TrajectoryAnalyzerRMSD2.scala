/*
 * Computes, for every step of an MD trajectory, one RMSD value per RMSD atom selection after
 * best-fitting on the first atom selection, and writes them to a ".rmsd" file. main reads the
 * input file for the prmtop and mdcrd paths and the atom selections, maps (residue, atom) pairs to
 * atom IDs through the prmtop residues, and reads only those atoms' coordinates from the mdcrd.
 * Each step then runs through calculate, calculateRMSD and rmsdOf, which append results to the
 * shared rmsds array row for that step. rmsds must be sized by main before any calculate call.
 */
package raltanix.amber.analysis

import java.io.File
import reader.{ InputFileReader_RMSD2, MdcrdReader, PrmtopReader }
import writer.OutputFileWriter
import types.crd.{ Crd }

/** This object calculates RMSDs of selected atoms for each step of a trajectory.
  */
object TrajectoryAnalyzerRMSD2 extends TrajectoryAnalyzerRMSD_Base {
  /**
   * Set to true when exactly two arguments are given; main then stops after printing the selected
   * atoms, before reading the trajectory.
   */
  var isTest   = false
  /** the main method
    *
    * @param args argument(s) from command line
    */
  override def main(args: Array[String]): Unit = {
    // With no arguments there is no input file, so main returns without output; three or more
    // arguments run normally.
    args.length match {
      case 0 => return
      case 2 => isTest = true
      case _ =>
    }
    val beginTime = System.nanoTime
    printProcess("Reading input file...")

    inputFile = new File(args(0))
    val inputFileReader = new InputFileReader_RMSD2

    val result = inputFileReader.read(inputFile)
    val angleNumber = inputFileReader.getAngleNumber
    val distanceNumber = inputFileReader.getDistanceNumber
    val torsionNumber = inputFileReader.getTorsionNumber
    val rmsdNumber = inputFileReader.getRMSDNumber

    val prmtopFile = result._1.getOrElse(null)
    val mdcrdFile = result._2.getOrElse(null)
    // With an empty or null prefix, "/data/run.prmtop" gives the prefix "/data/run", so the output
    // becomes "/data/run.rmsd".
    val filePrefix = inputFileReader.prefix match {
      case "" | null => prmtopFile.getAbsolutePath.replace(".prmtop", "")
      case _         => inputFileReader.prefix
    }
    val atomSelections = result._3
    val atomSelectionsForRMSD = inputFileReader.getAtomSelectionsForRMSD
    
    printProcess("Reading prmtop file...")
    val prmtopReader = new PrmtopReader
    val residues = prmtopReader.read(prmtopFile)
    

    // Atoms missing from a residue are dropped by atoms.get plus flatten, so the reader only keeps
    // coordinates for atoms that exist.
    val selectedAtoms = {
      val selectedAtoms1 = atomSelections.flatten.map { select =>
        val residue = residues(select._1)
        residue.atoms.get(select._2)
      }.flatten
      val selectedAtoms2 = atomSelectionsForRMSD.flatten.map { select =>
        val residue = residues(select._1)
        residue.atoms.get(select._2)
      }.flatten
      selectedAtoms1 ++ selectedAtoms2
    }
    selectedAtoms.foreach { println }
    if (isTest) return
    printProcess("Reading mdcrd file...")
    val atomNumber = prmtopReader.getAtomNumber
    val mdcrdReader =
      new MdcrdReader(atomNumber = atomNumber, selectedAtoms = selectedAtoms)
    val trajectory = mdcrdReader.readWithBR(mdcrdFile)
    printProcess("Calculating distances/angles of selected atoms for each step")
    val stepNumber = trajectory.length
    if (rmsdNumber > 0) {
      // One row per step, starting empty; each RMSD selection appends one value to its step's row.
      rmsds = Array.fill[Array[Double]](stepNumber)(Array[Double]())
       
    }
    
    var stepIndex        = 0
    var indicesIsInitialized = false
    println(residues.head.atoms.mkString(","))
    trajectory.foreach { step =>
      // only the first atom selection is used for fitting
      val atomSelection = atomSelections.head
      // With two RMSD selections, each step's row ends up holding two values, in selection order.
      atomSelectionsForRMSD.foreach { atomSelectionForRMSD =>
        val selectionInAtomID = atomSelection.map { x =>
          residues(x._1).atoms(x._2)
        }
        val coordinates = selectionInAtomID.map { id => step(id) }
        val selectionInAtomIDForRMSD = atomSelectionForRMSD.map { x =>
          residues(x._1).atoms(x._2)
        }
        val crdsForRMSD = selectionInAtomIDForRMSD.map { id => step(id) }
        calculate(stepIndex, coordinates, crdsForRMSD)
      }
      stepIndex += 1
     
    }
    

    printProcess("Writing distances/angles data to file")

    val outputFileWriter = new OutputFileWriter
    // write rmsd
    if (0 < rmsdNumber) {
      val rmsdLabels     = Array("")
      val rmsdOutputFile = new File(s"$filePrefix.rmsd")
      outputFileWriter.write(rmsdOutputFile, rmsds, rmsdLabels)
    }

    val endTime              = System.nanoTime
    val duration: Double     = endTime - beginTime
    // nanoTime differences are in nanoseconds, so 2.5e9 becomes 2.500 seconds.
    val durationInSecond: Double = duration * 1.0e-9
    printProcess(
      s" Processed time${"%20.3f".format(durationInSecond)}[second]"
    )
  }
  def calculate(index: Int, crds: Array[Crd], crdsForRMSD: Array[Crd]): Unit = { 
    calculateRMSD(index, crds, crdsForRMSD)
  }
  def calculateRMSD(index: Int, crds: Array[Crd], crdsForRMSD: Array[Crd]): Unit = {    
    // The row's current length is passed as the index, so the first RMSD selection in a step gets
    // 0, the second gets 1.
    val rmsd = rmsdOf(crds, rmsds(index).length, crdsForRMSD)
    rmsds(index) = rmsds(index) :+ rmsd
  }
  def rmsdOf(crds: Array[Crd], index: Int, crdsForRMSD: Array[Crd]): Double = {
    val snapShotBestFitter = new SnapShotBestFitterForRMSD(inputFile, crds, index, crdsForRMSD)
    snapShotBestFitter.fitAndGetRMSDOf
  }
}
