/*
 * Builds small CCP4 density maps byte by byte and runs the EDM best-fitter and difference mains on
 * them. Maps are read back as the floats after the 1024-byte header and compared with the values
 * written. Because each grid value is unique, any shift or reordering of the output grid makes the
 * comparison fail.
 */
package raltanix.tinker.converter.edm

import java.io.{File, FileOutputStream}
import java.nio.{ByteBuffer, ByteOrder}
import java.nio.file.Files
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import raltanix.tinker.converter.PdbFixture

class EdmToolsTest {
  /**
   * Grid points per axis; the cell is 8 A, so points are 1 A apart.
   */
  val n = 8

  /** A little-endian CCP4 map, 8x8x8 points of 1 A from the start indices, with the standard 1024-byte header. */
  def ccp4(file: File, start: Seq[Int], values: Seq[Float]): File = {
    // The header words add up to 256 four-byte words: 56 words of ints and floats plus 800 label
    // bytes. The data therefore starts at byte 1024, where mapValues begins reading. Mode 2 marks
    // the data as 32-bit floats, and start must hold three values.
    val b = ByteBuffer.allocate(1024 + 4 * values.length).order(ByteOrder.LITTLE_ENDIAN)
    Seq(n, n, n, 2).foreach(b.putInt); start.foreach(b.putInt); Seq(n, n, n).foreach(b.putInt)
    Seq(8f, 8f, 8f, 90f, 90f, 90f).foreach(b.putFloat); Seq(1, 2, 3).foreach(b.putInt)
    Seq(values.min, values.max, values.sum / values.length).foreach(b.putFloat); Seq(1, 0, 0).foreach(b.putInt)
    (1 to 12).foreach(_ => b.putFloat(0f)); (1 to 15).foreach(_ => b.putInt(0))
    b.put("MAP ".getBytes).put(Array[Byte](0x44, 0x41, 0, 0)).putFloat(1f).putInt(0).put(new Array[Byte](800))
    values.foreach(b.putFloat)
    val out = new FileOutputStream(file); out.write(b.array); out.close(); file
  }

  def mapValues(f: File): Seq[Float] = {
    val b = ByteBuffer.wrap(Files.readAllBytes(f.toPath)).order(ByteOrder.LITTLE_ENDIAN)
    b.position(1024)
    Seq.fill(b.remaining / 4)(b.getFloat)
  }

  /**
   * The value is 1 + i + 10j + 100k with i fastest, for example (2, 1, 0) gives 13, so every grid
   * point holds a distinct value.
   */
  val density: Seq[Float] = for (k <- 0 until n; j <- 0 until n; i <- 0 until n) yield (1 + i + 10 * j + 100 * k).toFloat

  @Test def bestFitterMovesTheMobileMapOntoTheReferenceGrid(): Unit = {
    val dir = tempDir()
    val chainA = PdbFixture.atomLines.filter(l => l.startsWith("ATOM") && l.charAt(21) == 'A')
    val ref = write(new File(dir, "ref.pdb"), chainA.mkString("\n") + "\nEND\n")
    // the mobile structure and its map are the reference moved by 2 A along x
    val mob = write(new File(dir, "mob.pdb"), chainA.map(l => l.substring(0, 30) + "%8.3f".format(l.substring(30, 38).trim.toDouble + 2) + l.substring(38)).mkString("\n") + "\nEND\n")
    ccp4(new File(dir, "ref.ccp4"), Seq(-1, -2, -3), density)
    // The mobile map starts 2 grid points further along x than the reference, the same 2 A as the
    // structure shift. Resampled onto the reference grid, it must give back the same values and
    // the same file size.
    ccp4(new File(dir, "mob.ccp4"), Seq(1, -2, -3), density)
    val input = write(new File(dir, "fit.inp"), s"ref ${ref.getPath}\nmob ${mob.getPath}\nrefmap $dir/ref.ccp4\nmobmap $dir/mob.ccp4\n" +
      s"atoms N,CA,C,O\nresidues A.1-2\noutpdb $dir/out.pdb\noutmap $dir/out.ccp4\n")
    val (code, out) = run(dir, "raltanix.tinker.converter.edm.EDMBestFitter", input.getPath)
    assertEquals(out, 0, code)
    val outMap = new File(dir, "out.ccp4")
    assertEquals(new File(dir, "ref.ccp4").length, outMap.length)
    assertEquals(density, mapValues(outMap))
  }

  @Test def differenceOfTwoMaps(): Unit = {
    val dir = tempDir()
    ccp4(new File(dir, "ref.ccp4"), Seq(0, 0, 0), density)
    ccp4(new File(dir, "mob.ccp4"), Seq(0, 0, 0), density.map(_ * 0.25f))
    val input = write(new File(dir, "diff.inp"), s"ref $dir/ref.ccp4\nmob $dir/mob.ccp4\nout $dir/diff.ccp4\n")
    val (code, out) = run(dir, "raltanix.tinker.converter.edm.EDMDifferenceCalculator", input.getPath)
    assertEquals(out, 0, code)
    // Reference minus a map scaled by 0.25 is expected to leave 0.75 of each density value.
    assertEquals(density.map(_ * 0.75f), mapValues(new File(dir, "diff.ccp4")))
  }
}
