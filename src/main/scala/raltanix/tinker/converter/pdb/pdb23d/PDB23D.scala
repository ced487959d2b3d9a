/*
 * Reads a PDB file named by the first argument into chains of residues. Each residue is paired
 * with the one before it and has hydrogens added. Amber99SB parameters are then read from the file
 * named by the second argument. Each atom is matched to a parameter and becomes a Site, and the
 * program prints the number of sites followed by one line per site. Atoms with no matching
 * parameter are reported on standard error and left out of both the count and the output.
 */
package raltanix.tinker.converter.pdb.pdb23d

import raltanix.tinker.converter.pdb.pdb23d.modeler.HydrogenAppender
import raltanix.tinker.converter.pdb.pdb23d.reader._
import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.param.AtomParameter
import raltanix.tinker.converter.pdb.pdb23d.types.residue.Residue
import raltanix.tinker.converter.pdb.pdb23d.types.site.Site

object PDB23D {
  type Chain = Array[Residue]
  type Chain2 = Array[(Residue, Residue)]
  val hydrogenAppender = new HydrogenAppender
  def main(args: Array[String]) {
    val pdbReader = new FunctionalPDBReader
    val atomList = pdbReader.startReading(args(0))
    // The first residue of a chain after the first is paired with the last residue of the chain
    // before it, as PDB23D_withXML does for waters, which place their hydrogens from it.
    val atomList2: Array[Chain2] = atomList.map(createResidueTuple(_)).zipWithIndex.map { case (chain, c) =>
      // The check looks at the unpaired previous chain. An empty previous chain leaves the null
      // pair in place, and an empty current chain is returned unchanged.
      if (c > 0 && chain.nonEmpty && atomList(c - 1).nonEmpty) chain.updated(0, (atomList(c - 1).last, chain(0)._2)) else chain }
    val atomListWithHydrogen = atomList2.map {
      chain => chain.map {
        // Hydrogens are placed using the preceding residue, which is null for the first residue of
        // the first chain only.
        x => addHydrogen(x)
      }
    }
    val paramReader: FunctionalParamReader = new FunctionalParamReaderForAmber99SB
    val paramList = paramReader.startReading(args(1))

    val finalAtomList = atomListWithHydrogen.flatMap {
      x => x.flatMap {
        y => applyParameter(y, paramList)
      }
    }
    // The count is right-aligned in 12 columns, so 1234 prints with eight leading spaces.
    println(f"${finalAtomList.length}%12d")
    finalAtomList.foreach { x => println(x) }
  }

  def addHydrogen(residues: (Residue, Residue)) = {
    val residue = residues._2
    val lastResidue = residues._1
    // Main and side chains apart, so that waters and ions (HETATM) are handled too.
    val hydrogens = hydrogenAppender.addHydrogenForMainChain(residue, lastResidue) ++ hydrogenAppender.addHydrogenForSideChain(residue)
    val newRes = residue.clone();
    newRes.atoms = newRes.atoms ++ hydrogens
    newRes
  }

  // Pairs each residue with its predecessor; the first residue gets null
  def createResidueTuple(chain: Chain): Chain2 = {
    // An empty chain gives an empty array, so no hydrogens or sites come from it.
    chain.indices.map {
      i =>
        if (i == 0) {
          (null, chain(i))
        }
        else {
          (chain(i - 1), chain(i))
        }
    }.toArray
  }

  /**
   * Builds a fixed-width ATOM line; id is zero-based and printed as id + 1 in five columns. A
   * two-letter name such as CA is padded on the right to 'CA ' and then right-aligned to ' CA '.
   * Coordinates use three decimals in eight columns, so 1.5 gives '   1.500', and both trailing
   * numeric fields are always 0.00.
   */
  def convertToPDBFormat(id: Int, atom: Atom) = {
    val buffer = new StringBuffer()
    buffer.append("ATOM")
    buffer.append(f"${id + 1}%5s")
    buffer.append(" ")
    buffer.append(f"${atom.atomName.getOrElse("").padTo(3, " ").mkString}%4s")
    buffer.append(" ")
    buffer.append(f"${atom.residueName.getOrElse("")}%3s")
    buffer.append(" ")
    buffer.append(f"${atom.chainName.getOrElse("")}%1s")
    buffer.append(f"${atom.seqID}%4s")
    buffer.append(" ")
    buffer.append("   ")
    buffer.append(f"${f"${atom.x}%4.3f"}%8s")
    buffer.append(f"${f"${atom.y}%4.3f"}%8s")
    buffer.append(f"${f"${atom.z}%4.3f"}%8s")
    buffer.append(f"${f"${0.0}%3.2f"}%6s")
    buffer.append(f"${f"${0.0}%3.2f"}%6s")
    buffer.append(f"${" "}%10s")
    buffer.toString()
  }

  /**
   * Returns Sites in atom order. Type, residue name, epsilon, sigma and charge come from the
   * parameter; name, chain, sequence number and coordinates come from the atom.
   */
  def applyParameter(residue: Residue, paramList: Array[AtomParameter]) = {
    var siteList = Array[Site]()
    residue.atoms.foreach {
      atom =>
        // find takes the first match, so entries earlier in paramList win over later ones.
        val optimalParameter = paramList.find(_.isValidFor(atom, residue))
        optimalParameter match {
          case Some(x: AtomParameter) =>
            val site = Site(x.atomTypeName,
              atom.atomName,
              x.residueName,
              atom.chainName,
              atom.seqID,
              atom.x,
              atom.y,
              atom.z,
              x.epsilon,
              x.sigma,
              x.charge)
            siteList = siteList :+ site
          case None =>
            // This second pass, with the extra true argument, is tried only when no parameter
            // matched in the first pass.
            val optimalParameter = paramList.find(_.isValidFor(atom, residue, true))
            optimalParameter match {
              case Some(x) =>
                val site = Site(x.atomTypeName,
                  atom.atomName,
                  x.residueName,
                  atom.chainName,
                  atom.seqID,
                  atom.x,
                  atom.y,
                  atom.z,
                  x.epsilon,
                  x.sigma,
                  x.charge)
                siteList = siteList :+ site
              case None => Console.err.println("Atom parameter not found for:" + atom)
            }
        }
    }
    siteList
  }
}
