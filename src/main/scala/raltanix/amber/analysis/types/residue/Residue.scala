/*
 * Holds an optional residue name and a map from atom strings to integers, printable as text.
 */
package raltanix.amber.analysis.types.residue

case class Residue(name: Option[String] = None, atoms: Map[String, Int] = Map()) {
  /**
   * The name is right-aligned in four characters (blank if absent), followed by "->" and then one
   * "key -> value" line per atom.
   */
  override def toString(): String = {
    //printing residue name if exists
    f"${name.getOrElse("")}%4s" + "->\n" +
      atoms.mkString("\n")
  }
}
