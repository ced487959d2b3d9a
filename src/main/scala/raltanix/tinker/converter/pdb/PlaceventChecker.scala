/*
 * Compares solvent oxygen positions from a Placevent PDB file against those from an X-ray PDB
 * file. main reads both files, loads the Placevent atoms into the shared map placeventAtomList and
 * sets threshold, and only then calls getMatchedAtomListFrom, which pairs atoms greedily. From the
 * pairs it derives coverage and RMSD.
 */
package raltanix.tinker.converter.pdb
import raltanix.tinker.visual.storage.AtomInfo
import raltanix.tinker.visual.reader.PDBReader2

/**
 * Utility for calculating RMSD of solvent oxygen between structure predicted by Placevent and X-ray structure
 *
 */

object PlaceventChecker {
  /**
   * Keyed by each atom's position in the Placevent file, not by atom ID. Entries are removed as
   * X-ray atoms claim them.
   */
  var placeventAtomList = Map.empty[Int, AtomInfo]

  def main(args: Array[String]) {
    if (args.length < 3) {
      println("[Error]Illegal number of arguments!!")
      println("[Format] scala PDBRMSDCalculator (PDB file obtained by Placevent)  (PDB file for solvent oxyegn in x-ray structure)  (Threshold) (isVerbose)")
      println("[e.g.] scala PDBRMSDCalculator 1rvb_O_Placevent.pdb  1rvb_O_Xray.pdb  1.6")
    } else {
      val pdbFile1 = args(0)
      val pdbFile2 = args(1)
      // Must be set before matching, since the filter in getMatchedAtomListFrom reads it; a
      // non-numeric argument throws NumberFormatException.
      threshold = args(2).toDouble
      if (args.length == 4 && args(3) == "v") isVerbose = true
      val pdbReader = new PDBReader2
      val atomList1 = pdbReader.startReading(pdbFile1)
      val atomList2 = pdbReader.startReading(pdbFile2)
      println("PDB File 1:" + atomList1.length + " Atoms")
      println("PDB File 2:" + atomList2.length + " Atoms")
      if (atomList1.length != 0 && atomList2.length != 0) {
        placeventAtomList = atomList1.zipWithIndex.map(x => (x._2, x._1)).toMap
        val matchedAtomList = getMatchedAtomListFrom(atomList2)
        if (isVerbose) {
          println("=================================")
          println("[Atom ID for Placevent] [Atom ID for X-ray] [Distance]")
          matchedAtomList.foreach(println(_))
          println("=================================")
        }

        val distanceList = matchedAtomList map (_._3)
        println("Matched atom number:" + distanceList.length)
        println("Total atom number in X-ray structure:" + atomList2.length)
        // Percent of X-ray atoms that found a partner, e.g. 30 matched of 40 gives 75.000%.
        val coverage = distanceList.length.toDouble / atomList2.length.toDouble * 100
        println("Coverage:" + "%3.3f".format(coverage) + "%")
        val rmsd = calculateRMSDFor(distanceList)
        println("RMSD:" + rmsd)
      } else {
        println("[Error]0 Length Atom List!!")
        println("Please check if your pdb file is well formatted or not.")
      }
    }
  }

  /**
   * Walks X-ray atoms in file order, giving each the nearest unclaimed Placevent atom; earlier
   * X-ray atoms win ties over later ones. Triples are (X-ray ID, Placevent ID, distance).
   */
  def getMatchedAtomListFrom(atomList: Array[AtomInfo]): Array[(Int, Int, Double)] = {
    var resultList = Array.empty[(Int, Int, Double)]
    for (atom <- atomList) {
      if (placeventAtomList.size == 0) {
        println("All  atoms located by Placevent are matched!!")
        return resultList
      }
      // Strict comparison: an atom exactly at threshold is not matched.
      val matchedAtoms = placeventAtomList.filter(x => getDistanceBetween(atom, x._2) < threshold)
      if (matchedAtoms.size == 0) {}
      else {
        val closedAtom = matchedAtoms.minBy(x => getDistanceBetween(atom, x._2))
        val dist = getDistanceBetween(atom, closedAtom._2)
        resultList = resultList :+((atom.getAtomID, closedAtom._2.getAtomID, dist))
        // Removing the claimed atom means no Placevent atom is counted twice.
        placeventAtomList -= closedAtom._1
      }
    }
    resultList
  }
  val getDistanceBetween = (atom1: AtomInfo, atom2: AtomInfo) => {
    val xDist = atom1.getXCoordinate - atom2.getXCoordinate
    val yDist = atom1.getYCoordinate - atom2.getYCoordinate
    val zDist = atom1.getZCoordinate - atom2.getZCoordinate
    val distance = math.sqrt(xDist * xDist + yDist * yDist + zDist * zDist)
    distance
  }
  /**
   * Distances 0.3 and 0.4 give sqrt((0.09+0.16)/2) ≈ 0.354; with no matches, 0/0 yields NaN.
   */
  val calculateRMSDFor = (distanceList: Array[Double]) => math.sqrt((distanceList.map(d => d * d).sum) / distanceList.length)
  var threshold = 0.0
  var isVerbose = false
}
