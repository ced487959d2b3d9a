package raltanix.tinker.converter.pdb.pdb23d.modeler

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.residue.{ AminoAcid, NucleicAcid, Residue }
/**
 * Append hydrogen atoms to residue
 */
class HydrogenAppender extends HydrogenAppenderForAminoAcid with HydrogenAppenderForNucleicAcid with HydrogenAppenderForHETATM {
  /**
   * Add possible hydrogen atoms to generated residues
   *
   * @param residue      residue to be added
   * @param lastResidue last have added hydrogen residue
   * @return return to the hydrogen atoms array
   */
  def addHydrogen(residue: Residue, lastResidue: Residue): Array[Atom] = residue match {
    // Only amino and nucleic acids are accepted here; any other residue matches no case and throws
    // a MatchError, so callers must route HETATM residues through addHydrogenForMainChain.
    case r: AminoAcid    => addHydrogenToAminoAcid(r, lastResidue)
    case r: NucleicAcid  => addHydrogenToNucleicAcid(r, lastResidue)
  }
  /**
   * Add hydrogen to residue's main-chain; residues that are neither amino
   * acids nor nucleic acids are handled as HETATM.
   *
   * @param residue      residue to be added
   * @param lastResidue last have added hydrogen residue
   * @return return to the hydrogen atoms array
   */
  def addHydrogenForMainChain(residue: Residue, lastResidue: Residue): Array[Atom] = residue match {
    case r: AminoAcid    => addHydrogenForAminoAcidMainChain(r, lastResidue)
    // lastResidue is not passed on for nucleic acids.
    case r:NucleicAcid    => addHydrogenForNucleicAcidMainChain(r) 
    // The wildcard must stay last, or it would catch amino and nucleic acids too.
    case _               => addHydrogenToHETATM(residue, lastResidue)
  }
  /**
   * Add hydrogen to residue's side-chain; other residues get no side-chain
   * hydrogen.
   *
   * @param residue      residue to be added
   * @return return to the hydrogen atoms array
   */
  def addHydrogenForSideChain(residue: Residue): Array[Atom] = residue match {
    case r: AminoAcid    => addSideChainHydrogenToAminoAcid(r)
    case r: NucleicAcid  => addSideChainHydrogenToNucleicAcid(r)
    // An empty array, never null, so callers can concatenate results unchecked.
    case _               => Array()
  }
}
