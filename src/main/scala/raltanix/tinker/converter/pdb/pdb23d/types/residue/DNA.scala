/*
 * Groups the DNA residues as a NucleicAcid subtype with no added members.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

class DNA(_atoms: Array[Atom] = Array[Atom]()) extends NucleicAcid(_atoms)
