package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

import scala.language.postfixOps

/** Residue with residue type Tryptophan
  *
  * Tryptophan<br>
  * BioJava residue name : trp<br>
  * IUPAC symbol : W<br>
  * IUPAC name : Tryptophan<br>
  * Molecular formula : C11H12N2O2<br>
  * SMILES : N[C@@H](Cc1c[nH]c2ccccc12)C(O)
  * =O<br>
  * InChI : 1/C11H12N2O2/c12
  * -9(11(14)15)5-7-6-13-10-4-2-1-3-8(7)10/h1-4,6,9,13H,5,12H2,(H,14
  * ,15)/t9-/m0/s1
  *
  * @constructor create a new Tryptophan residue with list of Atoms.
  * @param _atoms Array of atoms
  */
class Tryptophan(_atoms:Array[Atom] = Array.empty) extends AminoAcid(_atoms){
  override def clone: Tryptophan = {
    val newAminoAcid:Tryptophan = this match {
      case c:CTerminal => new Tryptophan(atoms) with CTerminal
      case n:NTerminal => new Tryptophan(atoms) with NTerminal
      case _ => new Tryptophan(atoms)
    }
    newAminoAcid
  }

}

/** Expected atom names and validation for [[Tryptophan]] residues. */
object Tryptophan {
  /**
   * Four backbone names plus ten side-chain names gives fourteen. Each must appear at least once,
   * and duplicate or extra atoms are not rejected.
   */
  val atomNameList : Array[String] =  Array("N", "CA", "C", "O") ++ Array("CB", "CG", "CD1","CD2","NE1","CE2","CE3","CZ2","CZ3","CH2")

  /**
    * Validating Tryptophan to check all atoms exist
    *
    * @param res : a Tryptophan residue
    * @return true if the residue has all atoms and false if not
    */
  def validate(res:Tryptophan): Boolean = {
    var result=true
    for (atomName <- atomNameList){
      val atomFinder=res.atoms.find(x => x.atomName.getOrElse("")==atomName)
      // This is built from the first atom on every pass, even when nothing is missing. An empty
      // atom list fails here.
      val residueInfo=res.atoms(0).residueName.getOrElse("Unknown")+" "+ res.atoms(0).seqID+"."+res.atoms(0).chainName.getOrElse("Unknown")
      if(atomFinder.isEmpty) {
        result = false
        println("Missing atom :" + atomName + " in "+residueInfo)
      }

    }
    result
  }
}
