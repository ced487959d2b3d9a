package raltanix.tinker.converter.pdbml.chain

import raltanix.tinker.converter.pdbml.storage.{AtomInfo, AtomParameterInfo}

import scala.collection.immutable.SortedMap

/** Builds the HETATM groups: waters, ions and ligands. */
class HetatomHandler(group: SortedMap[Int, AtomInfo], atomParamList: Array[AtomParameterInfo], startIndex: Int)
  extends ChainBuilder(group, atomParamList, startIndex)
