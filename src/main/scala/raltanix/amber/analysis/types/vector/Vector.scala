package raltanix.amber.analysis.types.vector

/**
  * @param x
  * @param y
  * @param z
  * all default to -111111
  */
case class Vector(x: Double = -111111, y: Double = -111111, z: Double = -111111) {
  /**
   * Fixed ten-wide columns, three decimals each.
   */
  override def toString(): String = f"$x%10.3f$y%10.3f$z%10.3f"

  /**
   * Euclidean distance, e.g. (0,0,0) to (3,4,0) gives 5.
   */
  def distFrom(crd2: Vector): Double = {
    val xDiff = x - crd2.x
    val yDiff = y - crd2.y
    val zDiff = z - crd2.z

    Math.sqrt((xDiff * xDiff) + (yDiff * yDiff) + (zDiff * zDiff))
  }

  def -(crd2: Vector): Vector = {
    //finding the difference
    val xDiff = x - crd2.x
    val yDiff = y - crd2.y
    val zDiff = z - crd2.z

    Vector(xDiff, yDiff, zDiff)
  }

  def getNormal(): Vector = {
    //normalizing it will make the length 1
    val vectorLength = Math.sqrt(x * x + y * y + z * z)
    // A zero vector has length 0, so every component becomes NaN.
    val newX = x / vectorLength
    val newY = y / vectorLength
    val newZ = z / vectorLength

    Vector(newX, newY, newZ)
  }
}
