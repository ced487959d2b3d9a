/*
 * Writes a two-site GUV grid in text form and runs the placevent, manager and grid-conversion
 * mains on it, checking the atom positions and the binary PLT files they write. The plt helper
 * reads five header ints, six extent floats and then the data floats. In the DX test, values are
 * written with the last axis fastest and the PLT output is expected with the first axis fastest.
 */
package raltanix.tinker.converter.guv

import java.io.{File, FileOutputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._

class GridToolsTest {
  val pkg = "raltanix.tinker.converter.guv."

  /** Two sites on a 6x6x6 grid of 1 A, g(r) 41 at (3,3,3) for site 1 and at (4,3,3) for site 2, x fastest. */
  def guv(dir: File): File = write(new File(dir, "t.guv"), "  6.0 6.0 6.0\n  6 6 6\n  1\n  C  0.0 0.0 0.0\n  2\n" +
    (for (k <- 0 until 6; j <- 0 until 6; i <- 0 until 6) yield
      Seq((3, 3, 3), (4, 3, 3)).map(p => if (p == ((i, j, k))) " 41.0000" else " 1.0000").mkString + "\n").mkString)

  def firstAtom(pdb: File) = read(pdb).split("\n").find(_.startsWith("HETATM")).get
  def xyz(line: String) = Seq(line.substring(30, 38), line.substring(38, 46), line.substring(46, 54)).map(_.trim.toDouble)

  @Test def placeventsPutTheFirstAtomAtEachSitesPeak(): Unit = {
    val dir = tempDir()
    val in = guv(dir)
    // Grid index 3 must map to 0.0 and index 4 to 1.0, so each site's peak gives (0,0,0) and
    // (1,0,0).
    assertEquals(0, run(dir, pkg + "ScalaPlacevent", in.getPath, "55.5")._1)
    assertEquals(Seq(0.0, 0.0, 0.0), xyz(firstAtom(new File(dir, "t_0.pdb"))))
    assertEquals(Seq(1.0, 0.0, 0.0), xyz(firstAtom(new File(dir, "t_1.pdb"))))
    assertEquals(0, run(dir, pkg + "ScalaPlacevent_DistanceBased", in.getPath, "55.5")._1)
    assertEquals(Seq(1.0, 0.0, 0.0), xyz(firstAtom(new File(dir, "t_distanceBased_1.pdb"))))
    assertEquals(0, run(dir, pkg + "ScalaPlacevent_SOI", in.getPath, "55.5", "1.5", "1", "2")._1)
    val water = read(new File(dir, "t_HOH.pdb")).split("\n").filter(_.startsWith("HETATM")).map(xyz)
    assertEquals(Seq(0.0, 0.0, 0.0), water(0))
    // the hydrogens 1 A from the oxygen, the first towards the hydrogen site's peak
    for (h <- water.slice(1, 3)) assertEquals(1.0, math.sqrt(h.map(c => c * c).sum), 0.01)
    assertTrue(water(1)(0) > 0.9)
  }

  @Test def placeventManagersStartTheirPlaceventThroughTheRunner(): Unit = {
    val dir = tempDir()
    val in = guv(dir)
    // Each manager is expected to leave the same output file name as the placevent main it starts.
    for ((manager, out) <- Seq("PlaceventManager" -> "t_0.pdb", "PlaceventManager_DistanceBased" -> "t_distanceBased_0.pdb")) {
      val (code, log) = run(dir, pkg + manager, in.getPath, "55.5")
      assertEquals(log, 0, code)
      assertEquals(Seq(0.0, 0.0, 0.0), xyz(firstAtom(new File(dir, out))))
    }
    run(dir, pkg + "PlaceventManager_SOI", in.getPath, "55.5", "1.5", "1", "2")
    assertTrue(new File(dir, "t_HOH.pdb").exists)
  }

  def plt(f: File): (Seq[Int], Seq[Float], Seq[Float]) = {
    val b = ByteBuffer.wrap(Files.readAllBytes(f.toPath)).order(ByteOrder.LITTLE_ENDIAN)
    (Seq.fill(5)(b.getInt), Seq.fill(6)(b.getFloat), Seq.fill(b.remaining / 4)(b.getFloat))
  }

  @Test def guvToPltThroughPltnAndThroughGuv2plt(): Unit = {
    for (main <- Seq("GUV2PLT", "GUV2PLT_F")) {
      val dir = tempDir()
      val in = guv(dir)
      assertEquals(0, run(dir, pkg + main, in.getPath)._1)
      val (header, extent, values) = plt(new File(dir, "t-1.plt"))
      // The extent runs from -3 to 2 per axis, grid points 0 to 5 shifted by -3. t-1.plt holds
      // site 2: index 130 = 4 + 18 + 108 is its peak (41) and index 129 is 1.
      assertEquals(Seq(3, 200, 6, 6, 6), header)
      assertEquals(Seq(-3f, 2f, -3f, 2f, -3f, 2f), extent)
      assertEquals(216, values.length)
      assertEquals(41f, values(4 + 6 * 3 + 36 * 3), 0f)
      assertEquals(1f, values(3 + 6 * 3 + 36 * 3), 0f)
    }
  }

  @Test def dxToPltReordersToXFastest(): Unit = {
    val dir = tempDir()
    val n = 12
    // Values are generated with k fastest, the order of the dx data, and each encodes its own (i,
    // j, k) as i + 100j + 10000k.
    val values = for (i <- 0 until n; j <- 0 until n; k <- 0 until n) yield i + 100 * j + 10000 * k
    val dx = write(new File(dir, "g.dx"), s"# test\nobject 1 class gridpositions counts $n $n $n\norigin -3.0 -2.0 -1.0\n" +
      "delta 0.5 0 0\ndelta 0 0.5 0\ndelta 0 0 0.5\n" + s"object 2 class gridconnections counts $n $n $n\n" +
      s"object 3 class array type double rank 0 items ${n * n * n} data follows\n" + values.grouped(3).map(_.mkString(" ")).mkString("\n") +
      "\nattribute \"dep\" string \"positions\"\n")
    assertEquals(0, run(dir, pkg + "Dx2Plt", dx.getAbsolutePath)._1)
    val (header, extent, data) = plt(new File(dir, "g.plt"))
    assertEquals(Seq(3, 200, 12, 12, 12), header)
    // The extent lists the dx origins in reverse axis order, each spanning origin + 11 × 0.5, for
    // example -1 to 4.5.
    assertEquals(Seq(-1f, 4.5f, -2f, 3.5f, -3f, 2.5f), extent)
    assertEquals((for (k <- 0 until n; j <- 0 until n; i <- 0 until n) yield (i + 100 * j + 10000 * k).toFloat), data)
    // a file that dx2txt cannot read fails the run and leaves no plt
    val bad = write(new File(dir, "bad.dx"), "not a grid\n")
    assertEquals(1, run(dir, pkg + "Dx2Plt", bad.getAbsolutePath)._1)
    assertFalse(new File(dir, "bad.plt").exists)
  }
}
