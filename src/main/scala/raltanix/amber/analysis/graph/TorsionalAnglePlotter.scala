/*
 * Plots torsional angle series from a data file with gnuplot: the first line of the file is a
 * '#'-separated header of series labels, and each label becomes one point series of its column
 * against column 1, written to a PostScript file. main reads the data and output paths, may
 * override ytics, then calls plotDataWith. plotDataWith takes the labels from getLabelNameFrom,
 * builds one gnuplot script, saves it next to the output, and pipes it into a gnuplot child
 * process.
 */
package raltanix.amber.analysis.graph

import scala.sys.process.ProcessIO
import scala.sys.process.stringToProcess
import scala.io.Source
import scala.concurrent.SyncVar
import java.io.OutputStreamWriter
import java.io.BufferedWriter
import scala.Array.canBuildFrom

/**
 * TorsionalAnglePlotter helps you to plot torsional angle data set.
 *
 */
object TorsionalAnglePlotter extends Plotter_Base {
  override var ytics = 5.0
  def main(args: Array[String]) {
    if (args.length < 2) {
      println("Invalid number of argument!!")
      println("(e.g.) exeTorsionalAnglePlotter  1rvb.angle 1rvb_torsion.eps")
      return
    }

    val beginTime = System.currentTimeMillis()
    var dataPath = ""
    var outputFilePath: String = null

    val yticsArgument = pattern.findFirstIn(args.last)
    if (yticsArgument != None) {
      ytics = yticsArgument.get.toDouble
      println("ytics changed to " + ytics)
    }

    dataPath = args(0)
    outputFilePath = args(1)

    println("===[Ploting angle ]===")
    plotDataWith(dataPath, outputFilePath)

    val endTime = System.currentTimeMillis()
    println("Process Time : " + (endTime - beginTime))
  }
  def plotDataWith(dataPath: String, outputFilePath: String) {
    val dataLabelArray = getLabelNameFrom(dataPath)

    var dataList = ""
    for (i <- 0 until dataLabelArray.length) {
      val labelName = dataLabelArray(i)
      // Column 1 holds the frame, so label i plots column i+2, e.g. labels phi, psi give "using
      // 1:2 ... linestyle 11" and "using 1:3 ... linestyle 12".
      val column = i + 2
      // getLabelNameFrom writes two backslashes before each '@'; this turns them back into one for
      // the title.
      dataList += quoteForGnuplot(dataPath) + " using 1:" + column + " title " + quoteForGnuplot(labelName.replace("\\\\", "\\")) + " with points linestyle " + (11 + i);
      // Entries are joined by commas and the last ends with ';', which closes the plot command
      // that dataList is appended to.
      if (i < dataLabelArray.length - 1) {
        dataList += ","
      } else {
        dataList += ";"
      }
    }

    //
    // for interacting with gunplot
    //
    var inputBuffer = ""
    var errBuffer = ""

    val procBuilder = stringToProcess("gnuplot")
    // The stdin callback runs on another thread, so the writer is handed over through a SyncVar,
    // and get blocks until it has been put.
    var pWriter = new SyncVar[BufferedWriter]()
    val pIO = new ProcessIO(stdin => pWriter.put(new BufferedWriter(new OutputStreamWriter(stdin))),
      stdout => inputBuffer += Source.fromInputStream(stdout).mkString.replace("\n", "\\n"),
      stderr => errBuffer += Source.fromInputStream(stderr).mkString.replace("\n", "\\n"))
    val process = procBuilder.run(pIO)

    if (pWriter != null) {
      val gnuplotCmd = "set size 0.6;" +
        "set style line 1 linetype 10  linecolor rgbcolor 'red' linewidth 3;" +
        "set style line 2 linetype 10  linecolor rgbcolor 'blue' linewidth 3;" +
        "set style line 3 linetype 10  linecolor rgbcolor 'purple' linewidth 3;" +
        "set style line 4 linetype 10  linecolor rgbcolor 'orange' linewidth 3;" +
        "set style line 5 linetype 10  linecolor rgbcolor 'green' linewidth 3;" +
        "set style line 6 linetype 10  linecolor rgbcolor 'black' linewidth 3;" +
        "set style line 11 pointtype 31  linecolor rgbcolor 'red' pointsize 0.1;" +
        "set style line 12 pointtype 31  linecolor rgbcolor 'blue' pointsize 0.1;" +
        "set style line 13 pointtype 31  linecolor rgbcolor 'purple' pointsize 0.1;" +
        "set style line 14 pointtype 31  linecolor rgbcolor 'orange' pointsize 0.1;" +
        "set style line 15 pointtype 31  linecolor rgbcolor 'green' pointsize 0.1;" +
        "set style line 16 pointtype 31  linecolor rgbcolor 'black' pointsize 0.1;" +
        "set xlabel 'Frame';set ylabel 'Torsional Angle';set key right bottom;" +
        "set ytics " + ytics + ";" +
        "set terminal postscript enhanced color;" +
        "set output " + quoteForGnuplot(outputFilePath) + ";" +
        "plot " +
        dataList +
        "set terminal x11;" +
        "set output;"

      // For example, 1rvb_torsion.eps gives 1rvb_torsion.gnuplot, and the saved file gets one
      // entry per ';'-separated command.
      val commandFilePath = outputFilePath.replace(".eps", ".gnuplot")
      outputGnuplotCommand(gnuplotCmd.split(";"), commandFilePath)

      pWriter.get.write(gnuplotCmd)
      pWriter.get.flush()
      // "q" makes gnuplot quit after the plot, and closing stdin ends its input, so exitValue,
      // which blocks, can return.
      pWriter.get.write("q\n")
      pWriter.get.flush()
      pWriter.get.close()
      val result = process.exitValue() == 0
    }

  }
  def getLabelNameFrom(dataPath: String): Array[String] = {
    // read the label names from the header line
    val dataFile = new java.io.File(dataPath)
    val br = createReaderFor(dataFile)
    // An empty file gives a null header and an empty label array.
    val header: String = br.readLine()
    br.close()

    if (header != null) {
      // A header such as "#step #phi #psi" becomes "#phi#psi", which splits into "", "phi" and
      // "psi"; the empty first entry is filtered out next.
      val labels = header.replace("#step", "").replace(" ", "").split("#")
      labels.foreach(println(_))
      val validLabels = for (x <- labels if x != "") yield x.replace("@", "\\\\@")

      return validLabels
    }

    return Array()
  }

  // single-quoted gnuplot strings take text literally; a quote is written as ''
  private def quoteForGnuplot(text: String): String = {
    "'" + text.replace("'", "''").replace("\r", " ").replace("\n", " ") + "'"
  }
}
