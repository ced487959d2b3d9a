package raltanix.amber.analysis

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._

class TrajectoryAnalyzerTest {
  @Test def writesDistanceAngleAndTorsion(): Unit = {
    val dir = tempDir()
    val top = AmberFixture.prmtop(dir)
    val crd = AmberFixture.mdcrd(dir, Seq(AmberFixture.frame1, AmberFixture.frame2))
    val input = write(new File(dir, "in.txt"), s"prmtop ${top.getPath}\nmdcrd ${crd.getPath}\n" +
      "distance 1@N-1@ZZ\ndistance 1@N-1@CA\nangle 1@N-1@CA-1@C\ntorsion 1@N-1@CA-1@C-2@N\n")
    val (code, out) = run(dir, "raltanix.amber.analysis.TrajectoryAnalyzer", input.getPath)
    assertEquals(out, 0, code)
    assertArrayEquals(Array(1.0, 1.0, 2.0, 2.0), table(new File(dir, "sys.distance")).flatten, 1e-4)
    assertArrayEquals(Array(1.0, 90.0, 2.0, 90.0), table(new File(dir, "sys.angle")).flatten, 1e-4)
    val torsion = table(new File(dir, "sys.torsion"))
    assertEquals(2, torsion.length)
    assertEquals(90.0, math.abs(torsion(0)(1)), 1e-4)
    assertEquals(-torsion(0)(1), torsion(1)(1), 1e-4)
    assertTrue(read(new File(dir, "sys.distance")).contains("#1@N-1@CA"))
    // a selection naming an atom its residue lacks is left out, not the whole run
    assertFalse(read(new File(dir, "sys.distance")).contains("ZZ"))
  }
}
