package raltanix.amber.analysis

import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.types.vector.Vector

import java.io.File

/** Abstract class for analyzing trajectory of protein
 */
trait TrajectoryAnalyzer_Base {
  type Selection = (Int, String) // index of residue and atom name to select
  type Selections = Array[Selection] // selections for 1 target
  type Result = (Option[File], Option[File], Array[Selections]) // result files of distances and angles
  type Trajectory = Array[Map[Int,Crd]] // trajectory of target selections

  var angles: Array[Array[Double]] = Array.empty // angles of each frame
  var distances: Array[Array[Double]] = Array.empty // distances of each frame
  var torsionalAngles: Array[Array[Double]] = Array.empty // torsional angles of each frame

  def main(args: Array[String]): Unit

  /** Print process of analysis
   *
   * @param line process of analysis
   */
  def printProcess(line: String): Unit = {
    // The banner lines bracket each step so progress stands out from other console output.
    println("===========================================================")
    println(line)
    println("===========================================================")
  }

  /** Calculate bond length or angle or torsional angle
   *
   * @param index time frame of trajectory
   * @param crds  crd target for calculation
   */
  def calculate(index: Int, crds: Array[Crd]): Unit = {
    // calculate bond length or angle
    crds.length match {
      case 2 => calculateDistance(index, crds)
      case 3 => calculateAngle(index, crds)
      case 4 => calculateTorsionalAngle(index, crds)
      case _ =>
    }
  }

  /** Calculate distance between 2 atoms
   *
   * @param index time frame of trajectory
   * @param crds  target Crds for calculation
   */
  def calculateDistance(index: Int, crds: Array[Crd]): Unit = {
    // distances, angles and torsionalAngles must already hold one entry per frame before calculate
    // is called, or indexing fails. Each call appends, so call order within a frame fixes the
    // column order.
    val distance = crds(0).distFrom(crds(1))
    distances(index) = distances(index) :+ distance
  }

  /** Calculate angle between 3 atoms
   *
   * @param index time frame of trajectory
   * @param crds  crds target for calculation
   */
  def calculateAngle(index: Int, crds: Array[Crd]): Unit = {
    val angle = angleOf(crds(0), crds(1), crds(2))
    angles(index) = angles(index) :+ angle
  }

  /** Calculate torsional angle of 4 atoms
   *
   * @param index time frame of trajectory
   * @param crds  crds target for calculation
   */
  def calculateTorsionalAngle(index: Int, crds: Array[Crd]): Unit = {
    val torsionalAngle = torsionalAngleOf(crds(0), crds(1), crds(2), crds(3))
    torsionalAngles(index) = torsionalAngles(index) :+ torsionalAngle
  }

  /** Calculate angle of given 3 atoms
   *
   * @param crd1 Crd of atom 1
   * @param crd2 Crd of atom 2
   * @param crd3 Crd of atom 3
   * @return angle
   */
  def angleOf(crd1: Crd, crd2: Crd, crd3: Crd) = {
    // Both arms point away from the middle atom crd2 and are normalized, so their dot product is
    // the cosine. For example, (1,0,0), origin, (0,1,0) gives 0, which is 90 degrees. The result
    // always lies in 0..180.
    val diff1 = crd1 - crd2
    val vector1 = Vector(diff1.x, diff1.y, diff1.z).getNormal()
    val diff2 = crd3 - crd2
    val vector2 = Vector(diff2.x, diff2.y, diff2.z).getNormal()
    val innerProduct = (vector1.x * vector2.x) + (vector1.y * vector2.y) + (vector1.z * vector2.z)
    val acosOfAngle = Math.acos(innerProduct)
    val angle = Math.toDegrees(acosOfAngle)
    angle
  }

  /** Calculate torsional(dihedral) angle of given 4 atoms
   *
   * @param crd1 Crd of atom 1
   * @param crd2 Crd of atom 2
   * @param crd3 Crd of atom 3
   * @param crd4 Crd of atom 4
   * @return torsional angle
   */
  def torsionalAngleOf(crd1: Crd, crd2: Crd, crd3: Crd, crd4: Crd) = {
    val b1 = crd2 - crd1

    // Plane normals of atoms 1-2-3 and 2-3-4.
    val vec1 = crd1 - crd2
    val vec2 = crd3 - crd2
    val plainVec1 = vec1.getCrossProductWithNormalized(vec2).getNormal()
    val vec3 = crd2 - crd3
    val vec4 = crd4 - crd3
    val plainVec2 = vec3.getCrossProductWithNormalized(vec4).getNormal()

    val verticalCrd = (plainVec1 * plainVec2).dot(vec2.getNormal())
    val horizontalCrd = plainVec1 dot plainVec2

    // atan2 keeps the sign, so results span -180..180. This tells mirror-image conformations
    // apart, unlike torsionalAngleOf_orig.
    val atanOfAngle = Math.atan2(verticalCrd, horizontalCrd)
    val angle = Math.toDegrees(atanOfAngle)
    angle
  }

  /** Calculate torsional(dihedral) angle of given 4 atoms
   *
   * @param crd1 Crd of atom 1
   * @param crd2 Crd of atom 2
   * @param crd3 Crd of atom 3
   * @param crd4 Crd of atom 4
   * @return torsional angle
   */
  def torsionalAngleOf_orig(crd1: Crd, crd2: Crd, crd3: Crd, crd4: Crd) = {
    val vec1 = crd1 - crd2
    val vec2 = crd3 - crd2
    val plainVector1 = vec1.getCrossProductWithNormalized(vec2).getNormal()
    val vec3 = crd2 - crd3
    val vec4 = crd4 - crd3
    val plainVector2 = vec3.getCrossProductWithNormalized(vec4).getNormal()
    val innerProduct = plainVector1.getDotProductWith(plainVector2)
    // acos only yields 0..180, so a torsion and its mirror image get the same value.
    val acosOfAngle = Math.acos(innerProduct)
    val angle = Math.toDegrees(acosOfAngle)
    angle
  }

  /** Format `Selection` for printing
   *
   * @param selection `Selection` to format
   * @return String of `Selection`
   */
  def format(selection: Selection) = {
    // Residue indices are held 0-based and shown 1-based, so (4, "CA") prints as "5@CA".
    val residueNumber = selection._1 + 1
    val atomName = selection._2
    s"$residueNumber@$atomName"
  }
}
