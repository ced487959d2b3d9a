package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom._

class G(_atoms: Array[Atom] = Array[Atom]()) extends RNA(_atoms)

object G {
  /** P base connection atom OP1 and OP2 replace the O1P and O2P in PDB file */
  val phosphorusPart = Array("P", "OP1", "OP2")
  /** Full atom list of class: backbone atoms followed by nitrogenous bases atoms */
  val atomNameList = Array("O5\'", "C5\'", "C4\'", "O4\'", "C3\'", "O3\'", "C2\'", "O2\'", "C1\'") ++
    Array("N9", "C8", "N7", "C5", "C6", "O6", "N1", "C2", "N2", "N3", "C4")

  /**
   * Checks every name without stopping, so all missing atoms are printed; extra or duplicate atoms
   * still pass. phosphorusPart is not checked, so a residue lacking P still validates.
   */
  def validate(res: G) = {
    var result = true

    atomNameList.foreach(atomName => {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      val residueInfo = s"${res.atoms(0).residueName.getOrElse("Unknown")} ${res.atoms(0).seqID}.${res.atoms(0).chainName.getOrElse("Unknown")}"
      if (atomFinder == None) {
        result = false
        println(s"Missing atom :${atomName} in ${residueInfo}")
      }
    })

    result
  }
}
