/*
 * Models valine as an amino acid over an atom array. Its clone preserves a CTerminal or NTerminal
 * marker. The companion checks that all seven names in atomNameList are present, printing each
 * missing one.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.CTerminal
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.NTerminal

/**
  * Constructor of Valine
  * @param _atoms array of Valine atoms
  */
class Valine(_atoms: Array[Atom] = Array.empty[Atom]) extends AminoAcid(_atoms) {
    /**
      * Clones Valine
      */
    override def clone: Valine ={
        val newAminoAcid =  {
            // The marker is checked in a fixed order, CTerminal first, so exactly one marker is
            // carried over to the copy.
            if(this.isInstanceOf[CTerminal])
                new Valine(atoms) with CTerminal
            else if(this.isInstanceOf[NTerminal])
                new Valine(atoms) with NTerminal
            else
                new Valine(atoms)
        }
        newAminoAcid
    }
}

/**
  * Companion object of Valine
  */
object Valine  {
    /**
     * The four backbone names come first, followed by the side-chain names CB, CG1 and CG2, for
     * seven in all.
     */
    val atomNameList = Array("N", "CA", "C", "O") ++ Array("CB", "CG1","CG2")

    /**
     * Returns true only if every listed name matches some atom's name. For example, a residue
     * holding all names except CG2 prints one line and returns false.
     */
    def validate(res:Valine):Boolean = {
        var result = true
        atomNameList.foreach(atomName => {
            /* Checks if atomName exists in residue */
            val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)
            /* Produce the string to inform about the residue */
            val residueInfo : String = res.atoms(0).residueName.getOrElse("Unknown") +
              " " + res.atoms(0).seqID + "." +
              res.atoms(0).chainName.getOrElse("Unknown")
            // The loop does not stop on a miss, so every absent name is reported.
            if(atomFinder == None) {
                result = false
                println(s"Missing atom :$atomName in $residueInfo")
            }
        })
        result
    }
}
