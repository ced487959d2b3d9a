/*
 * Converts a whitespace-separated vector file into polar angles, line by line. The first line is
 * copied as a title, then each row of step, x, y, z becomes the step plus theta and phi in
 * degrees, written in fixed-width columns. The reader and writer are built by the two helpers and
 * are closed together in the finally block.
 */
package raltanix.amber.analysis

import raltanix.amber.analysis.types.crd.Crd

import java.io.{BufferedInputStream, BufferedOutputStream, BufferedReader, BufferedWriter, File, FileInputStream, FileOutputStream, InputStreamReader, OutputStreamWriter}

object VectorAnalyzer2 extends TrajectoryAnalyzerRMSF_Base{
  var baseVector:Crd=null
  /**
   * Expects the step in fields(0) and coordinates in fields 1 to 3; fewer fields or non-numeric
   * text throws.
   */
  def str2crd(fields:Array[String]):Crd={
      val x = fields(1).toDouble
      val y = fields(2).toDouble
      val z = fields(3).toDouble
      Crd(x,y,z)
  }
  def createReaderFor(inputFile:File):BufferedReader={
    val fis=new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr,1024)
    br
  }
  def createWriterFor(outputFile:File):BufferedWriter={
    val fos=new FileOutputStream(outputFile)
    val bos = new BufferedOutputStream(fos)
    val osr = new OutputStreamWriter(bos)
    val br = new BufferedWriter(osr)
    br
  }

  override def main(args:Array[String]):Unit={
    if (args.length == 0) {
      println("[Error]Lack of command line arguments!!")
      println("(e. g. 2) VectorAnalyzer input.vector ")
      println("(e. g. 2) VectorAnalyzer input.vector  output.polarcrd")
      return
    }
    //--------------------------------------------------------------------------
    val beginTime = System.nanoTime()
    printProcess(s"Reading vector files...")
    val inputFile=new File(args(0))
    var outputFile:File=null
    // Any count other than two derives the name: every ".vector" in the path is removed, so
    // "/d/run.vector" gives "/d/run.polarcrd" and "run.txt" gives "run.txt.polarcrd".
    if(args.length==2){
      outputFile=new File(args(1))
    }else{
      val filePrefix=inputFile.getAbsolutePath.replace(".vector","")
      outputFile=new File(filePrefix+".polarcrd")
    }
    var line = ""
    val br=createReaderFor(inputFile)
    val bw=createWriterFor(outputFile)
    try{
    //get the title line
    line = br.readLine()
    bw.write(line)
    bw.newLine()
    //get data line
    line=br.readLine()
    while(line!=null){
      // Leading spaces yield an empty first token, which the filter drops so fields(0) is the
      // step; tabs are not separators.
      val fields=line.split("[ ]{1,}").filter(_!="")
      val step=fields(0).toInt
      val vector=str2crd(fields)
      // Math.atan2 keeps the quadrant: theta runs 0 to 180 degrees, (0,0,-1) giving 180.
      val theta=Math.atan2(Math.sqrt(vector.x*vector.x+vector.y*vector.y),vector.z)
      // Only a z of exactly 1.0 or -1.0 takes the fixed poles. Any other z uses atan2(y, x),
      // from -180 to 180 degrees.
      val phi=vector.z match{
        case 1.0=>0.0
        case -1.0=>Math.PI
        case _=>Math.atan2(vector.y,vector.x)
      }
      val thetaInDegrees=Math.toDegrees(theta)
      val phiInDegrees=Math.toDegrees(phi)

      // Each column is ten wide: step 5 with vector (0,1,0) gives theta 90.000 and phi 90.000.
      val stepStr=f"$step%10d"
      val values=f"$thetaInDegrees%10.3f"+f"$phiInDegrees%10.3f"
      bw.write(stepStr+values)
      bw.newLine()

      line=br.readLine()
    }
    }finally{
      // Closing the writer flushes the buffered rows to disk.
      br.close()
      bw.close()
    }
    val endTime = System.nanoTime()
    val duration = (endTime - beginTime).toDouble
    // Nanoseconds times 1e-9 give seconds.
    val durationInSecond=duration*1e-9
    printProcess(" Processed time" + f"$durationInSecond%20.3f" + "[second]")
  }
}
