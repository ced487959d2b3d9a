/*
 * Reads an input file that names a prmtop file, an mdcrd file and groups of atom selections, and
 * turns those selections into atom indices, index-to-name pairs and bonds using the prmtop reader.
 * It then builds the renderer chosen by the version string. For versions 1 and 2 the whole
 * trajectory is read up front. For 3 and 4 the renderer starts empty, and a streaming reader
 * thread is handed the renderer; main spins until that reader has finished its first step. Finally
 * the renderer runs on its own thread, main joins it and prints the total elapsed time.
 */
package raltanix.amber.analysis

import java.io.File

import raltanix.amber.analysis.reader.InputFileReader_ForVisual
import raltanix.amber.analysis.reader.PrmtopReader_ForVisual3
import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.types.residue.Residue
import raltanix.amber.analysis.visual.TrajectoryRenderer
import raltanix.amber.analysis.reader.MdcrdReader_ForVisual_Streaming
import raltanix.amber.analysis.reader.MdcrdReader_ForVisual
import raltanix.amber.analysis.visual.TrajectoryRenderer_MultiSampled3
import raltanix.amber.analysis.reader.MdcrdReader_ForVisual_Streaming2
import raltanix.amber.analysis.visual.TrajectoryRenderer_MultiSampled4
import raltanix.amber.analysis.visual.TrajectoryRenderer_MultiSampled2
import raltanix.amber.analysis.visual.TrajectoryRenderer_MultiSampled4_Equirectangular

object TrajectoryVisualizer {

    /**
     * A residue index paired with an atom name; the name "*" stands for every atom of that
     * residue.
     */
    type Selection = (Int, String)
    type Selections = Array[Selection]
    /**
     * Shape returned by InputFileReader_ForVisual.read: optional prmtop file, optional mdcrd file,
     * then the selection groups.
     */
    type Result = Tuple3[Option[File], Option[File], Array[Selections]]

    type Trajectory = Array[Map[Int, Crd]]

    var distances: Array[Array[Double]] = Array();
    var angles: Array[Array[Double]] = Array()
    /**
     * Defaults to "3", so a run with only the input-file argument uses the streaming MultiSampled3
     * renderer.
     */
    var version = "3"

    def main(args: Array[String]): Unit = {

        // With no arguments nothing happens; exactly two arguments take the version from the
        // second, and any other count keeps the current version.
        args.length match {
            case 0 => return
            case 2 => version = args(1)
            case _ =>
        }

        val beginTime = System.nanoTime()

        printProcess("Reading input file...")
        val inputFile = new File(args(0))
        val inputFileReader = new InputFileReader_ForVisual()
        val result = inputFileReader.read(inputFile)
        // An absent file becomes null here and is passed on as is.
        val prmtopFile = result._1.getOrElse(null)
        val mdcrdFile = result._2.getOrElse(null)
        val atomSelections = result._3

        val prmtopReaderBeginTime = System.nanoTime()

        val prmtopReader = new PrmtopReader_ForVisual3
        val residues = prmtopReader.read(prmtopFile)

        val bondsWithH = prmtopReader.getBondWithHydrogenList
        val bondsWithoutH = prmtopReader.getBondWithoutHydrogenList

        // Each selection expands to zero or more atom indices: "*" gives all of the residue's
        // atoms, and an unknown name gives none.
        val selectedAtoms = atomSelections.flatten.map(convert2index(_, residues)).flatten
        // A bond survives only if both ends are selected, e.g. with atoms [3, 5, 7] the bond (3,
        // 7) is kept and (3, 8) is dropped.
        val selectedBonds = bondsWithH.filter(filterBond(_, selectedAtoms)) ++ bondsWithoutH.filter(filterBond(_, selectedAtoms))

        // Yields index-to-name pairs, with "*" flipping the residue's name-to-index entries; an
        // unknown name yields the marker (-1, "") that is removed below.
        val selection2Name2 = (select: Selection) => {
            select._2 match {
                case "*" => { residues(select._1).atoms.toArray.map(x => (x._2 -> x._1)) }
                case _ => residues(select._1).atoms.get(select._2) match {
                    case Some(num) => Array(num -> select._2)
                    case None      => Array(-1 -> "")
                }
            }
        }
        // After the marker is filtered out, toMap keeps the last name seen for any index that is
        // selected twice.
        val selectedAtomNames = atomSelections.flatten.map(selection2Name2).flatten.filter(x => x != ((-1, ""))).toMap

        printProcess("Reading mdcrd file...")
        val atomNumber = prmtopReader.getAtomNumber
        // Versions 1 and 2 take the whole trajectory at once. Versions 3 and 4 are built with an
        // empty one, and a reader thread is handed the renderer.
        val trajectory: Trajectory = version match {
            case "1" | "2" => new MdcrdReader_ForVisual(atomNumber, selectedAtoms).read(mdcrdFile)
            case _         => Array.empty
        }

        val newWindow = version match {
            case "1"        => new TrajectoryRenderer(trajectory, mdcrdFile.getName, selectedAtomNames, null)
            case "2"        => new TrajectoryRenderer_MultiSampled2(trajectory, mdcrdFile.getName, selectedAtomNames, selectedBonds, null)
            case "3"        => new TrajectoryRenderer_MultiSampled3(trajectory, mdcrdFile.getName, atomNumber, selectedAtomNames, selectedBonds, null)
            case "4"        => new TrajectoryRenderer_MultiSampled4(trajectory, mdcrdFile.getName, atomNumber, selectedAtomNames, selectedBonds, null)
            case "4E" | "4e" => new TrajectoryRenderer_MultiSampled4_Equirectangular(trajectory, mdcrdFile.getName, atomNumber, selectedAtomNames, selectedBonds, null)
            // An unrecognised version gives a null window.
            case _          => null
        }
        newWindow match {
            case v: TrajectoryRenderer_MultiSampled3 => {
                val mdcrdReader = new MdcrdReader_ForVisual_Streaming(atomNumber, selectedAtoms, mdcrdFile, v)
                val newReaderThread = new Thread(mdcrdReader)
                newReaderThread.start()
                // wait until the reader has finished the first step
                while (mdcrdReader.isReadingFirstStep) {
                    print("")
                }
            }
            case v: TrajectoryRenderer_MultiSampled4 => {
                val mdcrdReader = new MdcrdReader_ForVisual_Streaming2(atomNumber, selectedAtoms, mdcrdFile, v)
                val newReaderThread = new Thread(mdcrdReader)
                newReaderThread.start()
                // wait until the reader has finished the first step
                while (mdcrdReader.isReadingFirstStep) {
                    print("")
                }
            }
            case _ =>
        }
        // The renderer is run as a Runnable, and join blocks main until it ends, so the printed
        // time spans the whole viewing session.
        val newThread = new Thread(newWindow)
        newThread.start()
        newThread.join()

        val endTime = System.nanoTime()
        val duration = (endTime - beginTime).toDouble
        val durationInSecond = duration * 1e-9
        // Nanoseconds are scaled by 1e-9, e.g. 2500000000 ns prints as 2.500, right-aligned in 20
        // characters.
        printProcess(" Processed time" + f"$durationInSecond%20.3f" + "[second]")

    } //main

    def printProcess(line: String) = {
        println("===========================================================")
        println(line)
        println("===========================================================")
    }
    /**
     * Looks up the residue by array index, so a residue number outside the prmtop's residues
     * throws. It returns every atom index for "*", one index for a known name, or an empty array.
     */
    def convert2index(selection: Selection, residues: Array[Residue]): Array[Int] = {
        val residueNumber = selection._1
        val atomName = selection._2
        atomName match {
            case "*" => residues(residueNumber).atoms.values.toArray
            case _ => residues(residueNumber).atoms.get(atomName) match {
                case None        => Array.empty[Int]
                case Some(index) => Array(index)
            }

        }

    }

    /**
     * contains scans the selected-atom array linearly, so filtering costs about bonds times
     * selected atoms.
     */
    def filterBond(bond: (Int, Int), selectedAtoms: Array[Int]): Boolean =
        selectedAtoms.contains(bond._1) && selectedAtoms.contains(bond._2)

}
