/*
 * Proline residue: clone recreates it with the same atoms array and terminal mixin, and validate
 * returns false if any of the seven names in atomNameList is absent, printing each missing one.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

class Proline(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {
  override def clone(): Proline = {
    // A residue carrying both mixins is cloned as CTerminal, since that case is matched first.
    this match {
      case t: CTerminal => new Proline(this.atoms) with CTerminal
      case t: NTerminal => new Proline(this.atoms) with NTerminal
      case _ => new Proline(this.atoms)
    }
  }
}

object Proline {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "CD")

  def validate(res: Proline): Boolean = {
    var result = true
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // This is the label for messages, taken from atoms(0): residue name, seqID, then chain after
      // a dot.
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown").toString + " " + res.atoms(0).seqID.toString + "." + res.atoms(0).chainName.getOrElse("Unknown").toString
      if (atomFinder.isEmpty) {
        result = false
        println(s"Missing atom :$atomName in $residueInfo")
      }
    }
    result
  }

}
