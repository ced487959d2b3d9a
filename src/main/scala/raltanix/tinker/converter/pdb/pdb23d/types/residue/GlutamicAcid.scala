/*
 * Glutamic acid as an amino-acid residue: clone keeps any terminal trait, and the companion's
 * validate checks that a residue has each name in atomNameList, printing every one that is
 * missing.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom._
import raltanix.tinker.converter.pdb.pdb23d.types.terminal._

class GlutamicAcid(_atoms: Array[Atom] = Array[Atom]()) extends AminoAcid(_atoms) {
  /**
   * Builds a new residue over the same atoms with the same terminal mix-in; CTerminal is tested
   * first, so an object with both traits comes back with CTerminal only.
   */
  override def clone(): GlutamicAcid = {
    val newAminoAcid = this match {
      case acid: CTerminal => new GlutamicAcid(atoms) with CTerminal
      case acid: NTerminal => new GlutamicAcid(atoms) with NTerminal
      case _ => new GlutamicAcid(atoms)
    }
    newAminoAcid
  }
}

object GlutamicAcid {
  /**
   * Four backbone names, then five side-chain names: nine checks in all.
   */
  val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "CD", "OE1", "OE2")

  def validate(res: GlutamicAcid) = {
    var result = true

    atomNameList.foreach(atomName => {
      val atomFinder = res.atoms.find(_.atomName.getOrElse("") == atomName)
      // The label comes from the first atom, so an empty atoms array throws here; a missing
      // residue or chain name prints as "Unknown".
      val residueInfo = s"${res.atoms(0).residueName.getOrElse("Unknown")} ${res.atoms(0).seqID}.${res.atoms(0).chainName.getOrElse("Unknown")}"
      if (atomFinder == None) {
        result = false
        println(s"Missing atom :${atomName} in ${residueInfo}")
      }
    })

    result
  }
}
