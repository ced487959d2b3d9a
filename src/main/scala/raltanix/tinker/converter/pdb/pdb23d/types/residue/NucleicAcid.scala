/*
 * Nucleotide residue base type: clone rebuilds it keeping its terminal mixin, and it reclassifies
 * a 5' end by whether OP3 is present; atomNameList holds eight backbone atom names.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{FivePrimeTerminal, RestrictedFivePrimeTerminal, ThreePrimeTerminal}

class NucleicAcid(_atoms: Array[Atom] = Array[Atom]()) extends Residue(_atoms) {
  override def clone(): NucleicAcid = {
    this match {
      // This case is checked before ThreePrimeTerminal, so a residue mixing in both clones as a 5'
      // terminus only.
      case t: FivePrimeTerminal => {
        // a 5' terminus that still carries an OP3 atom is the restricted kind
        this.atoms.find(_.atomName.getOrElse("") == "OP3") match {
          case Some(x) => new NucleicAcid(this.atoms) with RestrictedFivePrimeTerminal
          case None => new NucleicAcid(this.atoms) with FivePrimeTerminal
        }
      }

      case t: ThreePrimeTerminal => new NucleicAcid(this.atoms) with ThreePrimeTerminal
      // Any residue without a terminal mixin, RNA included, clones as a plain NucleicAcid.
      case _ => new NucleicAcid(this.atoms)
    }
  }
}

object NucleicAcid {
  val atomNameList: Array[String] = Array("O5\'", "C5\'", "C4\'", "O4\'", "C3\'", "O3\'", "C2\'", "C1\'")
}
