package raltanix.tinker.batchprocess

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import raltanix.tinker.converter.PdbFixture

class RISMBatchProcessTest {
  @Test def twoChainsWithAutoTranslationWriteEveryStepsFile(): Unit = {
    val dir = tempDir()
    val pdb = PdbFixture.pdbFile(dir)
    val prm = write(new File(dir, "tiny.prm"), PdbFixture.resource("tiny.prm"))
    val ini = write(new File(dir, "opt.ini"), s"InputFile: $pdb\nParameterFile: $prm\nChainToBeProcessed: A\nChainToBeProcessed: B\n" +
      "ShouldTranslateAtom: yes\nUseAutoTranslation: yes\nShouldGeneratePDBForPLT: yes\n")
    val (code, out) = run(dir, "raltanix.tinker.batchprocess.RISMBatchProcess", ini.getPath)
    assertEquals(out, 0, code)
    val outDir = dir.listFiles.find(_.isDirectory).get
    assertTrue(outDir.getName, outDir.getName.startsWith("twochain_AB_"))
    def f(name: String) = new File(outDir, name)
    for (name <- Seq("twochain_A.pdb", "twochain_B.pdb", "twochain_A.xyz", "twochain_B.xyz", "twochain_AB.xyz", "twochain_AB_T.xyz",
      "twochain_AB_T.3d", "twochain_AB_T.seq", "twochain_AB_T.pdb", "twochain_AB_T_withoutH.pdb", "translation.txt"))
      assertTrue(name, f(name).exists)
    // the 20 chain atoms, moved so that their centre is at the origin by the vector written down
    val atoms = PdbFixture.atomLines.filter(_.startsWith("ATOM")).map(l => Seq(30, 38, 46).map(c => l.substring(c, c + 8).trim.toDouble))
    val vector = read(f("translation.txt")).trim.split(",").map(_.toDouble)
    for (axis <- 0 to 2) assertEquals(-atoms.map(_(axis)).sum / atoms.length, vector(axis), 1e-3)
    val sites = read(f("twochain_AB_T.3d")).split("\n")
    assertEquals(20, sites.head.trim.toInt)
    val first = sites(1).substring(30, 60).trim.split("\\s+").map(_.toDouble)
    for (axis <- 0 to 2) assertEquals(atoms.head(axis) + vector(axis), first(axis), 1e-4)
    assertEquals(20, read(f("twochain_AB_T.pdb")).split("\n").count(_.startsWith("ATOM")))
  }
}
