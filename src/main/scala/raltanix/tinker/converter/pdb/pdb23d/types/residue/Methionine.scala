/*
 * Methionine residue: clone rebuilds it keeping its terminal mixin, and validate checks that the
 * atoms carry all eight names in atomNameList, printing each missing one.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

class Methionine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {
  override def clone(): Methionine = {
    // CTerminal is matched first, so a residue mixing in both terminals clones as CTerminal only.
    this match {
      case t: CTerminal => new Methionine(this.atoms) with CTerminal
      case t: NTerminal => new Methionine(this.atoms) with NTerminal
      case _ => new Methionine(this.atoms)
    }
  }
}

object Methionine {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "SD", "CE")

  def validate(res: Methionine): Boolean = {
    var result = true
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // This reads atoms(0) on each pass, so a residue with no atoms throws instead of returning
      // false.
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown").toString + " " + res.atoms(0).seqID.toString + "." + res.atoms(0).chainName.getOrElse("Unknown").toString
      if (atomFinder.isEmpty) {
        result = false
        println(s"Missing atom :$atomName in $residueInfo")
      }
    }
    result
  }

}
