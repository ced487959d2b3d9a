package raltanix.tinker.converter.pdbml.chain

import raltanix.tinker.converter.pdbml.storage.{AtomInfo, AtomParameterInfo}

import scala.collection.immutable.SortedMap

/** Builds the nucleic-acid chains. */
class Ligase(group: SortedMap[Int, AtomInfo], atomParamList: Array[AtomParameterInfo], startIndex: Int)
  extends ChainBuilder(group, atomParamList, startIndex)
