/*
 * Runs each PDB command-line tool of the pdb package as its own main through run, always inside a
 * fresh temp dir holding a copy of the fixture. Results are checked by counting output records by
 * their leading tag and by reading fixed columns. Some tests edit the input in place between runs,
 * to see how a tool handles a residue that was removed or an input that must stay unchanged.
 */
package raltanix.tinker.converter

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import PdbFixture._

class PdbToolsTest {
  /**
   * Matching on the line start means "ATOM" never picks up HETATM lines.
   */
  def records(f: File, kind: String) = read(f).split("\n").filter(_.startsWith(kind))
  val pkg = "raltanix.tinker.converter.pdb."

  @Test def cutterWritesEachChainAndEmptiesOldOutput(): Unit = {
    val dir = tempDir()
    val in = pdbFile(dir)
    // With "AB0" the run is expected to write one file per chain and a twochain_HETATM.pdb that
    // holds the three HETATM lines.
    assertEquals(0, run(dir, pkg + "PDBCutter", in.getPath, "AB0")._1)
    assertEquals(10, records(new File(dir, "twochain_A.pdb"), "ATOM").length)
    assertEquals(1, records(new File(dir, "twochain_B.pdb"), "SEQRES").length)
    assertEquals(3, records(new File(dir, "twochain_HETATM.pdb"), "HETATM").length)
    // Removing GLY A 2 and cutting again must leave 5 ATOM lines, not 15, which shows the old
    // twochain_A.pdb is overwritten rather than appended to.
    write(in, read(in).split("\n").filterNot(_.contains("GLY A   2")).mkString("\n") + "\n")
    run(dir, pkg + "PDBCutter", in.getPath, "A")
    val again = read(new File(dir, "twochain_A.pdb"))
    assertEquals(5, records(new File(dir, "twochain_A.pdb"), "ATOM").length)
    assertTrue(again, again.endsWith("END"))
    // an input without ".pdb" in its name is left as it is
    val ent = write(new File(dir, "twochain.ent"), read(in))
    // The .ent copy must read the same after the run as before it.
    run(dir, pkg + "PDBCutter", ent.getPath, "A")
    assertEquals(read(in), read(ent))
  }

  @Test def extracterTakesTheHetatmOfTheChainsInsteadOfTheAtomWithZero(): Unit = {
    val dir = tempDir()
    val in = pdbFile(dir)
    // "A" alone keeps chain A's ATOM lines and none of its HETATM lines; "A0" below keeps only
    // chain A's water.
    run(dir, pkg + "PDBExtracter", in.getPath, "A")
    assertEquals(10, records(new File(dir, "twochain_A.pdb"), "ATOM").length)
    assertEquals(0, records(new File(dir, "twochain_A.pdb"), "HETATM").length)
    run(dir, pkg + "PDBExtracter", in.getPath, "A0")
    val a0 = new File(dir, "twochain_A0.pdb")
    assertEquals(0, records(a0, "ATOM").length)
    assertEquals(Seq("HOH"), records(a0, "HETATM").map(_.substring(17, 20)).toSeq)
  }

  @Test def combinerJoinsTwoFiles(): Unit = {
    val dir = tempDir()
    val in = pdbFile(dir)
    run(dir, pkg + "PDBCutter", in.getPath, "AB")
    val (code, out) = run(dir, pkg + "PDBCombiner", new File(dir, "twochain_A.pdb").getPath, new File(dir, "twochain_B.pdb").getPath, new File(dir, "ab.pdb").getPath)
    assertEquals(out, 0, code)
    val ab = records(new File(dir, "ab.pdb"), "ATOM")
    assertEquals(20, ab.length)
    assertEquals("AB", ab.map(_.substring(21, 22)).distinct.mkString)
  }

  @Test def waterRemoverAndHetatmRegex(): Unit = {
    val dir = tempDir()
    val in = pdbFile(dir)
    // Both the water-free file and the regex file are expected to keep the SO4 and nothing else
    // from HETATM; all 20 ATOM lines remain.
    assertEquals(0, run(dir, pkg + "PDBWaterRemover", in.getPath)._1)
    val dry = new File(dir, "twochain_withoutWater.pdb")
    assertEquals(Seq("SO4"), records(dry, "HETATM").map(_.substring(17, 20)).toSeq)
    assertEquals(20, records(dry, "ATOM").length)
    assertEquals(0, run(dir, pkg + "PDBRegExForHETATM", in.getPath, "^S$")._1)
    assertEquals(Seq("SO4"), records(new File(dir, "twochain_regx.pdb"), "HETATM").map(_.substring(17, 20)).toSeq)
  }

  @Test def validatorTellsCompleteFromMissing(): Unit = {
    val dir = tempDir()
    val in = pdbFile(dir)
    assertTrue(run(dir, pkg + "PDBValidator", in.getPath)._2.contains("This is valid PDB!!"))
    // chain B without its residue 1: reported, as residues missing elsewhere are, without failing the file
    write(in, read(in).split("\n").filterNot(_.contains("GLY B   1")).mkString("\n") + "\n")
    val noFirst = run(dir, pkg + "PDBValidator", in.getPath)._2
    assertTrue(noFirst, noFirst.contains("Missing residues : res1--1") && noFirst.contains("This is valid PDB!!"))
    // a DNA residue without its last base atom
    val dna = Seq("P", "OP1", "OP2", "O5'", "C5'", "C4'", "O4'", "C3'", "O3'", "C2'", "C1'", "N1", "C2", "O2", "N3", "C4", "N4", "C5", "C6")
    // Two DC residues, the second lacking C6, the last name in the list. Names shorter than four
    // characters get a leading space so they sit in the usual atom-name columns. Each atom gets x
    // = its index, so no two atoms share a position.
    val lines = (dna.map(("DC", 1, _)) ++ dna.dropRight(1).map(("DC", 2, _))).zipWithIndex.map { case ((r, s, a), i) =>
      "ATOM  %5d %-4s %3s A%4d    %8.3f%8.3f%8.3f  1.00  0.00\n".format(i + 1, if (a.length < 4) " " + a else a, r, s, i * 1.0, 0.0, 0.0) }
    val dnaPdb = write(new File(dir, "dna.pdb"), "HEADER    DNA\n" + lines.mkString + "END\n")
    val out = run(dir, pkg + "PDBValidator", dnaPdb.getPath)._2
    assertTrue(out, out.contains("C6 is missing") && out.contains("Coordinates of some atoms/residues are missing!!"))
  }

  /**
   * Moving by (1, 2, 2) shifts each atom by sqrt(1 + 4 + 4) = 3, so the unfitted RMSD is 3.000 as
   * printed with %15.3f. After fitting, the mobile atoms should be back at their reference
   * coordinates, checked on two fixture values.
   */
  @Test def rmsdCalculatorAndBestFitter(): Unit = {
    val dir = tempDir()
    val ref = pdbFile(dir, "ref.pdb")
    // the mobile is the reference moved by (1, 2, 2)
    val mob = write(new File(dir, "mob.pdb"), read(ref).split("\n").map(l => if (l.startsWith("ATOM")) l.substring(0, 30) +
      "%8.3f%8.3f%8.3f".format(l.substring(30, 38).trim.toDouble + 1, l.substring(38, 46).trim.toDouble + 2, l.substring(46, 54).trim.toDouble + 2) + l.substring(54) else l).mkString("\n") + "\n")
    val rmsdInput = write(new File(dir, "rmsd.inp"), s"ref ${ref.getPath}\nmob ${mob.getPath}\natoms N,CA,C,O\nresidues A.1-2\n")
    assertTrue(run(dir, pkg + "PDBRMSDCalculator", rmsdInput.getPath)._2.contains("RMSD:" + "%15.3f".format(3.0)))
    val fitInput = write(new File(dir, "fit.inp"), s"ref ${ref.getPath}\nmob ${mob.getPath}\natoms N,CA,C,O\nresidues A.1-2\nout ${dir}/fit.pdb\n")
    val (code, out) = run(dir, pkg + "PDBBestFitter", fitInput.getPath)
    assertEquals(out, 0, code)
    val fitted = records(new File(dir, "fit.pdb"), "ATOM").map(l => (l.substring(30, 38).trim.toDouble, l.substring(38, 46).trim.toDouble))
    assertEquals(0.0, fitted.head._1, 1e-3)
    assertEquals(1.420, fitted(2)._2, 1e-3)
  }

  @Test def placeventCheckerMatchesWithinTheThreshold(): Unit = {
    val dir = tempDir()
    def waters(name: String, xs: Seq[Double]) = write(new File(dir, name), xs.zipWithIndex.map { case (x, i) =>
      "HETATM%5d  O   HOH A%4d    %8.3f%8.3f%8.3f  1.00  0.00           O\n".format(i + 1, i + 1, x, 0.0, 0.0) }.mkString + "END\n")
    // With a 1.0 threshold, 0.5 pairs with 0.0 (0.5 apart) and 10 with 10 (0 apart), while 30 is
    // 10 from both 20 and 40. That gives 2 matches of the 4 X-ray waters = 50%, and RMSD
    // sqrt((0.25 + 0) / 2).
    val placed = waters("placed.pdb", Seq(0.5, 10.0, 30.0))
    val xray = waters("xray.pdb", Seq(0.0, 10.0, 20.0, 40.0))
    val out = run(dir, pkg + "PlaceventChecker", placed.getPath, xray.getPath, "1.0")._2
    assertTrue(out, out.contains("Matched atom number:2") && out.contains("Coverage:50.000%"))
    assertTrue(out, out.contains("RMSD:" + math.sqrt(0.25 / 2)))
  }
}
