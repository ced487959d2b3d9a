package raltanix.amber.analysis

import java.io.File

import raltanix.amber.analysis.types.crd._

trait TrajectoryAnalyzerRMSD_Base extends TrajectoryAnalyzer_Base {
  var inputFile: File = null
  /**
   * Needs one entry per input file set before calculateRMSD runs; while empty, any index throws.
   */
  var rmsds: Array[Array[Double]] = Array.empty[Array[Double]]

  def calculate(index: Int, crds: Array[Crd], isRMSD: Boolean): Unit =
    if (isRMSD) calculateRMSD(index, crds) else calculate(index, crds)

 /**
    * Default implementation best-fits the crds and appends the resulting rmsd to the rmsds entry of the given index.
    *
    * @param index Input file set index
    * @param crds  Crd frames.
    */
  def calculateRMSD(index: Int, crds: Array[Crd]): Unit = rmsds(index) = rmsds(index) :+ rmsdOf(crds, rmsds(index).length)

  /**
   * Here index is the frame position, taken from how many rmsds that set already holds.
   */
  def rmsdOf(crds: Array[Crd], index: Int): Double = {
    val snapShotBestFitter: SnapShotBestFitter = new SnapShotBestFitter(inputFile, crds, index)
    snapShotBestFitter.fit
  }
}
