package raltanix.tinker.converter.guv.storage

case class Vector3D(x:Double,y:Double,z:Double) extends Serializable {
  def +(o: Vector3D): Vector3D = {
    var newX = x + o.x
    var newY = y + o.y
    var newZ = z + o.z
    Vector3D(newX, newY, newZ)
  }

  def -(o: Vector3D): Vector3D = {
    var newX = x - o.x
    var newY = y - o.y
    var newZ = z - o.z
    Vector3D(newX, newY, newZ)
  }

  /**
   * Compares each component on its own, so for (1,0,0) and (0,1,0) both <= and >= are false.
   */
  def <=(o: Vector3D): Boolean = {
    x <= o.x && y <= o.y && z <= o.z
  }

  def >=(o: Vector3D): Boolean = {
    x >= o.x && y >= o.y && z >= o.z
  }

  /**
   * Rotates about z by alpha, then about y by beta, then about x by gamma. Angles are in radians,
   * and changing the order changes the result.
   */
  def rotateWithEulerAngleTriplets(alpha: Double, beta: Double, gamma: Double): Vector3D = {

    // x_1   cos(alpha)   -sin(alpha)   0    x
    // y_1 = sin(alpha)    cos(alpha)   0    y
    // z_1      0              0        1    z

    var x_1 = x * Math.cos(alpha) - y * Math.sin(alpha)
    var y_1 = x * Math.sin(alpha) + y * Math.cos(alpha)
    var z_1 = z

    // x_2     cos(beta)    0   sin(beta)   x_1
    // y_2 =      0     1    0      y_1
    // z_2   -sin(beta)   0   cos(beta)   z_1

    var x_2 = x_1 * Math.cos(beta) + z_1 * Math.sin(beta)
    var y_2 = y_1
    var z_2 = z_1 * Math.cos(beta) - x_1 * Math.sin(beta)

    // x_3   1      0               0        x_2
    // y_3 = 0   cos(gamma)   -sin(gamma)    y_2
    // z_3   0   sin(gamma)    cos(gamma)   z_2

    var x_3 = x_2
    var y_3 = y_2 * Math.cos(gamma) - z_2 * Math.sin(gamma)
    var z_3 = z_2 * Math.cos(gamma) + y_2 * Math.sin(gamma)

    Vector3D(x_3, y_3, z_3)
  }
  /**
   * Length from the origin, e.g. (3,4,0) gives 5.
   */
  def getDistance():Double={
    Math.sqrt(x*x+y*y+z*z)
  }
  override def toString(): String = {
    s"$x, $y, $z"
  }

}
