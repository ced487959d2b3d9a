/*
 * Drives the RISMCUI console by feeding command scripts to its standard input and checks the files
 * each command leaves behind. One test runs in a folder whose name has a space. The other changes
 * directory with cd first, then chains the PDB, XYZ, 3D-RISM, PDBML, grid and full-process
 * commands on one another's outputs, so later commands rely on the file names written by earlier
 * ones.
 */
package raltanix.tinker.cui

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import raltanix.tinker.converter.PdbFixture

class RISMCUITest {
  def lines(f: File, kind: String) = read(f).split("\n").filter(_.startsWith(kind))

  @Test def pdbmlCommandsWorkInAFolderWhoseNameHasASpace(): Unit = {
    // The console runs with this space-containing folder as its working directory, and every
    // command names its files relative to it.
    val dir = new File(tempDir(), "my models")
    PdbFixture.pdbmlFile(dir, extatom = false)
    write(new File(dir, "tiny.prm"), PdbFixture.resource("tiny.prm"))
    val (code, out) = runWithInput(dir, "cutPDBML twochain.xml A\nextractPDBML twochain.xml B0\n" +
      "appendPDBML twochain_A.xml twochain_B0.xml ab.xml\npdbmlxyz twochain_A.xml tiny.prm\nexit\n", "raltanix.tinker.cui.RISMCUI")
    assertEquals(out, 0, code)
    for (name <- Seq("twochain_A.xml", "twochain_B0.xml", "ab.xml", "twochain_A.xyz")) assertTrue(name, new File(dir, name).exists)
  }

  /** Commands typed into the console, files named relative to the directory it has cd'ed into. */
  @Test def consoleCommandsWorkInTheDirectoryTheyAreTypedIn(): Unit = {
    // The console starts in home, and the script's first command changes into abcd.
    val home = tempDir()
    // a name holding the command's own name ("cd"), and a folder whose name holds "ls"
    val dir = new File(home, "abcd")
    write(new File(dir, "models/inside_models.txt"), "")
    PdbFixture.pdbFile(dir)
    PdbFixture.pdbmlFile(dir, extatom = false)
    write(new File(dir, "tiny.prm"), PdbFixture.resource("tiny.prm"))
    // One site with its peak on row 129, grid point (3, 3, 3).
    write(new File(dir, "t.guv"), "  6.0 6.0 6.0\n  6 6 6\n  1\n  C  0.0 0.0 0.0\n  1\n" +
      (0 until 216).map(i => if (i == 129) " 41.0\n" else " 1.0\n").mkString)
    write(new File(dir, "opt.ini"), s"InputFile: $dir/twochain.pdb\nParameterFile: $dir/tiny.prm\nChainToBeProcessed: A\n" +
      "ChainToBeProcessed: B\nShouldTranslateAtom: yes\nUseAutoTranslation: yes\n")
    // Order matters: appendxyz needs both pdbxyz outputs, rename gives its _2 output the name that
    // translatexyzauto, xyz3drism, xyzpdb and createInpFile read, and appendseq needs the .seq
    // files from pdbxyz.
    val script = """cd abcd
      |ls models
      |cutpdb twochain.pdb AB
      |extractpdb twochain.pdb A0
      |appendpdb twochain_A.pdb twochain_B.pdb ab.pdb
      |removeWaterFromPDB twochain.pdb
      |regxHETATM twochain.pdb ^S$
      |validatePDB twochain.pdb
      |pdbxyz twochain_A.pdb tiny.prm
      |pdbxyz twochain_B.pdb tiny.prm
      |appendxyz twochain_A.xyz twochain_B.xyz tiny.prm
      |rename twochain_A.xyz_2 twochain_AB.xyz
      |appendseq twochain_A.seq twochain_B.seq twochain_AB.seq
      |translatexyz twochain_B.xyz tiny.prm 1,2,3
      |translatexyzauto twochain_AB.xyz tiny.prm
      |xyz3drism twochain_AB.xyz tiny.prm
      |xyz3drism_withoutH twochain_B.xyz tiny.prm
      |xyzpdb twochain_AB.xyz tiny.prm
      |createInpFile twochain_AB.3d
      |cutPDBML twochain.xml A
      |extractPDBML twochain.xml B0
      |appendPDBML twochain_A.xml twochain_B0.xml ab.xml
      |pdbmlxyz twochain_A.xml tiny.prm
      |guvplt t.guv
      |doPlacevent t.guv 55.5
      |doAllTinkerProcess opt.ini
      |pwd
      |exit
      |""".stripMargin
    val (code, out) = runWithInput(home, script, "raltanix.tinker.cui.RISMCUI")
    assertEquals(out, 0, code)
    def f(name: String) = new File(dir, name)
    assertEquals(10, lines(f("twochain_A.pdb"), "ATOM").length)
    assertEquals((0, 1), (lines(f("twochain_A0.pdb"), "ATOM").length, lines(f("twochain_A0.pdb"), "HETATM").length))
    assertEquals(20, lines(f("ab.pdb"), "ATOM").length)
    assertEquals(1, lines(f("twochain_withoutWater.pdb"), "HETATM").length)
    assertEquals(1, lines(f("twochain_regx.pdb"), "HETATM").length)
    assertTrue(out.contains("This is valid PDB!!"))
    assertEquals("20", read(f("twochain_AB.xyz")).trim.split("\\s+").head)
    assertEquals(2, read(f("twochain_AB.seq")).split("\n").count(_.trim.nonEmpty))
    // B's first atom (0, 8, 0) moved by (1, 2, 3)
    assertEquals(Seq("1.000000", "10.000000", "3.000000"), read(f("twochain_B.xyz_2")).split("\n")(1).trim.split("\\s+").slice(2, 5).toSeq)
    val centred = read(f("twochain_AB.xyz_2")).split("\n").drop(1).map(_.trim.split("\\s+").slice(2, 5).map(_.toDouble))
    // translatexyzauto must leave the coordinates summing to zero on each axis.
    for (axis <- 0 to 2) assertEquals(0.0, centred.map(_(axis)).sum, 1e-3)
    assertEquals("20", read(f("twochain_AB.3d")).split("\n").head.trim)
    assertEquals(10, read(f("twochain_B.3d")).split("\n").head.trim.toInt)
    assertEquals(20, lines(f("twochain_AB.pdb"), "ATOM").length)
    // The .inp file must end with the full text of the .3d file.
    assertTrue(read(f("twochain_AB.inp")).endsWith(read(f("twochain_AB.3d"))))
    assertTrue(f("twochain_A.xml").exists && f("twochain_B0.xml").exists && f("ab.xml").exists)
    assertEquals("10", read(f("twochain_A.xyz")).trim.split("\\s+").head)
    assertTrue(f("t-0.plt").exists)
    assertTrue(lines(f("t_0.pdb"), "HETATM").nonEmpty)
    // doAllTinkerProcess is expected to create a subfolder holding twochain_AB_T.3d.
    assertTrue(dir.listFiles.exists(d => d.isDirectory && new File(d, "twochain_AB_T.3d").exists))
    assertTrue(out.contains("inside_models.txt"))
    // pwd must print the directory entered by cd as a line of its own, wrapped in the cyan and
    // reset codes.
    assertTrue(out.split("\n").contains(Console.CYAN + dir.getPath + Console.RESET))
    assertTrue(dir.listFiles.exists(_.getName.startsWith("translation_twochain_B")))
  }
}
