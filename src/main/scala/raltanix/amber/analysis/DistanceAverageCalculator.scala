/*
 * Averages distance columns step by step across several distance files that are read in lockstep.
 * main calls handleFileSelection to fill the shared inputFiles and outputFile fields, then opens
 * one reader per input and a single writer. It copies the first file's header line, then for each
 * step line averages every column over all files. Reading stops as soon as any file runs out, so
 * the output is as long as the shortest input.
 */
package raltanix.amber.analysis

import java.io.{ BufferedInputStream, BufferedOutputStream, BufferedReader, BufferedWriter, File, FileInputStream, FileOutputStream, InputStreamReader, OutputStreamWriter }

import scala.Array.canBuildFrom

import raltanix.amber.analysis.types.crd.Crd

object DistanceAverageCalculator extends TrajectoryAnalyzerRMSF_Base {

  var baseDistance: Crd = _
  var outputFile: File = _ //出力用ファイル
  /**
   * Filled by handleFileSelection, which must run before the readers are opened.
   */
  var inputFiles: Array[File] = Array[File]()

  override def main(args: Array[String]) {
    if (args.length == 0) {
      println("[Error]Lack of command line arguments!!")
      println("(e. g. 1) DistanceAnalyzer input1.distance input2.distance input3.distance")
      println("(e. g. 1) DistanceAnalyzer input1.distance input2.distance input3.distance -o out.distance ")
      return //halt process
    }

    val beginTime = System.nanoTime()
    printProcess("Reading dist files...")
    handleFileSelection(args)
    val readers = inputFiles.map { createReaderFor(_) }
    val bw = createWriterFor(outputFile)
    //******** copy header line of the first file *******
    var lines: Array[String] = Array[String]()
    // Every reader's header line is read so that all files stay aligned, but only the first file's
    // header is written.
    lines = readers.map { br => br.readLine() }
    bw.write(lines.head)
    bw.newLine()
    //******** analyze body until any file ends *******
    var done = false
    while (!done) {
      lines = readers.map { br => br.readLine() }
      // readLine returns null at end of file, so one exhausted input ends the loop and the rest of
      // any longer file is left unread.
      if (lines.contains(null)) {
        done = true
      } else {
        val fieldLists = lines.map { line => splitLine(line) }
        // The step number comes only from the first file's first field; the other files' step
        // fields are dropped without being compared.
        val step = fieldLists.head.head.toInt
        val distanceLists = fieldLists.map { fields => str2dist(fields.drop(1)) }
        val values = getAverage(distanceLists)
        val stepStr = "%10d".format(step)
        val valuesString = values.map { format }.mkString("")
        bw.write(stepStr + valuesString)
        bw.newLine()
      }
    }
    readers.foreach { br => br.close() }
    bw.close()
    val endTime = System.nanoTime()
    val duration = (endTime - beginTime).toDouble
    val durationInSecond = duration * 1.0e-9
    printProcess(" Processed time" + "%20.3f".format(durationInSecond) + "[second]")
  }

  def handleFileSelection(args: Array[String]) {
    println("[Output file name ]")
    // lastIndexOf gives -1 when "-o" is absent. The test accepts "-o" only when it is not the
    // first argument and a name follows it; for example, "a b -o out" gives inputs a and b and
    // output out.
    val indexOfOutputOption = args.lastIndexOf("-o")
    if ((args.length > indexOfOutputOption + 1) && (indexOfOutputOption > 0)) {
      println("-o option specified...")
      // Every argument before "-o" is an input, and any argument after the output name is ignored.
      val inputFileNumber = indexOfOutputOption
      inputFiles = args.take(inputFileNumber).map(s => new File(s))
      val outputFileName = args(indexOfOutputOption + 1)
      outputFile = new File(outputFileName)
    } else {
      println("No -o option...")
      // an "-o" without a name after it is not an input
      inputFiles = args.filterNot(_ == "-o").map(s => new File(s))
      //get input file prefix
      val absoluteInputFilePath = inputFiles.head.getAbsolutePath()
      // For example, /data/run1.distance becomes /data/run1.distanceaverage; a path with no dot
      // gives -1, and substring then throws.
      val dotIndex = absoluteInputFilePath.lastIndexOf(".")
      val filePrefix = absoluteInputFilePath.substring(0, dotIndex)
      val outputFileName = filePrefix + ".distanceaverage"
      outputFile = new File(outputFileName)
    }
    inputFiles.foreach { x => println(x.getAbsolutePath()) }
    println("Output file: " + outputFile.getPath())
  }
  def getAverage(distanceLists: Array[Array[Double]]): Array[Double] = {
    val distanceNumber = distanceLists.head.size
    val invSampleNumber = 1.0 / distanceLists.length
    // sums are accumulated into the first list itself
    val summationOfDistances = distanceLists.head
    for (i <- 1 until distanceLists.length) {
      val distances = distanceLists(i)
      for (distIndex <- 0 until distanceNumber) {
        val distance = distances(distIndex)
        summationOfDistances(distIndex) += distance
      }
    }
    val averageDistances = summationOfDistances.map { _ * invSampleNumber }
    averageDistances
  }
  def format(value: Double): String = "%20s".format("%20.5f".format(value))

  /**
   * Splits on runs of spaces; the filter drops the empty first field that a line starting with
   * spaces produces.
   */
  def splitLine(line: String): Array[String] = line.split("""[ ]{1,}""").filter { _ != "" } //split with space 

  def str2dist(fields: Array[String]): Array[Double] =
    fields.map { _.toDouble }

  def createReaderFor(inputFile: File): BufferedReader = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr, 1024)
    br
  }
  /**
   * The writer buffers its output, so nothing is guaranteed to reach the file until bw.close() in
   * main.
   */
  def createWriterFor(outputFile: File): BufferedWriter = {
    val fos = new FileOutputStream(outputFile)
    val bos = new BufferedOutputStream(fos)
    val osr = new OutputStreamWriter(bos)
    val br = new BufferedWriter(osr)
    br
  }
}
