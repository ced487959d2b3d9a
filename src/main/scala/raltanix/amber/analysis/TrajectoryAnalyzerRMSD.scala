/*
 * Runs a trajectory analysis set up by an input file named in the first argument. It reads that
 * file for the prmtop and mdcrd paths and the atom selections, then loads residues from the
 * prmtop. Next it reads only the selected atoms' coordinates, step by step, from the mdcrd. Each
 * selection's coordinates at each step go to the inherited calculate together with the step index.
 * The inherited per-kind arrays are then written to files that share one prefix. The result arrays
 * must be sized before the step loop, because their rows are indexed by step.
 */
package raltanix.amber.analysis

import raltanix.amber.analysis.reader.InputFileReader_RMSD
import raltanix.amber.analysis.reader.MdcrdReader
import raltanix.amber.analysis.reader.PrmtopReader
import raltanix.amber.analysis.writer.OutputFileWriter

import java.io.File

object TrajectoryAnalyzerRMSD extends TrajectoryAnalyzerRMSD_Base {

  override def main(args: Array[String]): Unit = {
    // With no arguments nothing runs; only args(0) is read, so any further arguments are ignored.
    args.length match {
      case 0 => {
      }
      case _ => {

        val beginTime = System.nanoTime()

        //
        // Read rmsd.in
        //
        printProcess("Reading input file...")
        inputFile = new File(args(0))

        val inputFileReader = new InputFileReader_RMSD()
        val result = inputFileReader.read(inputFile)
        val angleNumber = inputFileReader.getAngleNumber
        val distanceNumber = inputFileReader.getDistanceNumber
        val torsionNumber = inputFileReader.getTorsionNumber
        val rmsdNumber = inputFileReader.getRMSDNumber

        // The first two tuple parts are Options for the prmtop and mdcrd files; an absent one
        // becomes null here.
        val prmtopFile = result._1 getOrElse null
        val mdcrdFile = result._2 getOrElse null

        // With no prefix and a prmtop at /data/run.prmtop, the outputs go to /data/run.angle,
        // /data/run.distance and so on; replace removes every ".prmtop" in the path.
        val filePrefix = inputFileReader.prefix match {
          case null | "" => prmtopFile.getAbsolutePath.replace(".prmtop", "")
          case _         => inputFileReader.prefix
        }

        val atomSelections = result._3

        //
        // Read prmtop file
        //
        printProcess("Reading prmtop file...")

        val prmtopReader = new PrmtopReader()
        val residues = prmtopReader.read(prmtopFile)

        // collect the atom IDs of all selections and print them
        val selectedAtoms = atomSelections.flatten.map(select => residues(select._1).atoms.get(select._2)).flatten
        selectedAtoms.foreach { x => println(x) }

        //
        // Read mdcrd file - set step by step
        //
        printProcess("Reading mdcrd file...")
        val atomNumber = prmtopReader.getAtomNumber
        val mdcrdReader = new MdcrdReader(atomNumber, selectedAtoms)
        val trajectory = mdcrdReader.readWithBR(mdcrdFile)

        //
        // Calculate values of the selected atoms for each step
        //
        printProcess("Calculating distances/angles of selected atoms for each step")

        val stepNumber = trajectory.size
        // A kind gets one empty row per step only when the input file requests it.
        if (angleNumber > 0) angles = Array.fill[Array[Double]](stepNumber)(Array.empty[Double])
        if (distanceNumber > 0) distances = Array.fill[Array[Double]](stepNumber)(Array.empty[Double])
        if (torsionNumber > 0) torsionalAngles = Array.fill[Array[Double]](stepNumber)(Array.empty[Double])
        if (rmsdNumber > 0) rmsds = Array.fill[Array[Double]](stepNumber)(Array.empty[Double])

        var stepIndex = 0

        for (step <- trajectory) {

          for ((atomSelection, selectionIndex) <- atomSelections.zipWithIndex) {
            // Each pair maps to its atom ID and then to that atom's coordinates in this step; the
            // flag marks whether this selection's position is listed among the RMSD selections.
            val selectionInAtomID = atomSelection map (x => residues(x._1).atoms(x._2))
            val coordinates = selectionInAtomID map (step(_))
            calculate(stepIndex, coordinates, inputFileReader.rmsdSelectionIndices.contains(selectionIndex))
          }

          stepIndex += 1
        }

        //
        // Write the results
        //
        printProcess("Writing distances/angles data to file")
        val outputFileWriter = new OutputFileWriter
        // rmsd selections have no label here, whatever their size
        val labelSelections = atomSelections.zipWithIndex.filterNot(p => inputFileReader.rmsdSelectionIndices.contains(p._2)).map(_._1)
        if (angleNumber > 0) {
          val angleLabels = for (x <- labelSelections if x.size == 3) yield x.map(format(_)).mkString("-")
          val angleOutputFile = new File(filePrefix + ".angle")
          outputFileWriter.write(angleOutputFile, angles, angleLabels)
        }
        if (distanceNumber > 0) {
          val distanceLabels = for (x <- labelSelections if x.size == 2) yield x.map(format(_)).mkString("-")
          val distanceOutputFile = new File(filePrefix + ".distance")
          outputFileWriter.write(distanceOutputFile, distances, distanceLabels)
        }
        if (torsionNumber > 0) {
          val torsionLabels = for (x <- labelSelections if x.size == 4) yield x.map(format(_)).mkString("-")
          val torsionalAngleOutputFile = new File(filePrefix + ".torsion")
          // Torsions and RMSDs go through write2, while angles and distances use write.
          outputFileWriter.write2(torsionalAngleOutputFile, torsionalAngles, torsionLabels)
        }
        if (rmsdNumber > 0) {
          // RMSD output gets a single empty label.
          val rmsdLabels = Array("")
          val rmsdOutputFile = new File(filePrefix + ".rmsd")
          outputFileWriter.write2(rmsdOutputFile, rmsds, rmsdLabels)
        }

        val endTime = System.nanoTime()
        val duration = (endTime - beginTime).toDouble
        // For example, 2,500,000,000 ns becomes 2.500 seconds, printed right-aligned in a
        // 20-character field.
        val durationInSecond = duration * 1e-9
        printProcess(" Processed time" + "%20.3f".format(durationInSecond) + "[second]")

      }
    } // end of match
  }
}
