/*
 * Computes per-atom RMSF over one or more trajectory files. It first reads the command input file,
 * which names the topology, the trajectory files, an optional earlier RMSF log and the atom
 * selections. It loads residues from the topology and reads each trajectory, keeping only the
 * selected atoms. Every step of each single-atom selection is then passed to calculate. The
 * accumulators rmsfs and rmsfVariables come from the base object and may be seeded from the
 * earlier log, so the sample count can extend a previous run.
 */
package raltanix.amber.analysis

import java.io.File
import raltanix.amber.analysis.reader.MdcrdReader
import raltanix.amber.analysis.reader.PrmtopReader
import raltanix.amber.analysis.types.residue.Residue
import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.reader.InputFileReader_RMSF
import raltanix.amber.analysis.writer.OutputFileWriter
import raltanix.amber.analysis.reader.RMSFLogReader
import raltanix.amber.analysis.types.log.RMSFLog

object TrajectoryAnalyzerRMSF extends TrajectoryAnalyzerRMSF_Base {
  /**
   * Mirrors the tuple returned by read2: optional topology file, trajectory files, optional RMSF
   * log, and the selection lists.
   */
  type Result2 = (Option[File], Array[File], Option[File], Array[Selections])
  
  // Methods
  override def main(args: Array[String]): Unit = {
    args.length match {
      // With no arguments main returns without doing anything.
      case 0 =>
      case _ => {
        // Get Begin time
        var beginTime = System.nanoTime()
        
        // Read input file
        printProcess("Reading input file...")
        inputFile = new File(args(0))
        val inputFileReader = new InputFileReader_RMSF
        val result: Result2 = inputFileReader.read2(inputFile)
        inputFileReader.getAngleNumber()
        inputFileReader.getDistanceNumber()
        inputFileReader.getTorsionNumber()
        val rmsfNumber = inputFileReader.getRMSFNumber()
        val prmtopFile: File = result._1.getOrElse(null)
        val mdcrdFiles: Array[File] = result._2
        val rmsfLogFile: File = result._3.getOrElse(null)
        // A missing or empty prefix falls back to the topology path without ".prmtop". For
        // example, /data/run.prmtop gives /data/run, /data/run.rmsf and /data/run.rmsflog.
        val filePrefix: String = if ((inputFileReader.prefix == "") || (inputFileReader.prefix == null)) prmtopFile.getAbsolutePath().replace(".prmtop", "") else inputFileReader.prefix
        val atomSelections: Array[Selections] = result._4

        //Read prmtop file
        printProcess("Reading prmtop file...")
        val prmtopReader = new PrmtopReader()
        val residues: Array[Residue] = prmtopReader.read(prmtopFile)
        // Collect atom IDs of all selected atoms
        val selectedAtoms: Array[Int] = (for (selections <- atomSelections; select <- selections) yield residues(select._1).atoms.get(select._2)).flatten
        for (x <- selectedAtoms) println(x)
        // Read mdcrd file
        printProcess("Reading mdcrd file...")
        val atomNumber = prmtopReader.getAtomNumber
        var trajectory: Array[Map[Int, Crd]] = Array()
        for (x <- mdcrdFiles) println(x)
        for (mdcrdFile <- mdcrdFiles) {
          // A fresh reader is made per file with the total atom count and the selected IDs. Each
          // frame comes back as a map from atom ID to coordinate, which the step(id) lookups below
          // rely on.
          val mdcrdReader = new MdcrdReader(atomNumber, selectedAtoms)
          val cTrajectory = mdcrdReader.readWithBR(mdcrdFile)
          // Frames from later files are appended, so stepIndex keeps counting across files in the
          // order they were listed.
          trajectory = trajectory ++ cTrajectory

        }
        printProcess("Calculating RMSF of selected atoms for each step")
        val stepNumber = trajectory.length
        var lastStepNumber = 0
        // Labels come only from single-atom selections, as a 1-based residue number and the atom.
        // For example, (4, "CA") becomes "5@CA". Their order matches rmsfSelections, so rmsfIndex
        // addresses both.
        val rmsfLabels: Array[String] = for (
          rmsfSelection <- atomSelections if (rmsfSelection.length == 1)
        ) yield rmsfSelection.map(z => "" + (z._1 + 1) + "@" + z._2).head
        if (rmsfNumber > 0) {
          rmsfs = Array.fill(rmsfNumber)(0)
          // Without a log every accumulator starts at zero. With one, the step count and
          // accumulators of the earlier run are carried over.
          if (rmsfLogFile == null) {
            for (rmsfIndex <- 0 until rmsfNumber) {
              rmsfVariables :+= new RMSFLog(rmsfLabels(rmsfIndex), 0, 0, 0, 0, 0, 0)
            }
          } else {
            val rmsfLogReader = new RMSFLogReader
            val logResult = rmsfLogReader.read(rmsfLogFile)
            lastStepNumber = logResult._1
            rmsfVariables = logResult._2
            for (x <- rmsfVariables) println(x)
          }
        }
        // the selections of the rmsf lines, in their order (the others are distances, angles...)
        val rmsfSelections = atomSelections.filter(_.length == 1)
        var stepIndex = 0
        for (step <- trajectory) {
          for (rmsfIndex <- 0 until rmsfNumber) {
            // atomSelection is the selection of each rmsf command
            val atomSelection = rmsfSelections(rmsfIndex)
            val selectionInAtomID = atomSelection.map(x => residues(x._1).atoms(x._2))
            // Map apply throws if an atom was not kept in the frame.
            val coordinates = selectionInAtomID.map(id => step(id))
            calculate(stepIndex, rmsfIndex, coordinates)

          }
          stepIndex += 1

        }
        
        // Frames from the earlier run are added to the new ones. For example, 1000 logged plus 500
        // new gives 1500, which is used both to finish the RMSF values and to record in the new
        // log.
        val sampleNumber = lastStepNumber + stepNumber
        // Save RMSF values
        rmsfs = for (x <- rmsfVariables) yield x.getRMSFWith(sampleNumber)
         
        // Write output files
        printProcess("Writing distances/angles data to file")
        val outputFileWriter = new OutputFileWriter
        // Output files are written only when at least one RMSF command was given.
        if (rmsfNumber > 0) {
          val rmsfOutputFile = new File(filePrefix + ".rmsf")
          outputFileWriter.writeRMSF(rmsfOutputFile, rmsfs, rmsfLabels)
          // This shadows the input log variable; the new log is always written next to the .rmsf
          // file under the same prefix.
          val rmsfLogFile = new File(filePrefix + ".rmsflog")
          outputFileWriter.writeRMSFLog(rmsfLogFile, rmsfVariables, sampleNumber)
        }
        
        
        var endTime = System.nanoTime()
        val duration = (endTime - beginTime).toDouble
        // Converts the elapsed nanoseconds to seconds.
        val durationInSecond = duration * 0.000000001
        printProcess(" Processed time" + f"$durationInSecond%20.3f" + "[second]")

      }
    }
  }

}
