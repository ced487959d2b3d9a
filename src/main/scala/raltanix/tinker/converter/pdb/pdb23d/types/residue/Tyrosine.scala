/*
 * Models tyrosine as an amino acid built from an atom array. Its clone keeps the original's
 * terminal marker. The companion checks that a residue holds all twelve names in atomNameList; it
 * prints each missing name and returns false if any is absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
  * Constructor of Tyrosine
  * @param _atoms array of Tyrosine atoms
  */
class Tyrosine(_atoms: Array[Atom] = Array.empty[Atom]) extends AminoAcid(_atoms) {
    /**
      * Clones Tyrosine
      */
    override def clone: Tyrosine ={
        val newAminoAcid =  {
            // CTerminal is tested before NTerminal, so an instance carrying both markers is cloned
            // with CTerminal only.
            if(this.isInstanceOf[CTerminal])
                new Tyrosine(atoms) with CTerminal
            else if(this.isInstanceOf[NTerminal])
                new Tyrosine(atoms) with NTerminal
            else
                new Tyrosine(atoms)
        }
        newAminoAcid
    }
}

/**
  * Companion object of Tyrosine
  */
object Tyrosine  {
    val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG", "CD1", "CD2", "CE1", "CE2","CZ","OH")
    def validate(res:Tyrosine):Boolean = {
        var result = true
        atomNameList.foreach(atomName => {
            // An atom with no name is compared as an empty string, so it never matches a listed
            // name.
            val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)
            // The label joins the first atom's residue name, seqID and chain as "name
            // seqID.chain", with "Unknown" for an absent name or chain; reading atoms(0) requires
            // the residue to hold at least one atom.
            val residueInfo : String = res.atoms(0).residueName.getOrElse("Unknown") +
              " " + res.atoms(0).seqID + "." +
              res.atoms(0).chainName.getOrElse("Unknown")
            if(atomFinder == None) {
                result = false
                println(s"Missing atom :$atomName in $residueInfo")
            }
        })
        result
    }
}
