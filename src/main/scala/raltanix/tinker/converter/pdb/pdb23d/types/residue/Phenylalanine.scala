/*
 * Phenylalanine residue: clone copies it into a new instance with its C- or N-terminal mixin, and
 * validate scans the atoms for all eleven backbone and ring names, printing each gap.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

class Phenylalanine(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {
  override def clone(): Phenylalanine = {
    // The match order makes CTerminal win when both terminal mixins are present.
    this match {
      case t: CTerminal => new Phenylalanine(this.atoms) with CTerminal
      case t: NTerminal => new Phenylalanine(this.atoms) with NTerminal
      case _ => new Phenylalanine(this.atoms)
    }
  }
}

object Phenylalanine {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "CD1", "CD2", "CE1", "CE2", "CZ")

  def validate(res: Phenylalanine): Boolean = {
    var result = true
    for (atomName <- atomNameList) {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // The label is built from the first atom on every pass, so an empty atoms array throws here.
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown").toString + " " + res.atoms(0).seqID.toString + "." + res.atoms(0).chainName.getOrElse("Unknown").toString
      if (atomFinder.isEmpty) {
        result = false
        println(s"Missing atom :$atomName in $residueInfo")
      }
    }
    result
  }

}
