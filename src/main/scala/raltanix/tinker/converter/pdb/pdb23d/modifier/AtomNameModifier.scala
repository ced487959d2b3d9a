package raltanix.tinker.converter.pdb.pdb23d.modifier

import raltanix.tinker.converter.pdb.pdb23d.types.residue.{AminoAcid, Anion, Cation, NucleicAcid, Residue, Water}

/**
 * Implementations supply the renaming rules for each residue kind declared below.
 */
trait AtomNameModifier {
  /**
    * Modify the atom name at the given residue.
    *
    * @param name    Atom name to be modified.
    * @param residue The residue containing atom.
    * @return The modified Atom name.
    */
  def modifyName(name: String, residue: Residue): String

  /**
   * Per-type variants of modifyName, one for each Residue subtype imported here.
   */
  def modifyNameForCation(name: String, residue: Cation): String

  def modifyNameForAnion(name: String, residue: Anion): String

  def modifyNameForWater(name: String, residue: Water): String

  def modifyNameForAminoAcid(name: String, residue: AminoAcid): String

  def modifyNameForNucleicAcid(name: String, residue: NucleicAcid): String
}
