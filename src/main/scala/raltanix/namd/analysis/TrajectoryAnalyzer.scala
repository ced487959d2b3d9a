/*
 * Computes per-frame measurements for chosen atom groups of a NAMD trajectory and writes them to
 * files. main reads a control file that names the PSF, the DCD and the atom selections. It
 * resolves each selection to PSF atom IDs and loads only those atoms' coordinates from the DCD.
 * Each frame's coordinates for every selection go to the inherited calculate, with the frame
 * index. The inherited angles, distances and torsionalAngles arrays, allocated beforehand with one
 * row per frame, are then written with labels grouped by selection size.
 */
package raltanix.namd.analysis

import java.io.File

import raltanix.amber.analysis.writer.OutputFileWriter
import raltanix.namd.analysis.reader.{DCDReader, InputFileReader, PSFReader}
import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.TrajectoryAnalyzer_Base

object TrajectoryAnalyzer extends TrajectoryAnalyzer_Base {
  /**
   * Each frame maps an atom ID to its coordinates.
   */
  override type Trajectory = Array[Map[Int, Crd]]

  // NAMD selections keep the PSF's residue number as written, so labels show it unchanged.
  override def format(selection: Selection) = s"${selection._1}@${selection._2}"

  override def main(args: Array[String]): Unit = {

    // With no arguments main returns at once and prints nothing.
    if (args.length == 0) {
      // nothing to do without an input file
    } else {
      val beginTime = System.nanoTime()

      printProcess("Reading input file...")
      val inputFile: File = new File(args(0))
      val inputFileReader = new InputFileReader
      val result = inputFileReader.read(inputFile)
      val angleNumber = inputFileReader.getAngleNumber
      val distanceNumber = inputFileReader.getDistanceNumber
      val torsionNumber = inputFileReader.getTorsionNumber
      val psfFile: File = result._1.getOrElse(null)
      val dcdFile: File = result._2.getOrElse(null)
      val filePrefix = (inputFileReader.prefix match {
        // An empty or null prefix falls back to the PSF path without ".psf": "/data/run.psf" gives
        // "/data/run", so the outputs become "/data/run.angle" and so on.
        case "" | null => psfFile.getAbsolutePath.replace(".psf", "")
        case _         => inputFileReader.prefix
      })
      val atomSelections = result._3
      atomSelections.foreach(x => println(x.mkString(",")))

      printProcess("Reading psf file...")
      val psfReader = new PSFReader
      val residues = psfReader.read(psfFile, atomSelections)
      // atom IDs of selected atoms
      val selectedAtomsInAtomID = residues.values.flatMap(_.atoms.values).toArray.distinct
      printProcess("Reading dcd file...")
      // read trajectory for selected atoms from dcd file
      val atomNumber = psfReader.getAtomNumber
      val dcdReader = new DCDReader(atomNumber, selectedAtomsInAtomID)
      val trajectory = dcdReader.read(dcdFile)

      printProcess("Calculating distances/angles of selected atoms for each step")
      val stepNumber = trajectory.length
      // Only the kinds the input asks for get storage, one empty row per frame, addressed by
      // stepIndex below.
      if (angleNumber > 0) angles = Array.fill(stepNumber)(Array.empty[Double])
      if (distanceNumber > 0) distances = Array.fill(stepNumber)(Array.empty[Double])
      if (torsionNumber > 0) torsionalAngles = Array.fill(stepNumber)(Array.empty[Double])
      var stepIndex = 0
      trajectory.foreach(step => {
        atomSelections.foreach(atomSelection => {
          // Each (residue, atom name) pair becomes an atom ID. Pairs whose residue is absent
          // become -1 and are dropped, and a selection left empty is skipped for that frame.
          val selectionInAtomID = atomSelection.map(x => residues.get(x._1).map(residue => residue.atoms(x._2)).getOrElse(-1)).filterNot(_ == -1)
          if (selectionInAtomID.length > 0) {
            val coordinates = selectionInAtomID.map(step(_))
            calculate(stepIndex, coordinates)
          }
        })
        stepIndex = stepIndex + 1
      })

      printProcess("Writing distances/angles data to file")
      val outputFileWriter = new OutputFileWriter
      if (angleNumber > 0) {
        // Selection size picks the kind: three atoms label angles, two distances, four torsions.
        // Each label joins the format output with "-", e.g. "12@CA-13@N".
        val angleLabels = for (x <- atomSelections if x.length == 3) yield x.map(format).mkString("-")
        val angleOutputFile = new File(filePrefix + ".angle")
        outputFileWriter.write(angleOutputFile, angles, angleLabels)
      }
      if (distanceNumber > 0) {
        val distanceLabels = for (x <- atomSelections if x.length == 2) yield x.map(format).mkString("-")
        val distanceOutputFile = new File(filePrefix + ".distance")
        outputFileWriter.write(distanceOutputFile, distances, distanceLabels)
      }
      if (torsionNumber > 0) {
        val torsionLabels = for (x <- atomSelections if x.length == 4) yield x.map(format).mkString("-")
        val torsionalAngleOutputFile = new File(filePrefix + ".torsion")
        outputFileWriter.write2(torsionalAngleOutputFile, torsionalAngles, torsionLabels)
      }

      val endTime = System.nanoTime()
      val duration = endTime - beginTime
      // Nanoseconds to seconds: 2,500,000,000 ns prints as 2.500.
      val durationInSecond = duration * 1e-9
      printProcess(" Processed time" + "%20.3f".format(durationInSecond) + "[second]")
    }
  }
}
