package raltanix.namd.analysis

import java.io.{File, FileOutputStream}
import java.nio.{ByteBuffer, ByteOrder}
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._

class NamdTrajectoryAnalyzerTest {
  /** A little-endian DCD with unit cells, whose header counts one frame more than it holds, as NAMD's first runs do. */
  def dcd(file: File, frames: Seq[Seq[(Float, Float, Float)]]): File = {
    val n = frames.head.length
    val b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN)
    b.putInt(84).put("CORD".getBytes).putInt(frames.length).putInt(0).putInt(1).putInt(frames.length)
    (1 to 5).foreach(_ => b.putInt(0)); b.putFloat(0.001f).putInt(1); (1 to 8).foreach(_ => b.putInt(0)); b.putInt(24).putInt(84)
    b.putInt(164).putInt(2).put(("%-80s%-80s".format("title", "test")).getBytes).putInt(164)
    b.putInt(4).putInt(n).putInt(4)
    for (frame <- frames) {
      b.putInt(48); Seq(30.0, 90.0, 30.0, 90.0, 90.0, 30.0).foreach(b.putDouble); b.putInt(48)
      for (axis <- Seq[((Float, Float, Float)) => Float](_._1, _._2, _._3)) {
        b.putInt(4 * n); frame.foreach(c => b.putFloat(axis(c))); b.putInt(4 * n)
      }
    }
    val out = new FileOutputStream(file); out.write(b.array, 0, b.position); out.close(); file
  }

  @Test def distancesFromPsfAndDcd(): Unit = {
    val dir = tempDir()
    val psf = write(new File(dir, "sys.psf"), "PSF\n\n       1 !NTITLE\n REMARKS test\n\n       3 !NATOM\n" +
      Seq((1, 1, "N"), (2, 1, "CA"), (3, 2, "CA")).map { case (i, r, n) =>
        "%8d %-4s %-4d %-4s %-4s %-4s %14.6f %14.6f %8d\n".format(i, "P", r, if (r == 1) "ALA" else "GLY", n, "CT1", 0.0, 12.0, 0)
      }.mkString + "\n")
    dcd(new File(dir, "sys.dcd"), Seq(Seq((0f, 0f, 0f), (1f, 0f, 0f), (1f, 1f, 0f)), Seq((0f, 0f, 0f), (2f, 0f, 0f), (2f, 2f, 0f))))
    val input = write(new File(dir, "in.txt"), s"psf ${psf.getPath}\ndcd ${dir}/sys.dcd\ndistance 1@CA-2@CA\n")
    val (code, out) = run(dir, "raltanix.namd.analysis.TrajectoryAnalyzer", input.getPath)
    assertEquals(out, 0, code)
    val distance = new File(dir, "sys.distance")
    assertTrue(read(distance).contains("#1@CA-2@CA"))
    assertArrayEquals(Array(1.0, 1.0, 2.0, 2.0), table(distance).flatten, 1e-5)
    assertFalse(out, out.contains("[Error]"))
  }
}
