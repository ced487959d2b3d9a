/*
 * Defines the DG residue: clone copies its terminal trait onto a new DG built from the same atoms,
 * and validate checks that nineteen required atom names are present.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{
  FivePrimeTerminal,
  RestrictedFivePrimeTerminal,
  ThreePrimeTerminal
}

class DG(
    _atoms: Array[Atom] = Array[Atom]()
) extends DNA(_atoms) {
  type T = DG
  /**
   * A 5' terminal with an OP3 atom becomes RestrictedFivePrimeTerminal and one without becomes
   * plain FivePrimeTerminal; the 5' case is matched before the 3' one.
   */
  override def clone: T = {
    val dg1 = this match {
      case term5: FivePrimeTerminal =>
        // a 5' end that still carries OP3 becomes a restricted terminal
        val dg2 =
          atoms.find(x => x.atomName.getOrElse("") == "OP3") match {
            case Some(phosphateOxygen) =>
              new DG(atoms) with RestrictedFivePrimeTerminal
            case _ => new DG(atoms) with FivePrimeTerminal
          }
        dg2
      case term3: ThreePrimeTerminal =>
        new DG(atoms) with ThreePrimeTerminal
      case _ => new DG(atoms)
    }
    val newNucleicAcid = dg1
    newNucleicAcid
  }
}

object DG {
  /**
   * Eight sugar names followed by eleven base names; validate looks each one up by name, so their
   * order does not affect the result.
   */
  val atomNameList =
    Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'")
      .++(
        Array("N9",
              "C8",
              "N7",
              "C5",
              "C6",
              "O6",
              "N1",
              "C2",
              "N2",
              "N3",
              "C4")
      )

  val phosphorusPart = Array("P", "OP1", "OP2")

  /**
   * Returns false if any name is missing: a residue lacking O6 prints "Missing atom :O6 in"
   * followed by its label, and the call yields false.
   */
  def validate(res: DG): Boolean = {
    var result = true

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
