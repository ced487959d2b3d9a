/*
 * A Cysteine subtype with the same clone and validation pattern: clone rebuilds a CysteineX with
 * the matching terminal marker, and validate checks the same six atom names.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{NTerminal, CTerminal}

class CysteineX(_atoms: Array[Atom] = Array.empty[Atom]) extends Cysteine(_atoms) {
  override def clone(): CysteineX = this match {
    case thisCTer: CTerminal => {
      new CysteineX(atoms) with CTerminal
    }
    case thisNTer: NTerminal => {
      new CysteineX(atoms) with NTerminal
    }
    // With no terminal marker the copy is still built as CysteineX, so the subtype survives
    // cloning.
    case _ => new CysteineX(atoms)
  }
}

object CysteineX {
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "SG")

  def validate(res: CysteineX): Boolean = {
    var result = true
    atomNameList.foreach(atomName => {
      // Names must match case exactly. The loop continues after a miss, so each absent atom gets
      // its own message and result ends false if any one is absent.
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
