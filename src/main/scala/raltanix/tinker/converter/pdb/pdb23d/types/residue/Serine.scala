package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

import scala.language.postfixOps

/** Residue with residue type Serine
  *
  * Serine<br>
  * BioJava residue name : ser<br>
  * IUPAC symbol : S<br>
  * IUPAC name : Serine<br>
  * Molecular formula : C3H7NO3<br>
  * SMILES : N[C@@H](CO)C(O)=O<br>
  * InChI : 1/C3H7NO3/c4-2(1-5)3(6)7
  * /h2,5H,1,4H2,(H,6,7)/t2-/m0/s1
  *
  * @constructor create a new Serine residue with list of Atoms.
  * @param _atoms Array of atoms
  */
class Serine(_atoms:Array[Atom] = Array.empty) extends AminoAcid(_atoms){
  /**
   * Checks CTerminal before NTerminal, so a residue carrying both traits is cloned as CTerminal
   * only. Any other Serine is copied with no terminal trait.
   */
  override def clone: Serine = {
        val newAminoAcid:Serine = this match {
          case c:CTerminal => new Serine(atoms) with CTerminal
          case n:NTerminal => new Serine(atoms) with NTerminal
          case _ => new Serine(atoms)
        }
        newAminoAcid
    }

}

/** Expected atom names and validation for [[Serine]] residues. */
object Serine {
  val atomNameList : Array[String] =  Array("N", "CA", "C",  "O") ++ Array( "CB","OG")
  /**
    * Validating Serine to check all atoms exist
    *
    * @param res : a Serine residue
    * @return true if the residue has all atoms and false if not
    */
  def validate(res:Serine): Boolean = {
    var result=true
    for (atomName <- atomNameList){
      // The match is exact and case-sensitive. An atom with no name is compared as "" and never
      // matches.
      val atomFinder=res.atoms.find(x => x.atomName.getOrElse("")==atomName)
      // Reads the first atom, so the residue must hold at least one atom.
      val residueInfo=res.atoms(0).residueName.getOrElse("Unknown")+" "+ res.atoms(0).seqID+"."+res.atoms(0).chainName.getOrElse("Unknown")
      if(atomFinder.isEmpty) {
        result = false
        println("Missing atom :" + atomName + " in "+residueInfo)
      }

    }
    result
  }
}
