/*
 * Loads an input file naming a topology file, a trajectory file and atom selections, then opens a
 * trajectory viewer picked by a version argument. Each selection pairs a residue index with an
 * atom name or "*", and is resolved against the prmtop residues into atom indices and an
 * index-to-name map. Bonds are kept only when both ends are selected. For versions 1 and 2 the
 * whole mdcrd file is read first; when the window is a MultiSampled3 or MultiSampled4 renderer, a
 * streaming reader thread is started before the window thread. Total elapsed time is printed last.
 */
package raltanix.amber.analysis

import java.io.File
import raltanix.amber.analysis.types.crd._
import raltanix.amber.analysis.types.residue._
import raltanix.amber.analysis.reader._
import raltanix.amber.analysis.visual._

object TrajectoryVisualizer_withCubeMap {
	type Selection = (Int, String)
	type Selections = Array[Selection]
	type Result = (Option[File], Option[File], Array[Selections])
	type Trajectory = Array[Map[Int, Crd]]
	var angles: Array[Array[Double]] = Array()
	var distances: Array[Array[Double]] = Array()
	/**
	 * Defaults to "3"; only a call with exactly two arguments replaces it.
	 */
	var version: String = "3"

	def main(args: Array[String]): Unit = {
		// With no arguments main returns before printing anything.
		if (args.length == 0) {
			return 
		} else if (args.length == 2) {
			version = args(1)
		}

		val beginTime = System.nanoTime

		printProcess("Reading input file...")

		val inputFile = new File(args(0))
		val inputFileReader = new InputFileReader_ForVisual()
		val result: Result = inputFileReader.read(inputFile)
		val prmtopFile = result._1.getOrElse(null)
		val mdcrdFile = result._2.getOrElse(null)
		val atomSelections = result._3
		val readingTime = System.nanoTime

		val prmtopReader = new PrmtopReader_ForVisual3()
		val residues = prmtopReader.read(prmtopFile)

		val bondsWithH: Array[(Int, Int)] = prmtopReader.getBondWithHydrogenList()
		val bondsWithoutH: Array[(Int, Int)] = prmtopReader.getBondWithoutHydrogenList()

		// A "*" selection adds every atom index of its residue, and an unknown name adds none, so
		// (5,"*") on a residue with atoms N→10 and CA→12 gives 10 and 12.
		val selectedAtoms: Array[Int] = atomSelections.flatten.map(convert2index(_, residues)).flatten

		val selectedBonds = bondsWithH.filter(filterBond(_, selectedAtoms)) ++ bondsWithoutH.filter(filterBond(_, selectedAtoms))

		// The residue's atoms map goes from name to index, so swapping turns it into index-to-name
		// pairs. A missing name yields the (-1,"") marker, which the filter below drops before
		// toMap.
		val selectedAtomNames = atomSelections.flatten.map { select =>
			if ("*".equals(select._2)) {
				residues(select._1).atoms.toArray.map(_.swap)
			} else {
				residues(select._1).atoms.get(select._2) match {
					case Some(i) => Array((i, select._2))
					case None => Array((-1, ""))
				}
			}
		}.flatten.filter(_ != ((-1, ""))).toMap

		printProcess("Reading mdcrd file...")

		val atomNumber = prmtopReader.getAtomNumber()

		// Versions 1 and 2 take the whole trajectory at once; 3 and 4 get it from a reader thread.
		val trajectory: Trajectory = version match {
			case "1" | "2" => new MdcrdReader_ForVisual(atomNumber, selectedAtoms).read(mdcrdFile)
			case _ => Array.empty[Map[Int, Crd]]
		}
		val newWindow = version match {
			case "1" => new TrajectoryRenderer(trajectory, mdcrdFile.getName(), selectedAtomNames, null)
			case "2" => new TrajectoryRenderer_MultiSampled2(trajectory, mdcrdFile.getName(), selectedAtomNames, selectedBonds, null)
			case "3" => new TrajectoryRenderer_MultiSampled3_withCubeMap(trajectory, mdcrdFile.getName(), atomNumber, selectedAtomNames, selectedBonds, null)
			case "4" => new TrajectoryRenderer_MultiSampled4_withCubeMap(trajectory, mdcrdFile.getName(), atomNumber, selectedAtomNames, selectedBonds, null)
			case _ => null
		}

		if (newWindow.isInstanceOf[TrajectoryRenderer_MultiSampled3]) {
			val mdcrdReader = new MdcrdReader_ForVisual_Streaming(atomNumber, selectedAtoms, mdcrdFile, newWindow.asInstanceOf[TrajectoryRenderer_MultiSampled3])
			val newReaderThread = new Thread(mdcrdReader)
			newReaderThread.start
			// wait until the reader has loaded the first frame
			while (mdcrdReader.isReadingFirstStep) {
				print("")
			}
		} else if (newWindow.isInstanceOf[TrajectoryRenderer_MultiSampled4]) {
			val mdcrdReader = new MdcrdReader_ForVisual_Streaming2(atomNumber, selectedAtoms, mdcrdFile, newWindow.asInstanceOf[TrajectoryRenderer_MultiSampled4])
			val newReaderThread = new Thread(mdcrdReader)
			newReaderThread.start
			// wait until the reader has loaded the first frame
			while (mdcrdReader.isReadingFirstStep) {
				print("")
			}
		}
		
		// join makes main block until the window thread ends, so the timing below covers the whole
		// viewing session.
		val newThread = new Thread(newWindow)
		newThread.start
		newThread.join
		
		val endTime = System.nanoTime

		val duration = (endTime - beginTime).toDouble
		// 2,500,000,000 ns becomes 2.5 seconds, printed as 2.500 right-aligned in 20 characters.
		val durationInSecond = duration * 1e-9
		printProcess(" Processed time"+ "%20.3f".format(durationInSecond) + "[second]")
	}

	def printProcess(line: String) {
		println("===========================================================")
		println(line)
		println("===========================================================")

	}

	/**
	 * An out-of-range residue index throws from the array access.
	 */
	def convert2index(selection: Selection, residues: Array[Residue]): Array[Int] = {
		val residueNumber = selection._1
		val atomName = selection._2
		if ("*".equals(atomName)) {
			residues(residueNumber).atoms.values.toArray
		} else {
			residues(residueNumber).atoms.get(atomName) match {
				case None => Array()
				case Some(i) => Array(i)
			}
		}
	}

	/**
	 * Each end is found by a linear scan of the selected atoms.
	 */
	def filterBond(bond: (Int, Int), selectedAtoms: Array[Int]): Boolean = {
		selectedAtoms.contains(bond._1) && selectedAtoms.contains(bond._2)
	}
}
