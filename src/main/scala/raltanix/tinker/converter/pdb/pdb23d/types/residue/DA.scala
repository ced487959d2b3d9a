/*
 * Defines DA as a DNA residue whose clone re-derives its terminal marker and whose companion
 * validate checks eighteen atom names, printing each absent one.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{RestrictedFivePrimeTerminal, FivePrimeTerminal, ThreePrimeTerminal}

class DA(_atoms: Array[Atom] = Array.empty[Atom]) extends DNA(_atoms) {
  override def clone(): DA = this match {
    // FivePrimeTerminal is tested before ThreePrimeTerminal, so an instance with both comes back
    // with only a 5' marker.
    case thisFTer:FivePrimeTerminal =>
      // a 5' end carrying an OP3 atom is a restricted terminal
      atoms.find(_.atomName.getOrElse("") == "OP3") match {
        // For a 5' end, an OP3 atom selects the restricted marker; without OP3 the plain
        // FivePrimeTerminal is kept.
        case Some(opt) => new DA(atoms) with RestrictedFivePrimeTerminal
        case _ => new DA(atoms) with FivePrimeTerminal
      }
    case thisTTer:ThreePrimeTerminal => new DA(atoms) with ThreePrimeTerminal
    case _ => new DA(atoms)
  }
}

object DA {
  val atomNameList = Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'") ++ Array("N9", "C8", "N7", "C5", "C6", "N6", "N1", "C2", "N3", "C4")
  /**
   * validate does not check these three names, so a residue lacking P, OP1 or OP2 still passes.
   */
  val phosphorusPart = Array("P", "OP1", "OP2")

  def validate(res: DA): Boolean = {
    var result = true
    atomNameList.foreach(atomName => {
      val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID + "." + res.atoms(0).chainName.getOrElse("Unknown")
      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    })

    result
  }
}
