/*
 * Groups atom parameter arrays by residue key and copies them while carrying a terminal role,
 * which is a trait mixed into the instance. The no-argument clone keeps the current role by
 * testing which trait the instance mixes in, while clone(terminalType) sets the role from a
 * string; both copy each array, so changes to the copy's arrays don't reach the original.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.param

import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{ CTerminal, FivePrimeTerminal, NTerminal, RestrictedFivePrimeTerminal, ThreePrimeTerminal }

case class Branch(residues: Map[String, Array[AtomParameter]]) {
  type ResidueMap = Map[String, Array[AtomParameter]]

  /**
   * clone a copy of this object
   *  should retain the original role Regular,Nterminal,Cterminal,5'terminal, etc...
   */
  override def clone(): Branch =
    // Cases are tried from top to bottom, so an instance carrying several of these traits keeps
    // only the first matching one in its copy.
    this match {
      case cTerminal: CTerminal =>
        // Array.clone is shallow: the arrays are new, but their AtomParameter elements are shared
        // with the original.
        val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone })
        new Branch(newResidues) with CTerminal
      case nTerminal: NTerminal =>
        val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone })
        new Branch(newResidues) with NTerminal
      case threePrimeTerminal: ThreePrimeTerminal =>
        val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone })
        new Branch(newResidues) with ThreePrimeTerminal
      case restrictedFivePrimeTerminal: RestrictedFivePrimeTerminal =>
        val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone })
        new Branch(newResidues) with RestrictedFivePrimeTerminal
      case fivePrimeTerminal: FivePrimeTerminal =>
        val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone })
        new Branch(newResidues) with FivePrimeTerminal
      case _ =>
        val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone })
        Branch(newResidues)
    }

  /**
   * Clone this branch with specific terminal type
   * @param terminalType : Terminal Type: Cterminal, Nterminal, 5'terminal, 3'terminal, 5'terminal_Restricted
   */
  def clone(terminalType: String): Branch = {
    val newResidues: ResidueMap = residues.map({ case (k, v) => k -> v.clone() })
    terminalType match {
      case "Cterminal" => new Branch(newResidues) with CTerminal
      case "Nterminal" => new Branch(newResidues) with NTerminal
      case "3'terminal" => new Branch(newResidues) with ThreePrimeTerminal
      case "5'terminal" => new Branch(newResidues) with FivePrimeTerminal
      case "5'terminal_Restricted" => new Branch(newResidues) with RestrictedFivePrimeTerminal
      // Any string not matched exactly above yields a plain Branch with no terminal role.
      case x => Branch(newResidues)
    }
  }

  override def toString(): String =
    residues.map(x => x._1 + " -> \n" + x._2.mkString("\n")).mkString("\n")
}
