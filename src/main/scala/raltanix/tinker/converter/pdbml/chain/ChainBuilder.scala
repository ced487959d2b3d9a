package raltanix.tinker.converter.pdbml.chain

import raltanix.tinker.converter.pdbml.storage.{AtomInfo, AtomParameterInfo}

import scala.collection.immutable.SortedMap

/**
 * Gives each atom of a group its Tinker parameter id and valence from the parameter list, and
 * numbers the atoms on from startIndex without a gap. An atom without a parameter keeps id 0 and
 * valence 0, so it never bonds.
 */
abstract class ChainBuilder(group: SortedMap[Int, AtomInfo], atomParamList: Array[AtomParameterInfo], startIndex: Int) {

  /** The terminal of the atom's residue as the parameter file names it: "N", "C" or " ". */
  def terminalOf(atom: AtomInfo): String = " "

  def createChain: SortedMap[Int, AtomInfo] = SortedMap(group.values.toSeq.zipWithIndex.map { case (atom, index) =>
    parameterFor(atom).foreach { param =>
      atom.setParameterID(param.getTypeNumber)
      atom.setValence(param.getValence)
    }
    (startIndex + index) -> atom
  }: _*)

  /**
   * The parameter whose residue and PDB atom name (getAtomType) match, trying the name without its
   * last digit and without all its digits next (HB3 -> HB, HD21 -> HD2 -> HD); the atom's terminal
   * variant first, then the plain one, then any.
   */
  def parameterFor(atom: AtomInfo): Option[AtomParameterInfo] = {
    val name = atom.getAtomName
    val names = Seq(name, if (name.last.isDigit) name.init else name, name.reverse.dropWhile(_.isDigit).reverse).distinct
    val ofResidue = atomParamList.filter(_.getResidueType == atom.getResidueName)
    names.map(n => ofResidue.filter(_.getAtomType == n)).find(_.nonEmpty).flatMap { named =>
      named.find(_.getTerminalInfo == terminalOf(atom)).orElse(named.find(_.getTerminalInfo == " ")).orElse(named.headOption)
    }
  }
}
