package raltanix.tinker.converter.pdb.pdb23d.modeler

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
 * Places a new atom from internal coordinates, as the hydrogen appenders call it.
 * The new atom lies at distance bond from a, with the angle new-a-b equal to angle. With chiral 0,
 * x is the dihedral new-a-b-c; with chiral +1 or -1, x is the angle new-a-c and the sign picks one
 * of the two mirror positions. The atom type is not kept: Atom has no field for it.
 */
trait GenericHydrogenAppender {
  def createNewAtom(name: String, atomType: Int, a: Atom, bond: Double, b: Atom, angle: Double, c: Atom, x: Double, chiral: Int): Atom = {
    def sub(p: Atom, q: Atom) = Array(p.x - q.x, p.y - q.y, p.z - q.z)
    def dot(p: Array[Double], q: Array[Double]) = p(0) * q(0) + p(1) * q(1) + p(2) * q(2)
    def unit(p: Array[Double]) = { val r = math.sqrt(dot(p, p)); p.map(_ / r) }
    def cross(p: Array[Double], q: Array[Double]) =
      Array(p(1) * q(2) - p(2) * q(1), p(2) * q(0) - p(0) * q(2), p(0) * q(1) - p(1) * q(0))
    def sum(terms: (Double, Array[Double])*) = (0 to 2).map(i => terms.map(t => t._1 * t._2(i)).sum).toArray

    val cos1 = math.cos(angle.toRadians)
    val u = unit(sub(a, b))
    val direction = if (chiral == 0) {
      val n = unit(cross(sub(b, c), u))
      val m = cross(n, u)
      val sin1 = math.sin(angle.toRadians)
      sum((-cos1, u), (sin1 * math.cos(x.toRadians), m), (sin1 * math.sin(x.toRadians), n))
    } else {
      val v = unit(sub(a, c))
      val cos2 = math.cos(x.toRadians)
      val cosine = dot(u, v)
      val sine2 = math.max(1.0 - cosine * cosine, 1e-10)
      val alpha = (cos1 * cosine - cos2) / sine2
      val beta = (cos2 * cosine - cos1) / sine2
      val gamma2 = (1.0 - alpha * alpha - beta * beta - 2.0 * alpha * beta * cosine) / sine2
      val gamma = math.signum(chiral) * math.sqrt(math.max(gamma2, 0.0))
      unit(sum((alpha, v), (beta, u), (gamma, cross(u, v))))
    }
    Atom(Some(name), a.residueName, a.chainName, a.seqID,
      a.x + bond * direction(0), a.y + bond * direction(1), a.z + bond * direction(2))
  }
}
