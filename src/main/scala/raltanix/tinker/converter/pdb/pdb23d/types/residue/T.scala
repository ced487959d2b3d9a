package raltanix.tinker.converter.pdb.pdb23d.types.residue

import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom

import scala.language.postfixOps

/** Residue with residue type T
  *
  * T<br>
  * BioJava residue name : t<br>
  * IUPAC symbol : T<br>
  * IUPAC name : null<br>
  * Molecular formula : C10H15N2O8P<br>
  * SMILES : CC1=CN([C@H]2C[C@H](O)[C@@H](CO
  * P(O)(O)=O)O2)C(=O)NC1=O<br>
  * InChI : 1/C10H15N2O8P/c1-5-3-12(10(15)11-9(5)
  * 14)8-2-6(13)7(20-8)4-19-21(16,17)18/h3,6-8,13H,2,4H2,1
  * H3,(H,11,14,15)(H2,16,17,18)/t6-,7+,8+/m0/s1
  *
  * @constructor create a new T residue with list of Atoms.
  * @param _atoms Array of atoms
  */
class T(_atoms:Array[Atom] = Array.empty) extends NucleicAcid(_atoms)

/** Expected atom names for [[T]] residues. */
object T{
  /**
   * Holds only the four names that open the amino-acid lists in this package. T defines no
   * side-chain names and no validate method.
   */
  val atomNameList : Array[String] =  Array("N", "CA", "C",  "O")
}
