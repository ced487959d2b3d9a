// Stand-in for gOpenMol's pltfile and the dx2txt and guv2plt converters (not served by any
// registry here); the launchers beside this file start these objects.
package stubs.bin

import java.io.{BufferedOutputStream, File, FileOutputStream, PrintWriter}
import java.nio.{ByteBuffer, ByteOrder}
import scala.io.Source

/** pltfile -fu -i<in.txt> -o<out.plt>: formatted plt text to the binary little-endian plt. */
object PltFile {
  def main(args: Array[String]): Unit = {
    val in = args.find(_.startsWith("-i")).get.drop(2)
    val out = args.find(_.startsWith("-o")).get.drop(2)
    val source = Source.fromFile(in)
    val numbers = try source.getLines.flatMap(_.trim.split("\\s+")).filter(_.nonEmpty).toArray finally source.close()
    val header = numbers.take(5).map(_.toInt)          // rank, type, nz, ny, nx
    val extents = numbers.slice(5, 11).map(_.toFloat)  // zmin zmax ymin ymax xmin xmax
    val values = numbers.drop(11).map(_.toFloat)
    val buffer = ByteBuffer.allocate(4 * (5 + 6 + values.length)).order(ByteOrder.LITTLE_ENDIAN)
    header.foreach(buffer.putInt); extents.foreach(buffer.putFloat); values.foreach(buffer.putFloat)
    val os = new BufferedOutputStream(new FileOutputStream(out))
    os.write(buffer.array); os.close()
  }
}

/** dx2txt <x.dx>: writes <x>.txt in the formatted plt layout, x fastest. */
object Dx2Txt {
  def main(args: Array[String]): Unit = {
    val source = Source.fromFile(args(0))
    val lines = try source.getLines.map(_.trim).filterNot(l => l.isEmpty || l.startsWith("#")).toArray finally source.close()
    def numbersOf(prefix: String) = lines.filter(_.startsWith(prefix)).map(_.split("\\s+").reverse.takeWhile(w => w.matches("[-+.0-9eE]+")).reverse.map(_.toDouble))
    val counts = numbersOf("object 1").head.takeRight(3).map(_.toInt)
    val origin = numbersOf("origin").head
    val delta = numbersOf("delta").zipWithIndex.map { case (d, i) => d(i) }
    val values = lines.dropWhile(!_.contains("data follows")).drop(1).takeWhile(l => !l.head.isLetter).flatMap(_.split("\\s+"))
    val Array(nx, ny, nz) = counts
    val extent = (2 to 0 by -1).map(a => s"${origin(a)} ${origin(a) + (counts(a) - 1) * delta(a)}").mkString(" ")
    val pw = new PrintWriter(args(0).replaceAll("[.]dx$", "") + ".txt")
    pw.println("3 200"); pw.println(s"$nz $ny $nx"); pw.println(extent)
    for (k <- 0 until nz; j <- 0 until ny; i <- 0 until nx) pw.println(values(i * ny * nz + j * nz + k))
    pw.close()
  }
}

/** guv2plt <x.guv>: writes <x>-<i>.txt for every solvent site, as PLTN does. */
object Guv2Plt {
  def main(args: Array[String]): Unit = new raltanix.tinker.converter.guv.pltn.PLTN(new File(args(0)).getAbsolutePath).run()
}
