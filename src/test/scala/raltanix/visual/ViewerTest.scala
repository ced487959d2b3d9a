package raltanix.visual

import java.io.File
import javax.imageio.ImageIO
import org.jcodec.api.FrameGrab
import org.jcodec.common.io.NIOUtils
import org.junit.Assert._
import org.junit.Test
import scala.sys.process._
import raltanix.TestSupport._
import raltanix.amber.analysis.AmberFixture
import raltanix.tinker.converter.PdbFixture

/**
 * The OpenGL windows under the display of xvfb-run, started as the README starts them, driven with
 * xdotool and read back with ImageMagick's import.
 */
class ViewerTest {
  val lib = new File(stHome, "lib").getPath
  val classPath = Seq(jar, s"$lib/swt/linux/64bit/swt.jar", s"$lib/lwjgl/jar/lwjgl.jar", s"$lib/lwjgl/jar/lwjgl_util.jar").mkString(":")

  def xdotool(args: String*): String = (Seq("xdotool") ++ args).!!.trim

  /** Starts a viewer in dir, runs the check with the id of the window named title, then ends it. */
  def withWindow(dir: File, title: String, mainClass: String, args: String*)(check: String => Unit): Unit = {
    val process = Process(Seq("scala", "-nc", s"-J-Djava.library.path=$lib/lwjgl/native/linux", "-classpath", classPath, mainClass) ++ args,
      dir, "ST_HOME" -> stHome.getPath).run(ProcessLogger(_ => (), _ => ()))
    try {
      val end = System.currentTimeMillis + 60000
      var id = ""
      while (id.isEmpty && System.currentTimeMillis < end) {
        Thread.sleep(1000)
        id = Seq("xdotool", "search", "--onlyvisible", "--name", "^" + title).lineStream_!.headOption.getOrElse("")
      }
      assertTrue(title + " did not open", id.nonEmpty)
      Thread.sleep(3000)
      check(id)
    } finally {
      Seq("pkill", "-f", dir.getPath).!
      process.destroy()
    }
  }

  /** Pixels of the molecule: coloured ones (N blue, O red) among the grey background and carbons. */
  def coloured(png: File): Seq[(Int, Int)] = {
    val image = ImageIO.read(png)
    for (x <- 0 until image.getWidth; y <- 0 until image.getHeight; rgb = image.getRGB(x, y);
         c = Seq(rgb >> 16 & 255, rgb >> 8 & 255, rgb & 255) if c.max - c.min > 80) yield (x, y)
  }
  def shot(id: String, png: File): Seq[(Int, Int)] = { Seq("import", "-window", id, png.getPath).!; coloured(png) }

  def moveOptionsAside(): Unit = Seq("xdotool", "search", "--name", "^Options").lineStream_!.foreach(o => xdotool("windowmove", o, "800", "0"))

  /** Moves the options window aside and zooms out with the wheel on the view. */
  def zoomOut(view: String): Unit = {
    moveOptionsAside()
    xdotool("mousemove", "--window", view, "360", "270")
    for (_ <- 1 to 25) { xdotool("click", "4"); Thread.sleep(50) }
    Thread.sleep(1500)
  }

  def system(): File = {
    val dir = tempDir()
    val top = AmberFixture.prmtop(dir)
    write(top, read(top).replace("%FLAG BOND_FORCE_CONSTANT\n%FORMAT(5E16.8)\n  0.0\n", "%FLAG BOND_FORCE_CONSTANT\n%FORMAT(5E16.8)\n  0.0\n" +
      "%FLAG BONDS_INC_HYDROGEN\n%FORMAT(10I8)\n\n%FLAG BONDS_WITHOUT_HYDROGEN\n%FORMAT(10I8)\n" +
      Seq((0, 1), (1, 2), (2, 3), (3, 4)).map(b => "%8d%8d%8d".format(3 * b._1, 3 * b._2, 1)).mkString + "\n%FLAG ANGLES_INC_HYDROGEN\n%FORMAT(10I8)\n\n"))
    val crd = AmberFixture.mdcrd(dir, Seq(AmberFixture.frame1, AmberFixture.frame2, AmberFixture.frame1))
    write(new File(dir, "in.txt"), s"prmtop $top\nmdcrd $crd\natoms 1-2\n")
    dir
  }

  @Test def trajectoryVisualizerShowsPlaysAndRecords(): Unit = {
    for (version <- Seq("1", "2", "3", "4", "4E")) {
      val dir = system()
      withWindow(dir, "sys.mdcrd", "raltanix.amber.analysis.TrajectoryVisualizer", new File(dir, "in.txt").getPath, version) { view =>
        // versions 1 and 2 start from afar, the others close up
        if (version.startsWith("3") || version.startsWith("4")) zoomOut(view) else { moveOptionsAside(); Thread.sleep(1000) }
        assertTrue("version " + version, shot(view, new File(dir, "view.png")).length > 20)
        lazy val options = xdotool("search", "--name", "^Options").split("\n").head
        def empty(x: String, y: String, keys: String*): Unit = {
          xdotool("mousemove", "--window", options, x, y, "click", "--repeat", "3", "1")
          xdotool(Seq("key", "ctrl+a", "BackSpace") ++ keys: _*)
          Thread.sleep(2000)
          assertTrue("version " + version, Seq("xdotool", "search", "--onlyvisible", "--name", "^sys.mdcrd").lineStream_!.nonEmpty)
        }
        // an emptied step field, and an emptied eye separation committed with Return, leave the viewer open
        if (version == "2" || version == "3") empty("60", "240")
        if (version == "2" || version == "3" || version == "4") empty("132", "124", "Return")
        if (version == "3") {
          xdotool("mousemove", "--window", options, "60", "530", "click", "1")
          val movie = new File(dir, "test_Mono.mp4")
          val end = System.currentTimeMillis + 60000
          while (!movie.exists && System.currentTimeMillis < end) Thread.sleep(1000)
          Thread.sleep(8000) // the movie is complete once "Finished encoding!!" shows, a moment later
          val grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(movie))
          assertEquals(3, Iterator.continually(grab.getNativeFrame).takeWhile(_ != null).take(10).length)
        }
        if (version == "4") {
          xdotool("windowsize", options, "500", "900")
          xdotool("mousemove", "--window", options, "55", "650", "click", "1")
          Thread.sleep(3000)
          xdotool("key", "ctrl+a"); xdotool("type", "saved.png"); xdotool("key", "Return")
          Thread.sleep(3000)
          assertTrue(coloured(new File(dir, "saved.png")).length > 200)
        }
      }
    }
  }

  @Test def cubeMapVisualizerShowsTheForwardView(): Unit = {
    for (version <- Seq("3", "4")) {
      val dir = system()
      withWindow(dir, "sys.mdcrd", "raltanix.amber.analysis.TrajectoryVisualizer_withCubeMap", new File(dir, "in.txt").getPath, version) { view =>
        zoomOut(view)
        // vdW spheres are drawn through the cube map
        val options = xdotool("search", "--name", "^Options").split("\n").head
        xdotool("mousemove", "--window", options, "303", "52", "click", "1")
        Thread.sleep(1000)
        xdotool("key", "Up", "Up", "Return")
        Thread.sleep(3000)
        val pixels = shot(view, new File(dir, "view.png"))
        assertTrue("version " + version, pixels.length > 200)
        // only in the forward face, the middle of the panorama
        assertTrue("version " + version, pixels.forall(p => p._1 > 240 && p._1 < 500))
      }
    }
  }

  @Test def bioPolymerViewerShowsPdbAndPdbml(): Unit = {
    for (extension <- Seq("pdb", "xml")) {
      val dir = tempDir()
      val in = if (extension == "pdb") PdbFixture.pdbFile(dir) else PdbFixture.pdbmlFile(dir, extatom = false)
      withWindow(dir, in.getName, "raltanix.tinker.visual.BioPolymerViewer", in.getPath) { view =>
        assertTrue(extension, shot(view, new File(dir, "view.png")).length > 20)
      }
    }
  }
}
