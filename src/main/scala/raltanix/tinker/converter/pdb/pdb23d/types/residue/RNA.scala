/*
 * A NucleicAcid subtype adding no members; it inherits atoms and clone unchanged.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

class RNA(_atoms: Array[Atom] = Array[Atom]()) extends NucleicAcid(_atoms) {}
