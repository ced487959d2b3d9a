/*
 * Opens buffered streams and readers on files, splits lines into fixed-width fields and converts
 * nanoseconds to seconds. Each create method opens a new FileInputStream, so the caller must close
 * what it returns, and the reader variants decode with the platform default charset.
 */
package raltanix.amber.analysis.reader

import java.io._

trait GenericReader {

  def createBufferedInputStreamFor(inputFile:File):BufferedInputStream = {
    
    	val fis = new FileInputStream( inputFile )
    	val bis = new BufferedInputStream( fis )
    			bis
    }

    
    def createReaderFor(inputFile:File):BufferedReader = {

    	val fis = new FileInputStream( inputFile )
    	val bis = new BufferedInputStream( fis )
    	val isr = new InputStreamReader( bis )
    	val br = new BufferedReader( isr, 1024 )
    	br
    }
    
    def createISReaderFor (inputFile:File):InputStreamReader = {
      
      val fis :FileInputStream = new FileInputStream (inputFile)
      val bis:BufferedInputStream = new BufferedInputStream ( fis, 1024 )
      val isr:InputStreamReader = new InputStreamReader (bis)
      return isr
      
    }
    
    
    // Fields start every step characters, and slice clamps the last end to the line length, so "ab
    // cd" with step 2 gives "ab", "c", "d" once spaces are removed.
    def cut (line:String, step:Int):Array[String] = {

    val beginRange = Array.range(0, line.length(), step)
    val endRange = beginRange.map (_ + step)

    var result = Array.empty[String]
    for (i <- 0 until beginRange.length ){

      val begin = beginRange(i)
      val end = endRange(i)

      result = result :+ line.slice(begin, end).replace(" ", "")
    }
    return result

  } 
    
 
 
    
  def convertNanoSecond2Second (duration:Double):Double = duration * 1e-9
  
  def printProcess (line:String) = {
    
    println ("===========================================================")
    println (line)
    println ("===========================================================")
    
  }
  
  
}
