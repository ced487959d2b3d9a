/*
 * Computes the Pearson correlation coefficient between the second columns of two angle files, and
 * can carry the totals over from earlier runs through a small log file. main reads both files,
 * calculateCorrelationCoefficientOf folds the paired values into the object's shared running
 * fields, and writeLogFile stores them as means with the sample count. readLogFile turns a stored
 * log back into sums before new samples are added, so a log produced by one run can be passed to
 * the next to extend the same coefficient.
 */
package raltanix.amber.analysis

import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.BufferedInputStream
import java.io.InputStreamReader
import java.io.BufferedOutputStream
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.BufferedWriter

object AngleCorrelationCoeficientCalculator {
  
  /**
   * These fields are shared by all methods; between readLogFile and the loop they hold sums, and
   * after calculateCorrelationCoefficientOf they hold means over sampleNumber.
   */
  var logFile:File=null   
  var lastSampleNumber=0
  var sampleNumber=0
  var xSum = 0.0
  var sX = 0.0
  var ySum = 0.0
  var sY = 0.0
  var sXY = 0.0
  
  
  def main(args: Array[String]): Unit = {    
    if(args.length<2){
      println("[Error]Lack of command line arguments!!")
      println("(e. g. 1) VectorAnalyzer input1.angle input2.angle input.log output.log")
      println("(e. g. 1) VectorAnalyzer input1.angle input2.angle input.log")
      println("(e. g. 2) VectorAnalyzer input1.angle input2.angle ")
      return
    }

    val beginTime =System.nanoTime()
    printProcess("Reading angle files...")
    val inputFile1 = new File(args(0))
    val inputFile2 = new File(args(1))
    if(args.length >2)
      logFile=new File(args(2))      
    val outputFile = if(args.length==4) new File(args(3)) 
                     else{
                       // The default output is the first input's path with its last extension
                       // replaced, e.g. /data/a.angle becomes /data/a.log; a path with no dot
                       // gives -1 here and substring throws.
                       val lastIndexOfDot = inputFile1.getAbsolutePath.lastIndexOf(".")
                       val filePrefix = inputFile1.getAbsolutePath.substring(0, lastIndexOfDot)
                       new File(filePrefix+".log")
                     }
    
    var line = ""      
    val br1 = createReaderFor(inputFile1)
    val br2 = createReaderFor(inputFile2)          
    // This must run before the correlation step, because that step adds new samples on top of the
    // restored sums, and before the output (which may be the log) is opened.
    if(logFile!=null){
      readLogFile()              
    }        
    // Opening the writer creates or empties the output file now; writeLogFile opens it again at
    // the end to fill it.
    val bw = createWriterFor(outputFile)      
    bw.close()
    
    line = br1.readLine() // skip header
    line = br1.readLine()
    var angles1 = Array[Double]()
    while (line !=null) {        
      // Runs of spaces are split and the empty leading field is dropped, so "  1  45.0" yields
      // ["1","45.0"] and fields(1) is 45.0.
      val fields = line.split("[ ]{1,}").filter { x => !x.equals("") }        
      val angle = fields(1).toDouble
      angles1 = angles1 :+ angle        
      line = br1.readLine()
    }
    br1.close()
    
    line = br2.readLine() // skip header
    line = br2.readLine()
    var angles2 = Array[Double]()
    while (line !=null) {        
      val fields = line.split("[ ]{1,}").filter { x => !x.equals("") }        
      val angle = fields(1).toDouble
      angles2 = angles2 :+ angle        
      line = br2.readLine()
    }
    br2.close()

    val coeff = calculateCorrelationCoefficientOf(angles1,angles2)  
    println("Correlation coefficient: "+coeff)    
    
    writeLogFile(outputFile)    

    val endTime = System.nanoTime()    
    val duration = (endTime - beginTime).toDouble
    // Nanoseconds are scaled to seconds for the report.
    val durationInSecond = duration*0.000000001
    printProcess(" Processed time"+"%20.3f".format(durationInSecond)+"[second]")
    
  }

  
  /**
   * Only the first min(length) pairs are used, and sampleNumber counts those plus any restored
   * samples. Example with no log: [1,2,3] and [2,4,6] give means sX=14/3, xSum=2, sY=56/3, ySum=4,
   * sXY=28/3; variances 2/3 and 8/3, covariance 4/3, so r=(4/3)/sqrt(16/9)=1.
   */
  def calculateCorrelationCoefficientOf(angles1:Array[Double],angles2:Array[Double]):Double={
    
    sampleNumber = lastSampleNumber
    val length = Math.min(angles1.length, angles2.length)    
    sampleNumber = length + lastSampleNumber
    
    // With no samples at all this is infinity, and the means become NaN.
    val invSampleNumber = 1.0/sampleNumber.toDouble

    for(i<-0 until  length) {
      val angle1 = angles1(i)
      val angle2 = angles2(i)
      sX = sX+ angle1*angle1
      sY = sY+ angle2*angle2        
      sXY = sXY + angle1*angle2
      xSum = xSum + angle1
      ySum = ySum + angle2
    }
    
    // Dividing turns the sums into means, which is the form writeLogFile stores and readLogFile
    // expects.
    sX = sX*invSampleNumber    
    sY = sY*invSampleNumber
    sXY = sXY*invSampleNumber
    xSum = xSum*invSampleNumber
    ySum = ySum*invSampleNumber
    
    val sXMinusXsumSquare = sX - xSum*xSum
    val sYMinusYsumSquare = sY - ySum*ySum
    val sXYMinusXsumMulYsum = sXY - xSum*ySum
    val correlationCoefficient = sXYMinusXsumMulYsum/Math.sqrt(sXMinusXsumSquare * sYMinusYsumSquare)

    correlationCoefficient
}

  
  /**
   * Expects six lines: count, then the means of x squared, x, y squared, y and x times y; each
   * mean is multiplied by the count to restore the sum. A missing line makes readLine return null
   * and the parse throw.
   */
  def readLogFile()={    
      var line = ""
    val br = createReaderFor(logFile)
    line = br.readLine()    
    lastSampleNumber = line.toInt
    
    line = br.readLine()    
    sX = line.toDouble    
    sX = sX*lastSampleNumber
    
    line = br.readLine()    
    xSum = line.toDouble    
    xSum = xSum*lastSampleNumber
    
    line = br.readLine()    
    sY = line.toDouble    
    sY = sY*lastSampleNumber
    
    line = br.readLine()    
    ySum = line.toDouble    
    ySum = ySum*lastSampleNumber
    
    line = br.readLine()    
    sXY = line.toDouble    
    sXY = sXY*lastSampleNumber
    
    br.close()
    
  }
  
  /**
   * Writes the six lines in the same order readLogFile reads them, so this output can be fed back
   * as the log argument.
   */
  def writeLogFile(outputFile:File)={  
    var line = ""
    val bw = createWriterFor(outputFile)

    bw.write(sampleNumber.toString())
    bw.newLine()
    bw.write(sX.toString())
    bw.newLine()
    bw.write(xSum.toString())
    bw.newLine()
    bw.write(sY.toString())
    bw.newLine()
    bw.write(ySum.toString())
    bw.newLine()
    bw.write(sXY.toString())
    bw.newLine()
    bw.close()

  }
  
  
   def printProcess(line: String): Unit = {
    println("===========================================================")
    println(line)
    println("===========================================================")
  }

  @throws(classOf[FileNotFoundException])
  def createReaderFor(inputFile: File): BufferedReader = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr, 1024)
    br
  }

   @throws(classOf[FileNotFoundException])
   def createWriterFor(outputFile: File):BufferedWriter={
    val fos = new FileOutputStream(outputFile)       
    val bos = new BufferedOutputStream(fos)      
    val osr = new OutputStreamWriter(bos)    
    val br = new BufferedWriter(osr)    
    br
   }
}
