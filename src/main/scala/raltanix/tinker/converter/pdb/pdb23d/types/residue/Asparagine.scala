/*
 * Models an asparagine residue as an AminoAcid built from an array of atoms. clone rebuilds the
 * residue from its current atoms and keeps any CTerminal or NTerminal mixin. The companion's
 * validate checks that every name in atomNameList appears on some atom. It prints one line for
 * each missing name and returns false if any name is absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
 * Define Asn class where store atoms information.
 * @param _atoms Array of atoms instances
 */
class Asparagine(_atoms: Array[Atom] = Array()) extends AminoAcid(_atoms) {
  override def clone(): Asparagine = {
    // perform a shallow copy of aminoAcid retaing terminal
    val newAminoAcid = this match {
      // Cases are tried in order, so a value that mixes in both traits matches CTerminal first,
      // and its copy carries only CTerminal.
      case aCter: CTerminal => new Asparagine(this.atoms) with CTerminal
      case aNter: NTerminal => new Asparagine(this.atoms) with NTerminal
      case _                => new Asparagine(this.atoms)
    }

    return newAminoAcid
  }
}
object Asparagine {
  val atomNameList: Array[String] = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "OD1", "ND2")
  def validate(res: Asparagine): Boolean = {
    var result = true
    atomNameList.foreach {
      atomName =>
        // An atom with no name compares as the empty string, so it never matches a required name.
        val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
        // Precondition: atoms must be non-empty, because the label is read from atoms(0) and an
        // empty array throws instead of returning false.
        val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID + "." + res.atoms(0).chainName.getOrElse("Unknown")
        if (atomFinder.isEmpty) {
          result = false
          println(s"Missing atom :$atomName in $residueInfo")
        }
    }
    return result
  }
}
