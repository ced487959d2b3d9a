package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, NTerminal}

import scala.language.postfixOps

/** Residue with residue type Threonine
  *
  * Threonine<br>
  * BioJava residue name : thr<br>
  * IUPAC symbol : T<br>
  * IUPAC name : Threonine<br>
  * Molecular formula : C4H9NO3<br>
  * SMILES : C[C@H](O)[C@H](N)C(O)=O<br>
  * InChI : 1/C4H9NO3/c1-2(6)3(5)4(7)8/h2-3,6H,5H2,1H3,(H,7,8)/t2-,3+/m1/s1
  *
  * @constructor create a new Threonine residue with list of Atoms.
  * @param _atoms Array of atoms
  */
class Threonine(_atoms:Array[Atom] = Array.empty) extends AminoAcid(_atoms){
  /**
   * The copy gets the same terminal trait as this residue. CTerminal takes precedence if both are
   * present.
   */
  override def clone: Threonine = {
    val newAminoAcid:Threonine = this match {
      case c:CTerminal => new Threonine(atoms) with CTerminal
      case n:NTerminal => new Threonine(atoms) with NTerminal
      case _ => new Threonine(atoms)
    }
    newAminoAcid
  }

}

/** Expected atom names and validation for [[Threonine]] residues. */
object Threonine {
  /**
   * Four backbone names, then three side-chain names, for seven in all. OG1 and CG2 must match the
   * stored names exactly, case included.
   */
  val atomNameList : Array[String] =  Array("N", "CA", "C",  "O") ++ Array( "CB","OG1","CG2")
  /**
    * Validating Threonine to check all atoms exist
    *
    * @param res : a Threonine residue
    * @return true if the residue has all atoms and false if not
    */
  def validate(res:Threonine): Boolean = {
    var result=true
    for (atomName <- atomNameList){
      val atomFinder=res.atoms.find(x => x.atomName.getOrElse("")==atomName)
      val residueInfo=res.atoms(0).residueName.getOrElse("Unknown")+" "+ res.atoms(0).seqID+"."+res.atoms(0).chainName.getOrElse("Unknown")
      // The loop carries on after a miss, so every absent atom is reported, not just the first.
      if(atomFinder.isEmpty) {
      result = false
      println("Missing atom :" + atomName + " in "+residueInfo)
    }

  }
  result
}
}
