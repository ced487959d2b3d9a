/*
 * Represents cysteine as an amino acid whose clone keeps any C- or N-terminal marker. The
 * companion validate checks four backbone names plus CB and SG, and prints each missing one.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{NTerminal, CTerminal}

class Cysteine(_atoms: Array[Atom] = Array.empty[Atom]) extends AminoAcid(_atoms) {
  override def clone(): Cysteine = this match {
    // CTerminal is tested first, so an instance carrying both markers clones as CTerminal only.
    case thisCTer: CTerminal => {
      new Cysteine(atoms) with CTerminal
    }
    case thisNTer: NTerminal => {
      new Cysteine(atoms) with NTerminal
    }
    case _ => new Cysteine(atoms)
  }
}

object Cysteine {
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "SG")

  def validate(res: Cysteine): Boolean = {
    var result = true
    atomNameList.foreach(atomName => {
      val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)
      // This is read from atoms(0), so an empty atom array throws here.
      val residueInfo = res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID + "." + res.atoms(0).chainName.getOrElse("Unknown")
      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    })

    result
  }
}
