package raltanix.amber.analysis.types.crd

import raltanix.tinker.visual.storage.AtomInfo
import org.lwjgl.util.vector.Vector3f

import scala.math.{acos, sqrt, toDegrees}

/**
  * [[Crd]] is for 3D coordinate System.
  *         
  * @param x A double value of X coordinate
  * @param y A double value of Y coordinate
  * @param z A double value of Z coordinate
  */
case class Crd(x: Double = -111111, y: Double = -111111, z: Double = -111111) extends Serializable {
  /**
    * @return A [[String]] representation of [[Crd]].
    */
  override def toString = f"$x%10.3f$y%10.3f$z%10.3f"

  /**
    * @param format A format applied to each coordinate
    * @return The three formatted coordinates joined together
    */
  def formattedWith(format: String) = format.format(x)+format.format(y)+format.format(z)

  /**
    * Calculate the distance between 2 [[Crd]]s.
    *         
    * @param crd2 The second [[Crd]]
    * @return The distance between 2 [[Crd]]s
    */
  def distFrom(crd2: Crd): Double = {
    val xDiff = x - crd2.x
    val yDiff = y - crd2.y
    val zDiff = z - crd2.z
    // (0,0,0) to (3,4,0) gives 5.
    sqrt(xDiff * xDiff + yDiff * yDiff + zDiff * zDiff)
  }

  /**
    * Returns this minus crd2.
    *
    * @param crd2 The second [[Crd]]
    * @return This minus crd2
    */
  def -(crd2: Crd): Crd = {
    val newX = x - crd2.x
    val newY = y - crd2.y
    val newZ = z - crd2.z
    Crd(newX, newY, newZ)
  }

  /**
    * Returns this plus crd2.
    *
    * @param crd2 The second [[Crd]]
    * @return This plus crd2
    */
  def +(crd2: Crd): Crd = {
    val newX = x + crd2.x
    val newY = y + crd2.y
    val newZ = z + crd2.z
    Crd(newX, newY, newZ)
  }

  /**
    * Returns this plus crd2.
    *
    * @param crd2 The second [[Crd]] in [[Array]]
    * @return This plus crd2
    */
  def +(crd2: Array[Double]): Crd = {
    // Only indices 0 to 2 are read. Extra elements are ignored, and fewer than three throws
    // ArrayIndexOutOfBoundsException.
    val newX = x + crd2(0)
    val newY = y + crd2(1)
    val newZ = z + crd2(2)
    Crd(newX, newY, newZ)
  }

  /**
    * Returns this multiplies a double.
    *
    * @param value A double a value
    * @return if double is a scale factor, a new [[Crd]] is resized by the scale factor
    */
  def *(value: Double):Crd = {
    val newX = x * value
    val newY = y * value
    val newZ = z * value
    Crd(newX, newY, newZ)
  }

  /**
    * Returns this multiplies a rotation matrix.
    *
    * @param rotMatrix A rotation matrix
    * @return if it is a proper rotation matrix, a new [[Crd]] is rotated
    */
  def *(rotMatrix: Array[Array[Double]]):Crd = {
    // Only the first row's length is checked, so a ragged matrix with a short later row throws
    // instead. An empty array throws on head.
    val rowNumber = rotMatrix.length
    val colNumber = rotMatrix.head.length
    // Any shape other than 3x3 gives the origin rather than throwing, so callers cannot tell it
    // apart from a real zero result.
    if(rowNumber!=3 || colNumber!=3){
      Crd(0.0,0.0,0.0)
    } else {
      // Row-major matrix times column vector: the rows (0,-1,0), (1,0,0), (0,0,1) turn (1,0,0)
      // into (0,1,0).
      val newX = x * rotMatrix(0)(0) + y * rotMatrix(0)(1) + z * rotMatrix(0)(2)
      val newY = x * rotMatrix(1)(0) + y * rotMatrix(1)(1) + z * rotMatrix(1)(2)
      val newZ = x * rotMatrix(2)(0) + y * rotMatrix(2)(1) + z * rotMatrix(2)(2)
      Crd(newX, newY, newZ)
    }
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return A point is the middle point of this and crd2
    */
  def getMidPointWith(crd2: Crd): Crd = {
    val xDiff = crd2.x - x
    val yDiff = crd2.y - y
    val zDiff = crd2.z - z
    // (0,0,0) with (2,4,6) gives (1,2,3).
    val newX = x + xDiff * 0.5
    val newY = y + yDiff * 0.5
    val newZ = z + zDiff * 0.5
    Crd(newX, newY, newZ)
  }

  /**
    * @return the normal of a [[Crd]] is a new unit [[Crd]] divided by its length
    */
  def getNormal(): Crd = {
    // A zero vector divides 0 by 0 and gives NaN in every component.
    val length = getLength()
    val normalizedX = x / length
    val normalizedY = y / length
    val normalizedZ = z / length
    Crd(normalizedX, normalizedY, normalizedZ)
  }

  /**
    * @return the length of a [[Crd]], defined as distance from its origin of coordinate system
    */
  def getLength(): Double = sqrt(x * x + y * y + z * z)

  /**
    * @param crd2 The second [[Crd]]
    * @return dotProduct of 2 [[Crd]]s
    */
  def getDotProductWith(crd2: Crd): Double = {
    val dotProduct = x * crd2.x + y * crd2.y + z * crd2.z
    dotProduct
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return dotProduct of 2 [[Crd]]s
    */
  def dot(crd2: Crd): Double = getDotProductWith(crd2)

  /**
    * @param crd2 The second [[Crd]]
    * @return true or false if this [[Crd]] is identical to crd2
    */
  def is(crd2: Crd): Boolean = if (x == crd2.x && y == crd2.y && z == crd2.z) true else false

  /**
    * @param crd2 The second [[Crd]]
    * @return return angle theta between 2 [[Crd]] with different directions. The angle theta is between 0 and pi
    */
  def getAngleWith(crd2: Crd): Double = {
    // Identical vectors return 0 without dividing, so a zero vector compared with itself gives 0
    // and not NaN.
    if(this is crd2){
      0
    } else {
      val length = getLength()
      val length2 = crd2.getLength()
      val dotProduct = getDotProductWith(crd2)
      // A zero-length operand in any other pair makes this NaN. acos also gives NaN for any value
      // outside [-1, 1].
      val cosTheta = dotProduct / (length * length2)
      acos(cosTheta)
    }
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return angle in radians between the normalized forms of 2 [[Crd]]s
    */
  def getAngleWith2(crd2: Crd): Double = {
    // Both inputs are unit length, so the dot product is the cosine directly. A zero vector still
    // yields NaN.
    val vec1 = getNormal()
    val vec2 = crd2.getNormal()
    val dotProduct = Crd.getDotProductBetween(vec1,vec2)
    val cosTheta = dotProduct
    acos(cosTheta)
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return return angle theta between 2 [[Crd]] with different directions. The angle theta is between 0 and 180
    */
  def getAngleWithInDegree(crd2: Crd): Double = {
    toDegrees(getAngleWith(crd2))
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return a new [[Crd]] which is cross product from 2 [[Crd]]s
    */
  def getCrossProductWith(crd2: Crd): Crd = {
    // Right-handed order: (1,0,0) crossed with (0,1,0) gives (0,0,1). Swapping the operands flips
    // the sign.
    val newX = y * crd2.z - z * crd2.y
    val newY = z * crd2.x - x * crd2.z
    val newZ = x * crd2.y - y * crd2.x
    Crd(newX, newY, newZ)
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return a new [[Crd]] which is cross product of the normalized forms of 2 [[Crd]]s
    */
  def getCrossProductWithNormalized(crd2: Crd): Crd = {
    // Normalizing first makes the result's length the sine of the angle, not the product of the
    // lengths. For (2,0,0) and (0,3,0) it gives (0,0,1).
    val vec1 = getNormal()
    val vec2 = crd2.getNormal()
    val newX = vec1.y * vec2.z - vec1.z * vec2.y
    val newY = vec1.z * vec2.x - vec1.x * vec2.z
    val newZ = vec1.x * vec2.y - vec1.y * vec2.x
    Crd(newX,newY,newZ)
  }

  /**
    * @param crd2 The second [[Crd]]
    * @return a new [[Crd]] which is cross product of the normalized forms of 2 [[Crd]]s
    */
  def *(crd2: Crd): Crd = getCrossProductWithNormalized(crd2)

  /**
    * @param crd2 The second [[Crd]]
    * @return a new normalized [[Crd]] which is cross product from 2 [[Crd]]s by using a 3D determinant.
    */
  def getCrossProductWithNormlaized2(crd2: Crd): Crd = {
    val vec1 = getNormal()
    val vec2 = crd2.getNormal()
    val newX = vec1.y * vec2.z - vec1.z * vec2.y
    val newY = vec1.z * vec2.x - vec1.x * vec2.z
    val newZ = vec1.x * vec2.y - vec1.y * vec2.x
    // Parallel inputs give a zero cross product, and normalizing it gives NaN components.
    val crossProduct = Crd(newX,newY,newZ).getNormal()
    val dot = Crd.getDotProductBetween(vec1,vec2)
    val det = Crd.getDotProductAmong(vec1,vec2,crossProduct)
    val angle = math.atan2(det,dot)
    println(angle)
    if(angle<0){
      crossProduct.getInverse()
    } else {
      crossProduct
    }
  }

  /**
    * @return inverse of a [[Crd]]
    */
  def getInverse() = Crd(-x,-y,-z)

  def toArray() = Array(x,y,z)

  /**
   * Narrowing to Float keeps about seven significant digits.
   */
  def toFloatArray() = Array(x.toFloat,y.toFloat,z.toFloat)

  def toVector3f() = new Vector3f(x.toFloat,y.toFloat,z.toFloat)
}

object Crd {
  def getDotProductBetween(vec1:Crd, vec2:Crd): Double = {
    val dotProduct = vec1.x * vec2.x + vec1.y * vec2.y + vec1.z * vec2.z
    dotProduct
  }

  def getDotProductAmong(vec1: Crd,vec2: Crd,vec3: Crd): Double = {
    val dotProduct = vec1.x * vec2.y * vec3.z + vec2.x * vec3.y * vec1.z + vec3.x * vec1.y * vec2.z -
      vec1.x * vec2.z * vec3.y - vec2.x * vec1.y * vec3.z - vec3.x * vec2.y * vec1.z
    dotProduct
  }

  def fromAtomInfo(atomInfo: AtomInfo) = {
    val x = atomInfo.getXCoordinate().toDouble
    val y = atomInfo.getYCoordinate().toDouble
    val z = atomInfo.getZCoordinate().toDouble
    Crd(x,y,z)
  }
}
