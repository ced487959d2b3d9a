/*
 * Lists the heavy atoms an adenine RNA residue must carry; validate reports each listed name
 * absent from the residue's atoms and returns false if any is absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

object A {

  // Ribose atoms followed by the adenine base atoms
  val atomNameList = {
    Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'") ++
      Array("N9", "C8", "N7", "C5", "C6", "N6", "N1", "C2", "N3", "C4")
  }

  val phosphorusPart = {
    Array("P", "OP1", "OP2")
  }

  /**
   * Reports every missing name, not only the first; the label is read from the first atom, so at
   * least one atom is required.
   */
  def validate(res: A): Boolean = {

    var result = true

    atomNameList.foreach((atomName) => {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      val residueInfo = (res.atoms(0).residueName.getOrElse("Unknown") + " " + res.atoms(0).seqID
        + "." + res.atoms(0).chainName.getOrElse("Unknown"))

      if (atomFinder == None) {
        result = false
        println("Missing atom :" + atomName + " in " + residueInfo)
      }
    })
    result
  }
}

class A(_atoms: Array[Atom] = Array.empty[Atom]) extends RNA(_atoms) {

}
