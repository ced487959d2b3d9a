package raltanix.amber.analysis

import raltanix.amber.analysis.types.crd.Crd

import java.io.File

/**
 * The calculate overloads here take extra arguments, so the inherited calculate(index, crds) still
 * dispatches distances and angles.
 */
trait TrajectoryAnalyzerVector_Base extends TrajectoryAnalyzer_Base {
  /**
   * Left null until assigned. It must be set before any vectorOf call, since it is handed to every
   * SnapShotBestFitterForVector.
   */
  var inputFile: File = _
  /**
   * Must be presized to one entry per frame before calculateVector runs.
   */
  var vectors: Array[Array[Crd]] = Array.empty // normal vectors of each frame

  /** Calculate normal vector based on given anchor atoms
    *
    * @param index        time frame of trajectory
    * @param crds         target Crds for calculation
    * @param atomIndices  indices of anchor atoms
    * @param crdsForVector crds for calculating normal vector
    */
  def calculate(index: Int, crds: Array[Crd], atomIndices: Array[Int], crdsForVector: Array[Crd]): Unit = {
    calculateVector(index, crds, atomIndices, crdsForVector)
  }

  /** Calculate normal vector
    *
    * @param index        time frame of trajectory
    * @param crds         target Crds for calculation in target frame
    * @param crdsForVector crds for calculating normal vector
    */
  def calculate(index: Int, crds: Array[Crd], crdsForVector: Array[Crd]): Unit = {
    calculateVector(index, crds, crdsForVector)
  }

  /** Calculate normal vector of given anchor atoms
    *
    * @param index        time frame of trajectory
    * @param crds         all crds of frame
    * @param atomIndices  atom indices to be anchors of average structure for fitting
    * @param crdsForVector crds for calculating normal vector
    */
  def calculateVector(index: Int, crds: Array[Crd], atomIndices: Array[Int], crdsForVector: Array[Crd]) = {
    // The index passed on is the count of vectors already stored for this frame, which is the slot
    // the new vector fills, not the frame number. Vectors are thus numbered 0, 1, 2… in call
    // order.
    val vector = vectorOf(crds, vectors(index).length, atomIndices, crdsForVector)
    vectors(index) = vectors(index) :+ vector
  }

  /** Calculate normal vector of given crds
    *
    * @param index        time frame of trajectory
    * @param crds         target crds for calculation in target frame
    * @param crdsForVector crds for calculating normal vector
    */
  def calculateVector(index: Int, crds: Array[Crd], crdsForVector: Array[Crd]) = {
    val vector = vectorOf(crds, vectors(index).length, crdsForVector)
    vectors(index) = vectors(index) :+ vector
  }

  /** Calculate vector of given crds
    *
    * @param crds          all crds of frame
    * @param index         index of frame
    * @param crdsForVector crds for calculating vector
    * @return vector in the frame of crds
    */
  def vectorOf(crds: Array[Crd], index: Int, crdsForVector: Array[Crd]): Crd = {
    val snapShotBestFitter = new SnapShotBestFitterForVector(inputFile, crds, index, crdsForVector)
    snapShotBestFitter.fitAndGetVectorOf()
  }

  /** Calculate vector of given crds
    *
    * @param crds          all crds of frame
    * @param index         index of frame
    * @param atomIndices   atom indices to be anchors of average structure for fitting
    * @param crdsForVector crds for calculating vector
    * @return vector in the frame of crds
    */
  def vectorOf(crds: Array[Crd], index: Int, atomIndices: Array[Int], crdsForVector: Array[Crd]): Crd = {
    // The same fitter is built as in the other overload; only the anchor atomIndices passed to the
    // fit differ.
    val snapShotBestFitter = new SnapShotBestFitterForVector(inputFile, crds, index, crdsForVector)
    snapShotBestFitter.fitAndGetVectorOf(atomIndices)
  }
}
