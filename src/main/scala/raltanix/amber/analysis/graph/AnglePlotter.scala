/*
 * Plots angle curves from a data file by feeding a command script to a gnuplot process. main takes
 * the data and output paths, may override the shared ytics step from the last argument, then calls
 * plotDataWith. plotDataWith gets series names from the file header via getLabelNameFrom, builds
 * one plot clause per name, saves the script beside the output and pipes it to gnuplot's stdin.
 */
package raltanix.amber.analysis.graph

import java.io.{BufferedReader, File}
import scala.sys.process._

object AnglePlotter  extends Plotter_Base {
  override var ytics:Double = 5

  def main(args: Array[String]) {
    if (args.length < 2 ) {
      println("Invalid number of argument!!")
      println("(e.g.) exeAnglePlotter  1rvb.angle 1rvb_angle.eps")
      return
    }
    val beginTime = System.currentTimeMillis()
    var dataPath: String = ""
    var outputFilePath: String = null

    val yticsArgument = pattern.findFirstIn(args.last)
    if (yticsArgument != None) {
      ytics = yticsArgument.get.toDouble
      println("ytics changed to " + ytics)
    }
    // Argument processing
    dataPath = args(0)
    outputFilePath = args(1)
    println("===[Ploting angle ]===")
    plotDataWith(dataPath, outputFilePath)
    val endTime = System.currentTimeMillis()
    println("Process Time : " + (endTime - beginTime))
  }

  def plotDataWith(dataPath: String, outputFilePath: String): Unit = {
    val dataLabelArray: Array[String] = getLabelNameFrom(dataPath)
    var dataList = ""
    for (i <- 0 until dataLabelArray.length) {
      val labelName = dataLabelArray(i)
      // Column 1 holds the frame, so label i reads column i+2; three labels give "using 1:2",
      // "1:3" and "1:4" with line styles 1 to 3.
      val column = i + 2
      dataList = dataList + "'" + dataPath + "' using 1:" + column + " title \"" + labelName + "\" with lines linestyle " + (i + 1)
      // The last clause ends in ';' so that the following "set terminal" starts a new gnuplot
      // command.
      if (i < dataLabelArray.length - 1) dataList = dataList + ","
      else dataList = dataList + ";"
    }
    var inputBuffer = ""
    var errBuffer = ""
    val procBuilder: ProcessBuilder = stringToProcess("gnuplot")

    // The SyncVar passes the stdin writer from the ProcessIO callback thread to this one; each
    // pWriter.get blocks until that writer has been put.
    var pWriter = new scala.concurrent.SyncVar[java.io.BufferedWriter]();

    val pIO = new ProcessIO(
      in => pWriter.put(new java.io.BufferedWriter(new java.io.OutputStreamWriter(in))),
      out => inputBuffer += scala.io.Source.fromInputStream(out).mkString.replace("\n", "\\n"),
      err => errBuffer += scala.io.Source.fromInputStream(err).mkString.replace("\n", "\\n")
    )

    val process: Process = procBuilder.run(pIO)
    if (pWriter != null) {
      val gnuplotCmd = "set size 0.6;" +
        "set style line 1 linetype 10  linecolor rgbcolor 'red' linewidth 3; " +
        "set style line 2 linetype 10  linecolor rgbcolor 'blue' linewidth 3;" +
        "set style line 3 linetype 10  linecolor rgbcolor 'purple' linewidth 3;" +
        "set style line 4 linetype 10  linecolor rgbcolor 'orange' linewidth 3;" +
        "set style line 5 linetype 10  linecolor rgbcolor 'green' linewidth 3;" +
        "set style line 6 linetype 10  linecolor rgbcolor 'black' linewidth 3;" +
        "set xlabel 'Frame';" +
        "set ylabel 'Angle';" +
        "set key right bottom;" +
        "set ytics " + ytics + ";" +
        "set terminal postscript enhanced color;" +
        "set output '" + outputFilePath + "';" +
        "plot " + dataList +
        "set terminal x11;" +
        "set output;"
      // Only an ".eps" part of the name is swapped for ".gnuplot".
      val commandFilePath = outputFilePath.replace(".eps", ".gnuplot")
      outputGnuplotCommand(gnuplotCmd.split(";"), commandFilePath)
      pWriter.get.write(gnuplotCmd)
      pWriter.get.flush
      // "q" ends gnuplot, and closing stdin lets exitValue, which waits for the process, return.
      pWriter.get.write("q\n")
      pWriter.get.flush
      pWriter.get.close
      val result: Boolean = process.exitValue() == 0
    }
  }

  def getLabelNameFrom(dataPath: String): Array[String] = {
    val dataFile = new File(dataPath)
    val br: BufferedReader = createReaderFor(dataFile)
    val header = br.readLine()
    br.close()
    if (header != null) {
      // A header "#step #phi #psi" becomes "#phi#psi" and splits to "", "phi", "psi"; the empty
      // entry is dropped.
      val labels = header.replace("#step", "").replace(" ", "").split("#")
      labels.foreach(println)
      for (label <- labels if label != "")
        yield label.replace("@", "\\\\@")
    } else {
      Array.empty
    }
  }
}
