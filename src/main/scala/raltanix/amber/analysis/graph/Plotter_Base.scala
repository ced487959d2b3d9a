/*
 * Shared helpers for plotters: buffered file readers and writers, a numeric pattern used to check
 * a y-tick argument, an abstract ytics setting, and a writer that saves gnuplot statements to a
 * command file.
 */
package raltanix.amber.analysis.graph

import java.io._

/**
 * Base trait of Plotter
 * 
 */
trait Plotter_Base {
  
  val lineSeparator:String = System.getProperty("line.separator")
  
  /**
   * Matches a whole string of digits with an optional dot and more digits, such as "5", "2.5" or
   * "3."; it does not match "-1" or ".5".
   */
  val pattern="^[0-9]{1,}[.]{0,1}[0-9]{0,}$".r
  
  /**
   * Left abstract so that each plotter supplies its own default; DistancePlotter uses 5.0.
   */
  var ytics : Double;
  
  /**
   * Create buffered reader for input file
   */
 final def createReaderFor(file:File): BufferedReader= {
   		// The streams use the platform's default character set.
   		val fis = new FileInputStream(file)
         val bis = new BufferedInputStream(fis)
         val isr = new InputStreamReader(bis)
         val br = new BufferedReader(isr);    
         return br;
   }
   
   	/**
   	 * Create buffered writer for output file
   	 */
   final def createWriterFor(file:File):BufferedWriter ={
         val fos = new FileOutputStream(file)
         val bos = new BufferedOutputStream(fos)
         val osw = new OutputStreamWriter(bos)
         // Closing the returned writer also closes the streams it wraps.
         val bw = new BufferedWriter(osw)
         return bw;
   } 
   final def createWriterFor(file:String):BufferedWriter ={
        val newFile = new File(file)
        createWriterFor(newFile);
   }
   
   	/**
 	 * Output gnuplot command file
 	 */
   final def outputGnuplotCommand(commands:Array[String],outFile:File) {
 	    var bw = createWriterFor(outFile);
 	    for (line <- commands) {
 	    	// Embedded newlines are removed and the ";" that split dropped is added back, so each
 	    	// command file line holds one complete statement.
 	    	bw.write(line.replace("\n", "")+";");
 	    	bw.newLine();
 	    }
 	    bw.close();
   }
   final def outputGnuplotCommand(commands:Array[String],outFile:String) {
 	   println("(Outputing gnuplot command file)")
 		val newFile = new File(outFile)
        outputGnuplotCommand(commands, newFile);
   }   
}
