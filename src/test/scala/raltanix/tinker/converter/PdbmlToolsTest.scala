/*
 * Runs the PDBML tools of the pdbml.xml package on fixture XML in both layouts. Results are
 * checked either as element counts read through scala.xml or, after PDBML2PDB, as fixed-column PDB
 * lines compared with the fixture.
 */
package raltanix.tinker.converter

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import PdbFixture._

class PdbmlToolsTest {
  val pkg = "raltanix.tinker.converter.pdbml.xml."
  def lines(f: File, kind: String) = read(f).split("\n").filter(_.startsWith(kind))
  /**
   * Counts both layouts' per-atom elements. Scala XML's \\ matches on the local label, so the PDBx
   * prefix does not matter.
   */
  def atomSites(f: File) = (scala.xml.XML.loadFile(f) \\ "atom_site") ++ (scala.xml.XML.loadFile(f) \\ "atom_record")

  @Test def pdbml2pdbWritesColumnsAndSeqresOfBothLayouts(): Unit = {
    for (extatom <- Seq(false, true)) {
      val dir = tempDir()
      val xml = pdbmlFile(dir, extatom)
      val (code, out) = run(dir, pkg + "PDBML2PDB", xml.getPath)
      assertEquals(out, 0, code)
      val pdb = new File(dir, "twochain.pdb")
      val hetatm = lines(pdb, "HETATM")
      assertEquals(3, hetatm.length)
      // Columns 0-26 cover record name through residue number. Coordinates are compared only on
      // the first ATOM line, up to column 54.
      assertEquals(atomLines.filter(_.startsWith("HETATM")).map(_.substring(0, 26)).toSeq, hetatm.map(_.substring(0, 26)).toSeq)
      assertEquals(atomLines.head.substring(0, 54), lines(pdb, "ATOM").head.substring(0, 54))
      // The extatom file has no pdbx_poly_seq_scheme category, yet both layouts must give these
      // same SEQRES lines.
      assertEquals(Seq("SEQRES   1 A    2  ALA GLY", "SEQRES   1 B    2  GLY ALA"), lines(pdb, "SEQRES").map(_.trim).toSeq)
    }
  }

  @Test def cutterAndExtracterSelectChainsAndHetatm(): Unit = {
    val dir = tempDir()
    val xml = pdbmlFile(dir, extatom = false)
    assertEquals(0, run(dir, pkg + "PDBMLCutter", xml.getPath, "AB")._1)
    assertEquals(10, atomSites(new File(dir, "twochain_A.xml")).length)
    assertEquals(10, atomSites(new File(dir, "twochain_B.xml")).length)
    // extatom rows are cut whole, and a chain that is not there is refused
    val ext = pdbmlFile(dir, extatom = true, "ext.xml")
    // "AD" must still write chain A, refuse D with a message and create no ext_D.xml.
    val cut = run(dir, pkg + "PDBMLCutter", ext.getPath, "AD")._2
    assertTrue(cut, cut.contains("D does not exist") && !new File(dir, "ext_D.xml").exists)
    assertEquals(0, run(dir, pkg + "PDBML2PDB", new File(dir, "ext_A.xml").getPath)._1)
    assertEquals(10, lines(new File(dir, "ext_A.pdb"), "ATOM").length)
    for (in <- Seq(new File(dir, "twochain.xml"), ext)) {
      val extracted = run(dir, pkg + "PDBMLExtracter", in.getPath, "A0D")._2
      assertTrue(extracted, extracted.contains("D does not exist"))
      // The output is found by its name prefix. The text of an atom_site joins all its child
      // values, so "HETATM" comes from group_PDB.
      val out = dir.listFiles.filter(f => f.getName.startsWith(in.getName.stripSuffix(".xml") + "_A0")).head
      val sites = atomSites(out).map(_.text)
      assertEquals(out.getName, 1, sites.length)
      assertTrue(sites.head, sites.head.contains("HETATM") && sites.head.contains("HOH"))
    }
  }

  @Test def combinerKeepsEachChainsSequenceTogether(): Unit = {
    val dir = tempDir()
    val xml = pdbmlFile(dir, extatom = false)
    run(dir, pkg + "PDBMLCutter", xml.getPath, "AB")
    val (code, out) = run(dir, pkg + "PDBMLCombiner", new File(dir, "twochain_A.xml").getPath, new File(dir, "twochain_B.xml").getPath, new File(dir, "ab.xml").getPath)
    assertEquals(out, 0, code)
    val combined = scala.xml.XML.loadFile(new File(dir, "ab.xml"))
    assertEquals(20, (combined \\ "atom_site").length)
    // The sequence entries must keep chain A's ALA GLY followed by chain B's GLY ALA, not
    // interleaved.
    assertEquals(Seq("ALA", "GLY", "GLY", "ALA"), (combined \\ "pdbx_poly_seq_scheme").map(_.attribute("mon_id").get.text))
  }
}
