package raltanix.amber.analysis

import java.io._

import scala.math._

import raltanix.amber.analysis.types.crd.Crd

object VectorAnalyzer extends TrajectoryAnalyzerRMSF_Base {
  var baseVector: Crd = Crd(0.0, 0.0, 1.0)
  override def main(args: Array[String]): Unit = {
    // 0. Check if there is any argument.
    if (args.length == 0) {
      println("[Error]Lack of command line arguments!!")
      println( """(e. g. 1) VectorAnalyzer input.vector  0.0 0.0 1.0 """)
      println( """(e. g. 2) VectorAnalyzer input.vector """)
      println( """(e. g. 2) VectorAnalyzer input.vector 0.0 0.0 1.0  output.vectorangle""")
      return
    }
    val beginTime = System.nanoTime()
    // 1. Resolve the input file, the base vector and the output file
    printProcess("Reading vector files...")    
    val inputFile = new File(args(0))
    // The base vector is set only when x, y and z follow the input file. With fewer arguments it
    // stays the z axis.
    if (args.length > 3) {
      val x = args(1).toDouble
      val y = args(2).toDouble
      val z = args(3).toDouble
      baseVector = Crd(x, y, z)
    }
    var outputFile: File = null
    // An output file is taken only when exactly five arguments are given.
    if (args.length == 5) {
      outputFile = new File(args(4))
    } else {
      // Every ".vector" in the absolute path is removed, not just the extension. For example,
      // "/data/run.vector" gives "/data/run.vectorangle".
      val filePrefix = inputFile.getAbsolutePath().replace(".vector", "")
      outputFile = new File(s"$filePrefix.vectorangle")
    }

    // Open the vector file and the output file
    var line = ""
    val br = createReaderFor(inputFile)
    val bw = createWriterFor(outputFile)
    try {

    // 4. Read the vector file line by line
    line = br.readLine() // The first line is title
    bw.write(line)
    bw.newLine()
    line = br.readLine() // The rest part of files are data

    while (line != null) {
      // Splits on runs of spaces. Leading spaces give an empty first field, which the filter drops
      // so the step stays at index 0.
      val fields = line.split("[ ]{1,}").filter { _ != "" }
      val step = fields(0).toInt
      val vector = str2crd(fields)
      val angleInRadian = vector.getAngleWith(baseVector)
      val angle = toDegrees(angleInRadian)
      val stepStr = "%10d".format(step)
      // The angle is rounded to 3 decimals, then right-aligned in 10 columns. For example, 45.0
      // becomes "    45.000".
      val values = "%10s".format("%10.3f".format(angle))
      bw.write(stepStr + values)
      bw.newLine()
      line = br.readLine() // Read the next line
    }

    } finally {
    // 6. Close files.
    br.close()
    // Closing flushes the buffered writers. Without it the tail of the output can be lost.
    bw.close()
    }

    // Record the end time
    val endTime = System.nanoTime()
    val duration = (endTime - beginTime).toDouble
    val durationInSecond = duration * 1e-9
    printProcess(" Processed time" + "%20.3f".format(durationInSecond) + "[second]")

  }

  def str2crd(fields: Array[String]): Crd = {
    val x = fields(1).toDouble
    val y = fields(2).toDouble
    val z = fields(3).toDouble
    Crd(x, y, z)
  }

  def createReaderFor(inputFile: File): BufferedReader = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr, 1024)
    br
  }

  def createWriterFor(outputFile: File): BufferedWriter = {
    val fos = new FileOutputStream(outputFile)
    val bos = new BufferedOutputStream(fos)
    val osr = new OutputStreamWriter(bos)
    val br = new BufferedWriter(osr)
    br
  }
}
