package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

import scala.language.postfixOps

/** Residue with residue type SodiumIon
*
* SodiumIon<br>
* BioJava residue name : na<br>
* IUPAC symbol : Na+<br>
* IUPAC name : Sodium ion<br>
* Molecular formula : Na+<br>
* SMILES : [Na+]<br>
* InChI : 1/Na/q+1
*
* @constructor create a new SodiumIon residue with list of Atoms.
* @param _atoms Array of atoms
*/
class SodiumIon(_atoms:Array[Atom] = Array.empty) extends Cation(_atoms){
  /**
   * Builds a new SodiumIon through Cation from the same atoms. No terminal trait is carried over
   * to the copy.
   */
  override def clone: SodiumIon = new SodiumIon(atoms)
}

/** Expected atom names and validation for [[SodiumIon]] residues. */
object SodiumIon {
  val atomNameList : Array[String] =  Array( "Na" )
  /**
  * Validating SodiumIon to check all atoms exist
  *
  * @param res : a SodiumIon residue
  * @return true if the residue has all atoms and false if not
  */
  def validate(res:SodiumIon): Boolean = {
    var result=true
    for (atomName <- atomNameList){
      // Names are compared case-insensitively, so an atom written "NA", as PDB files usually have
      // it, still matches "Na".
      val atomFinder=res.atoms.find(x => x.atomName.getOrElse("").toLowerCase==atomName.toLowerCase)
      val residueInfo=res.atoms(0).residueName.getOrElse("Unknown")+" "+ res.atoms(0).seqID+"."+res.atoms(0).chainName.getOrElse("Unknown")
      if(atomFinder.isEmpty) {
        result = false
        println("Missing atom :" + atomName + " in "+residueInfo)
      }

    }
    result
  }
}
