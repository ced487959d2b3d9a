/*
 * Runs the pdb23d mains from ST_HOME, either with a Tinker .prm file or with XML parameters, and
 * parses the site list they print into Site values. The checks use plain geometry: every heavy
 * atom of the fixture must be present with a positive sigma, added hydrogens must lie at bond
 * distance, and handedness is tested through the sign of a triple product. Inputs are chain A of
 * the fixture, edited variants of it, and DNA and lysine resources.
 */
package raltanix.tinker.converter.pdb23d

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import raltanix.tinker.converter.PdbFixture

class PDB23DTest {
  /**
   * One printed site: charge, sigma, epsilon, position, then atom, residue and residue number,
   * taken from the last three name tokens.
   */
  case class Site(charge: Double, sigma: Double, epsilon: Double, p: Seq[Double], name: String, residue: String, seq: Int)

  /** Runs a main from ST_HOME (PDB23D_withXML reads ./xml) and reads its site list. */
  def sites(mainClass: String, args: String*): Seq[Site] = {
    val (code, out) = run(stHome, "raltanix.tinker.converter.pdb.pdb23d." + mainClass, args: _*)
    assertEquals(out, 0, code)
    // The list starts at the first line holding only an integer count. After it, only lines
    // containing "!!" are sites, numbers before the marker and names after it. The number token is
    // cut at its first ".", and the count must equal the number of parsed sites.
    val lines = out.split("\n").dropWhile(!_.matches("\\s+\\d+")).toSeq
    // stderr lines may fall between the site lines, as both streams are read together
    val list = lines.tail.filter(_.contains("!!")).map { l =>
      val Array(values, names) = l.split("!!")
      val v = values.trim.split("\\s+").map(_.toDouble)
      val n = names.trim.split("\\s+")
      Site(v(0), v(1), v(2), v.slice(3, 6), n(n.length - 3), n(n.length - 2), n.last.takeWhile(_ != '.').toInt)
    }
    assertEquals(lines.head.trim.toInt, list.length)
    list
  }
  def dist(a: Seq[Double], b: Seq[Double]) = math.sqrt(a.zip(b).map(x => (x._1 - x._2) * (x._1 - x._2)).sum)
  def minus(a: Seq[Double], b: Seq[Double]) = a.zip(b).map(x => x._1 - x._2)
  def triple(a: Seq[Double], b: Seq[Double], c: Seq[Double]) =
    // Determinant of a, b and c. Its sign tells on which side of the plane of b and c the vector a
    // lies.
    a(0) * (b(1) * c(2) - b(2) * c(1)) - a(1) * (b(0) * c(2) - b(2) * c(0)) + a(2) * (b(0) * c(1) - b(1) * c(0))

  /**
   * Writes chain A only, with its SEQRES, between HEADER and END.
   */
  def peptideWithWater(): File = {
    val dir = tempDir()
    write(new File(dir, "pep.pdb"), "HEADER    PEP\n" + PdbFixture.resource("twochain.pdb").split("\n")
      .filter(l => l.startsWith("SEQRES   1 A") || (l.startsWith("ATOM") || l.startsWith("HETATM")) && l.charAt(21) == 'A').mkString("\n") + "\nEND\n")
  }

  /**
   * HA and CB must give triple products of opposite sign relative to N and C around CA. GLY's two
   * alpha hydrogens must be more than 1.5 apart, so they cannot sit on the same spot. Each water
   * adds waterSites sites.
   */
  def checkPeptide(s: Seq[Site], waterSites: Int): Unit = {
    def at(name: String, seq: Int) = s.find(x => x.name == name && x.seq == seq).get.p
    for (heavy <- PdbFixture.atomLines.filter(_.charAt(21) == 'A').map(l => (l.substring(12, 16).trim, l.substring(22, 26).trim.toInt)))
      assertTrue(heavy.toString, s.exists(x => x.name == heavy._1 && x.seq == heavy._2 && x.sigma > 0))
    assertEquals(1.01, dist(at("H", 2), at("N", 2)), 1e-3)
    // L-alanine: HA on the other side of the N-CA-C plane from CB
    val (n, ca, c) = (at("N", 1), at("CA", 1), at("C", 1))
    assertTrue(triple(minus(at("HA", 1), ca), minus(n, ca), minus(c, ca)) * triple(minus(at("CB", 1), ca), minus(n, ca), minus(c, ca)) < 0)
    assertTrue(dist(at("HA2", 2), at("HA3", 2)) > 1.5)
    assertEquals(waterSites, s.count(_.residue == "HOH"))
  }

  @Test def pdb23dWithATinkerParameterFile(): Unit = {
    val prm = write(new File(tempDir(), "tiny.prm"), PdbFixture.resource("tiny.prm"))
    val s = sites("PDB23D", peptideWithWater().getPath, prm.getPath)
    checkPeptide(s, 3)
    assertEquals(-0.834, s.find(_.residue == "HOH").get.charge, 1e-4)
    // "Lysine N" stands before "Lysine NZ" in the .prm and fits the backbone N only
    val lys = sites("PDB23D", write(new File(tempDir(), "lys.pdb"), PdbFixture.resource("lys.pdb")).getPath, prm.getPath)
    assertEquals(Seq(-0.3479, -0.3854), Seq("N", "NZ").map(n => lys.find(_.name == n).get.charge))
  }

  @Test def pdb23dReadsBlankChainIdsAndResidueNumbersRepeatedAcrossChains(): Unit = {
    val lines = PdbFixture.resource("twochain.pdb").split("\n").filterNot(_.contains("SO4"))
    // chain B numbered on from A's last residue, and both waters numbered 101
    val dimer = write(new File(tempDir(), "dimer.pdb"), lines.map(l =>
      if (l.startsWith("ATOM") && l.charAt(21) == 'B') l.patch(25, (l.charAt(25) + 1).toChar.toString, 1) else l.replace("HOH B 102", "HOH B 101")).mkString("\n") + "\n")
    val d = sites("PDB23D_withXML", dimer.getPath)
    assertEquals(Seq(1, 2, 2, 3), d.filter(_.name == "N").map(_.seq))
    assertEquals(6, d.count(_.residue == "HOH"))
    // one chain with a blank chain ID, its water too
    val blank = write(new File(tempDir(), "blank.pdb"), lines.filterNot(l => l.contains(" B ") || l.startsWith("SEQRES   1 B")).map(l =>
      if (l.startsWith("ATOM") || l.startsWith("HETATM")) l.patch(21, " ", 1) else l.replace("SEQRES   1 A", "SEQRES   1  ")).mkString("\n") + "\n")
    checkPeptide(sites("PDB23D_withXML", blank.getPath), 3)
  }

  @Test def pdb23dWithXmlParametersOnAPeptideAndOnDna(): Unit = {
    val s = sites("PDB23D_withXML", peptideWithWater().getPath)
    checkPeptide(s, 3)
    // ff99SB values in PDB23D's units: C-terminal GLY C, TIP3P oxygen
    assertEquals(Seq(0.7231, 3.39967, 359.824), s.find(x => x.name == "C" && x.seq == 2).map(x => Seq(x.charge, x.sigma, x.epsilon)).get)
    assertEquals(-0.834, s.find(_.residue == "HOH").get.charge, 1e-4)
    // a chloride ion under the standard residue name CL
    val cl = write(new File(tempDir(), "cl.pdb"), read(peptideWithWater()).replace("END",
      "HETATM  100 CL    CL A 201      14.000  10.000  10.000  1.00  0.00          CL\nEND"))
    // A CL residue must be given charge -1.
    assertEquals(-1.0, sites("PDB23D_withXML", cl.getPath).find(_.residue == "CL").get.charge, 1e-4)
    val dna = write(new File(tempDir(), "dna.pdb"), PdbFixture.resource("dna.pdb"))
    val d = sites("PDB23D_withXML", dna.getPath)
    // Sites whose names start with H count as hydrogens. The heavy sites must match the ATOM lines
    // one to one, and each hydrogen must lie 1.0 ± 0.1 A from its nearest heavy atom. H5' and H5''
    // must be apart, not stacked.
    val heavy = d.filterNot(_.name.startsWith("H"))
    assertEquals(PdbFixture.resource("dna.pdb").split("\n").count(_.startsWith("ATOM")), heavy.length)
    assertTrue(heavy.forall(_.sigma > 0))
    for (h <- d.filter(_.name.startsWith("H"))) assertEquals(h.toString, 1.0, heavy.map(x => dist(x.p, h.p)).min, 0.1)
    assertTrue(dist(d.find(_.name == "H5'").get.p, d.find(_.name == "H5''").get.p) > 1.5)
  }
}
