package raltanix.amber.analysis

import java.io.File
import org.junit.Assert._
import org.junit.Test
import raltanix.TestSupport._
import AmberFixture._

class AmberAnalysisTest {
  def system(lines: String*): (File, File) = {
    val dir = tempDir()
    val input = write(new File(dir, "in.txt"), s"prmtop ${prmtop(dir)}\nmdcrd ${mdcrd(dir, Seq(frame1, frame2))}\n" +
      lines.map(_.replace("REF", new File(dir, "ref.pdb").getPath) + "\n").mkString)
    pdb(dir, frame1)
    (dir, input)
  }

  @Test def rmsdAgainstReferenceInSelectionOrderBesideADistance(): Unit = {
    val (dir, input) = system("rmsdref REF", "rmsd 2@CA,1@N,1@CA,1@C,2@N", "rmsd 1@N,2@N", "distance 1@N-1@CA")
    val (code, out) = run(dir, "raltanix.amber.analysis.TrajectoryAnalyzerRMSD", input.getPath)
    assertEquals(out, 0, code)
    val rmsd = table(new File(dir, "sys.rmsd"))
    assertEquals(0.0, rmsd(0)(1), 1e-3)
    assertTrue(rmsd(1)(1) > 0.1)
    assertArrayEquals(Array(1.0, 1.0, 2.0, 2.0), table(new File(dir, "sys.distance")).flatten, 1e-4)
    // the two-atom rmsd selection is no distance label
    assertEquals(Seq("#step", "#1@N-1@CA"), read(new File(dir, "sys.distance")).split("\n").head.trim.split("\\s+").toSeq)
  }

  @Test def rmsd2FitsOnOneSelectionAndMeasuresAnother(): Unit = {
    val (dir, input) = system("fitref REF", "fit 1@N,1@CA,1@C", "rmsd 2@CA,2@N")
    val (code, out) = run(dir, "raltanix.amber.analysis.TrajectoryAnalyzerRMSD2", input.getPath)
    assertEquals(out, 0, code)
    assertEquals(0.0, table(new File(dir, "sys.rmsd"))(0)(1), 1e-3)
  }

  @Test def rmsfLabelsAndValuesFollowTheRmsfLines(): Unit = {
    val (dir, input) = system("distance 1@N-1@CA", "rmsf 1@CA", "rmsf 2@CA")
    val (code, out) = run(dir, "raltanix.amber.analysis.TrajectoryAnalyzerRMSF", input.getPath)
    assertEquals(out, 0, code)
    val lines = read(new File(dir, "sys.rmsf")).split("\n")
    assertTrue(lines(0), lines(0).contains("#1@CA") && lines(0).contains("#2@CA"))
    // 1@CA moves by 1 A along x (rmsf 0.5); 2@CA by (1, 1, -2), |d|/2
    assertArrayEquals(Array(0.5, math.sqrt(6.0) / 2), lines(1).trim.split("\\s+").map(_.toDouble), 1e-4)
  }

  @Test def vectorsOfTwoLinesWithOneFitLine(): Unit = {
    val (dir, input) = system("fitref REF", "fit 1@N,1@CA,1@C", "vector 1@N,1@CA", "vector 1@CA,1@C")
    val (code, out) = run(dir, "raltanix.amber.analysis.TrajectoryAnalyzerVector", input.getPath)
    assertEquals(out, 0, code)
    // after the fit onto frame 1, N->CA lies along x and CA->C along y in both frames
    assertArrayEquals(Array(1.0, 1, 0, 0, 0, 1, 0, 2, 1, 0, 0, 0, 1, 0), table(new File(dir, "sys.vector")).flatten, 1e-3)
  }

  @Test def vectorAnalyzersGiveAnglesToTheAxisAndPolarAngles(): Unit = {
    val dir = tempDir()
    val vectors = write(new File(dir, "in.vector"), "#step vector\n         1  0.0  0.0  -1.0\n         2  -0.5  -0.5  -0.70710678\n")
    assertEquals(0, run(dir, "raltanix.amber.analysis.VectorAnalyzer", vectors.getPath)._1)
    assertArrayEquals(Array(1.0, 180.0, 2.0, 135.0), table(new File(dir, "in.vectorangle")).flatten, 1e-3)
    val (code, out) = run(dir, "raltanix.amber.analysis.VectorAnalyzer2", vectors.getPath)
    assertEquals(out, 0, code)
    val polar = dir.listFiles.filter(f => f.getName != "in.vector" && f.getName != "in.vectorangle").head
    assertArrayEquals(Array(1.0, 180.0, 180.0, 2.0, 135.0, -135.0), table(polar).flatten, 1e-3)
  }
}

class AmberToolsTest {
  @Test def atomRemoverDropsTheSelectedAtomFromARestart(): Unit = {
    val dir = tempDir()
    def block(v: Seq[Double]) = v.map("%12.7f".format(_)).grouped(6).map(_.mkString + "\n").mkString
    write(new File(dir, "in.rst"), "title\n     3  0.1000000E+03\n" + block(1.0 to 9.0 by 1.0) + block(0.1 to 0.9 by 0.1) +
      block(Seq(30.0, 30, 30, 90, 90, 90)))
    val input = write(new File(dir, "rm.txt"), "restrt in.rst\noutRestrt out.rst\natoms 2\n")
    assertEquals(0, run(dir, "raltanix.amber.analysis.AtomRemover", input.getPath)._1)
    val lines = read(new File(dir, "out.rst")).split("\n")
    assertEquals(2, lines(1).trim.split("\\s+")(0).toInt)
    assertArrayEquals(Array(1.0, 2, 3, 7, 8, 9), lines(2).trim.split("\\s+").map(_.toDouble), 1e-6)
    assertArrayEquals(Array(0.1, 0.2, 0.3, 0.7, 0.8, 0.9), lines(3).trim.split("\\s+").map(_.toDouble), 1e-6)
  }

  @Test def distanceAverageOfTwoFiles(): Unit = {
    val dir = tempDir()
    write(new File(dir, "a.distance"), "     #step      #1@N-1@CA\n         1    1.00000\n         2    3.00000\n")
    write(new File(dir, "b.distance"), "     #step      #1@N-1@CA\n         1    2.00000\n         2    4.00000\n")
    assertEquals(0, run(dir, "raltanix.amber.analysis.DistanceAverageCalculator", "a.distance", "b.distance", "-o", "avg.out")._1)
    assertArrayEquals(Array(1.0, 1.5, 2.0, 3.5), table(new File(dir, "avg.out")).flatten, 1e-5)
  }

  @Test def angleCorrelationContinuesFromItsOwnLog(): Unit = {
    val dir = tempDir()
    write(new File(dir, "a.angle"), "#step #a\n 1 10.0\n 2 20.0\n 3 40.0\n")
    write(new File(dir, "b.angle"), "#step #b\n 1 1.0\n 2 2.0\n 3 4.0\n")
    val main = "raltanix.amber.analysis.AngleCorrelationCoeficientCalculator"
    val first = run(dir, main, "a.angle", "b.angle")
    assertTrue(first._2, first._2.contains("Correlation coefficient: 0.99999") || first._2.contains("Correlation coefficient: 1.0"))
    val (code, out) = run(dir, main, "a.angle", "b.angle", "a.log")
    assertEquals(out, 0, code)
    val log = read(new File(dir, "a.log")).split("\n").map(_.toDouble)
    assertEquals(6.0, log(0), 0.0)
    assertEquals(70.0, log(5), 1e-9) // mean of x*y over both runs
  }

  @Test def plottersWriteEps(): Unit = {
    val dir = tempDir()
    write(new File(dir, "s.angle"), "     #step      #1@N-1@CA-1@C\n         1    90.00000\n         2    80.00000\n")
    for (plotter <- Seq("AnglePlotter", "DistancePlotter", "TorsionalAnglePlotter")) {
      assertEquals(0, run(dir, "raltanix.amber.analysis.graph." + plotter, "s.angle", plotter + ".eps")._1)
      assertTrue(plotter, read(new File(dir, plotter + ".eps")).startsWith("%!PS-Adobe"))
    }
  }
}
