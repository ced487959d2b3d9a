/*
 * Defines the DC residue: clone rebuilds it from the same atoms with a matching terminal trait,
 * and validate reports required atom names that are absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{
  FivePrimeTerminal,
  RestrictedFivePrimeTerminal,
  ThreePrimeTerminal
}

class DC(
    _atoms: Array[Atom] = Array[Atom]()
) extends DNA(_atoms) {
  type T = DC

  /**
   * Cases are tried in order, so a residue carrying both FivePrimeTerminal and ThreePrimeTerminal
   * comes back with only the 5' trait.
   */
  override def clone: T = {
    val dc1 = this match {
      case term5: FivePrimeTerminal =>
        // a 5' end that still carries OP3 becomes a restricted terminal
        val dc2 =
          atoms.find(x => x.atomName.getOrElse("") == "OP3") match {
            case Some(phosphateOxygen) =>
              new DC(atoms) with RestrictedFivePrimeTerminal
            case _ => new DC(atoms) with FivePrimeTerminal
          }
        dc2
      case term3: ThreePrimeTerminal =>
        new DC(atoms) with ThreePrimeTerminal
      case _ => new DC(atoms)
    }
    val newNucleicAcid = dc1
    newNucleicAcid
  }
}

object DC {
  /**
   * Sixteen required names, eight sugar then eight base; the names in phosphorusPart are not
   * checked by validate.
   */
  val atomNameList =
    Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'")
      .++(Array("N1", "C2", "O2", "N3", "C4", "N4", "C5", "C6"))

  val phosphorusPart = Array("P", "OP1", "OP2")

  def validate(res: DC): Boolean = {
    var result = true

    // Every name is checked without stopping early, printing one line per missing atom, labelled
    // with the first atom's residue name, seqID and chain name.
    atomNameList.foreach(atomName => {
      val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)

      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res
        .atoms(0)
        .seqID
        .toString + "." +
        res.atoms(0).chainName.getOrElse("Unknown")

      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    })
    result
  }

}
