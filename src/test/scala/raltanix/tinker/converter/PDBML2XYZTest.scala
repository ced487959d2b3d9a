package raltanix.tinker.converter

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._

class PDBML2XYZTest {
  /** ALA-GLY-ALA, heavy atoms, and one water last. */
  val tripeptide: Seq[String] = {
    val a = PdbFixture.atomLines
    val chainA = a.filter(l => l.startsWith("ATOM") && l.charAt(21) == 'A' && !l.contains("OXT"))
    val ala3 = a.filter(l => l.startsWith("ATOM") && l.substring(17, 26) == "ALA B   2").map { l =>
      l.substring(0, 21) + "A   3    " + "%8.3f%8.3f%8.3f".format(l.substring(30, 38).trim.toDouble + 2.868,
        l.substring(38, 46).trim.toDouble - 5.736, l.substring(46, 54).trim.toDouble) + l.substring(54) }
    (chainA ++ ala3 ++ a.filter(_.contains("HOH A"))).zipWithIndex.map { case (l, i) => l.substring(0, 6) + "%5d".format(i + 1) + l.substring(11) }
  }

  @Test def typesEveryAtomAndBondsTheLastOne(): Unit = {
    val dir = tempDir()
    val xml = PdbFixture.pdbmlFile(dir, extatom = false, "tri.xml", tripeptide)
    val prm = write(new File(dir, "tiny.prm"), PdbFixture.resource("tiny.prm"))
    val (code, out) = run(dir, "raltanix.tinker.converter.pdbml.PDBML2XYZ", xml.getPath, prm.getPath)
    assertEquals(out, 0, code)
    val rows = read(new File(dir, "tri.xyz")).split("\n").map(_.trim).filter(_.nonEmpty).drop(1).map(_.split("\\s+"))
    assertEquals(16, rows.length)
    val types = rows.map(_(5).toInt).toSeq
    // N-terminal ALA N and CA, Alanine CB C O; Glycine; Alanine N CA, C-terminal C O, Alanine CB, C-terminal OXT; water
    assertEquals(Seq(1, 2, 4, 5, 3, 8, 9, 10, 11, 6, 7, 17, 18, 3, 21, 22), types)
    def bonded(i: Int) = rows(i - 1).drop(6).map(_.toInt).toSet
    assertEquals(Set(2), bonded(1))
    assertEquals(Set(3, 7), bonded(6))    // GLY N to ALA1 C and GLY CA
    assertEquals(Set(12), bonded(15))    // the last amino-acid atom, OXT
    assertEquals(Set(11, 13, 15), bonded(12))
    assertEquals(Set(), bonded(16))      // the water, kept
    assertEquals(Seq("ALA", "GLY", "ALA"), read(new File(dir, "tri.seq")).split("\\s+").filter(_.matches("[A-Z]{3}")).toSeq)
    // the extatom layout gives the same sequence, the water left out
    run(dir, "raltanix.tinker.converter.pdbml.PDBML2XYZ", PdbFixture.pdbmlFile(dir, extatom = true, "ext.xml", tripeptide).getPath, prm.getPath)
    assertEquals(Seq("ALA", "GLY", "ALA"), read(new File(dir, "ext.seq")).split("\\s+").filter(_.matches("[A-Z]{3}")).toSeq)
    // without the water, the OXT is the last atom and still gets its bond
    run(dir, "raltanix.tinker.converter.pdbml.PDBML2XYZ", PdbFixture.pdbmlFile(dir, extatom = false, "dry.xml", tripeptide.init).getPath, prm.getPath)
    assertEquals(Seq("12"), read(new File(dir, "dry.xyz")).split("\n").last.trim.split("\\s+").drop(6).toSeq)
  }
}
