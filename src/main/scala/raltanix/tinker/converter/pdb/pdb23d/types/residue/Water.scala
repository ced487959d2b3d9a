package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

/**
  * Constructor of Water
  * @param _atoms array of Water atoms
  */
class Water(_atoms:Array[Atom] = Array.empty[Atom]) extends Residue(_atoms) {
    override def clone: Water = new Water(atoms)
}

/**
  * Companion object of Water
  */
object Water {
    /**
     * Only the oxygen is required; hydrogens or any other atoms present are neither needed nor
     * rejected.
     */
    val atomNameList = Array("O")
    def validate(res:Water):Boolean = {
        var result = true
        atomNameList.foreach(atomName => {
            val atomFinder = res.atoms.find(x => x.atomName.getOrElse("") == atomName)
            // This is built from the first atom on every pass, or "Unknown" for an empty residue.
            val residueInfo : String = res.atoms.headOption.map(a => a.residueName.getOrElse("Unknown") +
              " " + a.seqID + "." +
              a.chainName.getOrElse("Unknown")).getOrElse("Unknown")
            if(atomFinder == None) {
                result = false
                println(s"Missing atom :$atomName in $residueInfo")
            }
        })
        result
    }
}
