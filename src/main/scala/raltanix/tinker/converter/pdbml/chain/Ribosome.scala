package raltanix.tinker.converter.pdbml.chain

import raltanix.tinker.converter.pdbml.storage.{AtomInfo, AtomParameterInfo}

import scala.collection.immutable.SortedMap

/** Builds the amino-acid chains: the first residue of each chain takes the N-terminal parameters, the last the C-terminal ones. */
class Ribosome(group: SortedMap[Int, AtomInfo], atomParamList: Array[AtomParameterInfo], startIndex: Int)
  extends ChainBuilder(group, atomParamList, startIndex) {

  private val chainEnds = group.values.groupBy(_.getAuthChainID).map { case (chain, atoms) =>
    chain -> (atoms.map(_.getSequenceID).min, atoms.map(_.getSequenceID).max)
  }

  override def terminalOf(atom: AtomInfo): String = {
    val (first, last) = chainEnds(atom.getAuthChainID)
    if (atom.getSequenceID == first) "N" else if (atom.getSequenceID == last) "C" else " "
  }
}
