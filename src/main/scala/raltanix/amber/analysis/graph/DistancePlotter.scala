/*
 * Draws a distance-versus-frame chart as a colour EPS file by running gnuplot as a child process.
 * The main method reads the data path, the output path and an optional y-tick step from the
 * command line, then calls plotDataWith. plotDataWith reads the column labels from the data file's
 * header line, builds one gnuplot plot clause per label, and saves the full command script beside
 * the output. It then streams that script into gnuplot's standard input.
 */
package raltanix.amber.analysis.graph

import java.io._
import scala.sys.process.ProcessIO
import scala.sys.process.stringToProcess
import scala.concurrent.SyncVar
import scala.io.Source

object DistancePlotter extends Plotter_Base{
  override var ytics = 5.0

  def main(args: Array[String]): Unit = {
    if(args.size < 2){
      println("Invalid number of argument!!")
      println("(e.g.) exeAnglePlotter  1rvb.distance  1rvb_distance.eps")
      return
    }
    
    val beginTime = System.currentTimeMillis()
    var dataPath:String = ""
    var outputFilePath:String=null
    
    
    // The tick step is taken only from the last argument, and only if all of it matches the
    // numeric pattern; for example, "1rvb.distance out.eps 2.5" sets ytics to 2.5.
    val yticsArgument = pattern.findFirstIn(args.last)
    if(yticsArgument != None){
        ytics = yticsArgument.get.toDouble
        println(s"ytics changed to ${ytics}")
    }
    
    dataPath = args(0)
    outputFilePath = args(1)
    println("===[Ploting angle ]===")
     
    plotDataWith(dataPath,  outputFilePath)

    
   val endTime = System.currentTimeMillis()
   println(s"Process Time : ${endTime - beginTime}")
  }

  
  
  /**
 		 * Plot by using graph library 'gnuplot'
 		 */
 		def plotDataWith(dataPath:String, outputFilePath:String) = {
 		  
 		  //You can get label name from dat file header
 		  val dataLabelArray:Array[String] =getLabelNameFrom(dataPath);
 		  
 		  var dataList = "";
 		  // Column 1 holds the frame number, so label i is read from column i+2; labels A and B
 		  // give "'p' using 1:2 title "A" with lines linestyle 1,'p' using 1:3 ... linestyle 2;".
 		  for (i <- 0 until dataLabelArray.length) {
	 	    var labelName = dataLabelArray(i);
	 	    var column =i+2;
	 	   // Single quotes in the path are doubled so that it stays inside one gnuplot
	 	   // single-quoted string.
	 	   dataList += "'"+dataPath.replace("'", "''")+"' using 1:"+column+" title \""+labelName+"\" with lines linestyle "+(i+1);
	 	   if(i < dataLabelArray.length -1){
	 	    dataList += ",";
	 	   }else{
	 	    dataList += ";";
	 	   }
 		  }
 		   
 		   
 		  var inputBuffer:String  =""
 		  var errBuffer:String   =""
 		  
 		  val procBuilder:scala.sys.process.ProcessBuilder   =  "gnuplot"
 		  
 		  var pWriter:SyncVar[BufferedWriter]  = new SyncVar[BufferedWriter]();
 		  
 		  
 		  // The stdin callback runs on another thread, and the SyncVar hands its writer back;
 		  // pWriter.get blocks until it is there. Stdout and stderr are gathered with their
 		  // newlines turned into literal \n.
 		  val pIO = new ProcessIO(in=>pWriter.put(new BufferedWriter(new OutputStreamWriter(in))),
 		  						out=>inputBuffer += Source.fromInputStream(out).mkString.replace("\n", "\\n"),
 		  						err=>errBuffer   += Source.fromInputStream(err).mkString.replace("\n", "\\n")
 		  ) 
 		  
 		
 		  val process   = procBuilder.run(pIO);
 		  
 		  if (pWriter != null) {
 		    
 		    //If you use x11 terminal, please change 'postscript' to 'x11'
 		    // and, delete 'set output '{outputFilePath}';'
 		    var gnuplotCmd:String = "set size 0.6;set style line 1 linetype 10 "+
 		    		" linecolor rgbcolor 'red' linewidth 3; set style line 2 linetype 10 "+
 		    		" linecolor rgbcolor 'blue' linewidth 3;"+
 		    		"set style line 3 linetype 10  linecolor rgbcolor 'purple' linewidth 3;"+
 		    		"set style line 4 linetype 10  linecolor rgbcolor 'orange' linewidth 3;"+
 		    		"set style line 5 linetype 10  linecolor rgbcolor 'green' linewidth 3;"+
 		    		"set style line 6 linetype 10  linecolor rgbcolor 'black' linewidth 3;"+
 		    		 "set xlabel 'Frame';"+
	 		    	 "set ylabel 'Distance [A]';"+
	 		    	 "set key right bottom;"+
	 		    	 "set ytics "+ytics+";"+	  
	 		    	 "set terminal postscript enhanced color;"+
	 		    	 "set output '"+outputFilePath+"';"+
	 		    	 "plot "+
	 		    	 dataList;
 		    
 		    // Switching back to x11 and resetting the output makes gnuplot finish and release the
 		    // EPS file.
 		    gnuplotCmd += "set terminal x11;"+
 		    			  "set output;"
 		    			  
 		   // For example, out.eps becomes out.gnuplot; only ".eps" text is replaced.
 		   val commandFilePath =outputFilePath.replace(".eps", ".gnuplot")
 		   // Splitting on ";" lets outputGnuplotCommand write one statement per line.
 		   outputGnuplotCommand(gnuplotCmd.split(";"),commandFilePath)
  		    
 		    
 		    // The whole script goes in first, then "q" makes gnuplot quit; closing stdin sends end
 		    // of input, and exitValue waits until the process exits.
 		    pWriter.get.write(gnuplotCmd);
 			pWriter.get.flush();
 		    pWriter.get.write("q\n");
 		    pWriter.get.flush();
 		    pWriter.get.close();
 		    val result:Boolean = process.exitValue()==0
 		  }
 		  
 		}
 		  
 		  /**
 		 	* Get label names from data path
 		 	*/
 		def getLabelNameFrom(dataPath:String):Array[String] ={
 		    	// Only the first line is read, for example "#step #A #B".
 		    	val dataFile = new File(dataPath);
 		    	var br:BufferedReader  = createReaderFor(dataFile);
 		    	val header =  br.readLine();
 		    	br.close();
 		    	if(header != null){
 		    	  // "#step #A #B" becomes "#A#B" and then ["", "A", "B"]; the empty pieces are
 		    	  // dropped next.
 		    	  val labels = header.replace("#step", "").replace(" ", "").split("#");
 		    	  for( x <- labels) println(x);
 		    	  // Backslashes, double quotes and @ are escaped because each label is placed in a
 		    	  // double-quoted title under the enhanced terminal.
 		    	  val validLabels = for(x <- labels if x != "") yield (x.replace("\\", "\\\\").replace("\"", "\\\"").replace("@", "\\\\@")) ;
 		    	 return validLabels;
 		    	}else{
 		    	  // A file with no lines gives no labels, so dataList stays empty.
 		    	  return Array[String]();
 		    	}
		  }
   
}
