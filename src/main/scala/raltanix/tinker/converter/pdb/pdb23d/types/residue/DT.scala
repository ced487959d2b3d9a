/*
 * Defines the DT residue: clone yields a new DT over the same atoms with the matching terminal
 * trait, and validate reports any of seventeen required atom names that are absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{
  FivePrimeTerminal,
  RestrictedFivePrimeTerminal,
  ThreePrimeTerminal
}

class DT(
    _atoms: Array[Atom] = Array[Atom]()
) extends DNA(_atoms) {
  type T = DT

  /**
   * The OP3 lookup runs only for 5' terminals; a residue with neither terminal trait becomes a
   * plain DT.
   */
  override def clone: T = {
    val dt1 = this match {
      case term5: FivePrimeTerminal =>
        // a 5' end that still carries OP3 becomes a restricted terminal
        val dt2 =
          atoms.find(x => x.atomName.getOrElse("") == "OP3") match {
            case Some(phosphateOxygen) =>
              new DT(atoms) with RestrictedFivePrimeTerminal
            case _ => new DT(atoms) with FivePrimeTerminal
          }
        dt2
      case term3: ThreePrimeTerminal =>
        new DT(atoms) with ThreePrimeTerminal
      case _ => new DT(atoms)
    }
    val newNucleicAcid = dt1
    newNucleicAcid
  }
}

object DT {
  /**
   * Eight sugar names then nine base names, seventeen in all; P, OP1 and OP2 are kept separately
   * in phosphorusPart.
   */
  val atomNameList =
    Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'")
      .++(
        Array("N1",
              "C2",
              "O2",
              "N3",
              "C4",
              "O4",
              "C5",
              "C7",
              "C6")
      )

  val phosphorusPart = Array("P", "OP1", "OP2")

  def validate(res: DT): Boolean = {
    var result = true

    // result starts true and only ever flips to false, so one missing name, say C7, makes the call
    // return false once every name has been checked.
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
