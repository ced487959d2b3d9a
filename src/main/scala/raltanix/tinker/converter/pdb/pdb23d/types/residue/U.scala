/*
 * Defines U as an RNA residue over an atom array. Its companion checks that all sixteen names in
 * atomNameList are present, printing each missing one and returning false if any is absent.
 */
package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
  * Constructor of U
  * @param _atoms array of U atoms
  */
class U(_atoms: Array[Atom] = Array.empty[Atom]) extends RNA(_atoms) {

}

/**
  * Companion object of U
  */
object U  {
    val atomNameList = Array("O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'") ++ Array("N1", "C2", "O2", "N3", "C4","O4","C5","C6")
    /**
     * validate never reads phosphorusPart, so a residue lacking P, OP1 or OP2 still passes.
     */
    val phosphorusPart = Array("P","OP1","OP2")
    def validate(res:U):Boolean = {
        var result = true
        atomNameList.foreach(atomName => {
            val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)
            // Reading atoms(0) requires at least one atom in the residue.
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
