/*
 * Splits a whitespace-delimited grid data file into one text file per solvent site. readGuv reads
 * the box sizes and grid counts, skips the atom lines, reads the site count and opens one writer
 * per site. It writes a three-line header to each writer, then deals the remaining values out in
 * order across the writers, so value i goes to site i mod n. run calls readGuv on the constructor
 * path, and solventSiteNumber is set partway through reading, so getSolvNumber is meaningful only
 * after that.
 */
package raltanix.tinker.converter.guv.pltn

import java.io.BufferedInputStream
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter

class PLTN(_inFilePath:String)extends Runnable{

      private[this] val numberPattern = """[-]{0,1}[0-9]{1,}[.]{0,1}[0-9]{0,}(e|d|f){0,1}""".r
      private[this] val intPattern = """^{0,1}[0-9]{1,}$""".r
      private[this] val inputFilePath = _inFilePath
      var solventSiteNumber:Int = 0

      override def run(): Unit = {
         readGuv(inputFilePath)
      }

      /**
       * Wraps the file in buffered byte and character layers; OutputStreamWriter is built without
       * a charset, so the platform default encoding applies. The caller must close the returned
       * writer.
       */
      def createBufferedWriterFor(outputFilePath:String):BufferedWriter = {
        val fos = new FileOutputStream(outputFilePath)
        val bos = new BufferedOutputStream(fos)
        val osr = new OutputStreamWriter(bos)
        val bw = new BufferedWriter(osr)
        bw
      }

      def readGuv(filePath:String):Unit = {
         println("Start reading guv file");

         val fis:FileInputStream = new FileInputStream(filePath)
         val bis:BufferedInputStream = new BufferedInputStream(fis)
         val isr:InputStreamReader = new InputStreamReader(bis)
         val br:BufferedReader = new BufferedReader(isr)
         
         val boxLine:String = br.readLine()
         val boxSize = createDoubleArrayFrom(boxLine);

         val gridLine:String = br.readLine();
	 val gridNum3d = createIntArrayFrom(gridLine)
         var grideNumTotal:Int = gridNum3d reduceLeft {_ * _}
         
         // The header is identical for every site: the fixed first line, the grid counts in
         // reverse axis order, then the bounds built by processGridAndBox.
         val header:Array[String] = Array(
           "3 200",
           gridNum3d.reverse mkString " ",
           processGridAndBox(gridNum3d, boxSize))
         
         val atomNumberLine = br readLine()
         // Spaces are stripped before parsing, so " 12 " becomes 12; any other non-digit text
         // makes toInt throw NumberFormatException.
         val atomNumber = atomNumberLine.replace(" ", "").toInt
         
         var buffer:String = null
         // Atom lines are read only to move past them; if the file ends early, the reader is
         // closed and the index of the missing line is reported.
         for(dummy <- 0 until atomNumber){
            buffer = br readLine()
            if(buffer == null){
              br close();
              throw new Exception("Guv File is imcompleted at line "+  dummy +"!!")
            }
         }
        
         // create output file writers
         val lastDotIndex = filePath.lastIndexOf(".")
         // Takes everything from the last dot, so "run.guv" gives ".guv" and outputs named
         // "run-0.txt", "run-1.txt". A path with no dot makes substring(-1) throw.
         val extension:String = filePath.substring(lastDotIndex)
         val solvSiteNumberLine = br.readLine()
         solventSiteNumber = solvSiteNumberLine.replace(" ", "").toInt
         
         val writers = for{
           index <- 0 until solventSiteNumber
         } yield createBufferedWriterFor(filePath.replace(extension, "-"+index+".txt"))

         // write header part
         writeHeader(writers, header)
         
         val firstGuvLine:String = br.readLine();
         val secondGuvLine:String = br.readLine();
         val thirdGuvLine:String = br.readLine();
         val fourthGuvLine:String = br.readLine();

         val firstLineData:Array[String] = createStringArrayFrom(firstGuvLine)
         val secondLineData:Array[String] = createStringArrayFrom(secondGuvLine)
         val thirdLineData:Array[String] = createStringArrayFrom(thirdGuvLine)
         val fourthLineData:Array[String] = createStringArrayFrom(fourthGuvLine)
	 
	 val oneLineDataNum = firstLineData.length;
         val twoLineDataNum = oneLineDataNum + secondLineData.length;
         val threeLineDataNum = twoLineDataNum + thirdLineData.length;
         val fourLineDataNum = threeLineDataNum + fourthLineData.length;
         
         val siteNumber = solventSiteNumber
         
         // Finds how many of the first four data lines together hold exactly one value per site.
         // For example, with 6 sites and lines of 3 values, the first two lines sum to 6, so the
         // result is 2. If no prefix matches, it falls back to 1.
         val lineNumFor1Guv:Int =oneLineDataNum match {
           case sn:Int if sn == siteNumber => 1
           case _ => twoLineDataNum match {
	     case sn:Int if sn == siteNumber => 2
             case _ => threeLineDataNum match {
               case sn:Int if sn == siteNumber => 3
               case _ => fourLineDataNum match {
                 case sn:Int if sn == siteNumber => 4
                 case _ => 1
               }}}
         }
         
         // write first line (4) guv raw data to file 
        
         var bigBuffer = new StringBuilder();

	 lineNumFor1Guv match{
	   case 1 => 
                   writeToText(writers, firstLineData);
		   writeToText(writers, secondLineData)
		   writeToText(writers, thirdLineData)
		   writeToText(writers, fourthLineData)
		   
	   case 2 => 
		   writeToText(writers, firstLineData++secondLineData)
		   writeToText(writers, thirdLineData++fourthLineData)
		   
	   case 3 => 
		   val tmpData = firstLineData++secondLineData++thirdLineData
		   writeToText(writers, tmpData)
		   // With three lines per set, the fourth line starts the next set, so it is held back and
		   // written with the following batch.
		   bigBuffer.append(fourthGuvLine).append(" ")
		   
	   case 4 => 
		   val tmpData = firstLineData++secondLineData++thirdLineData++fourthLineData
		   writeToText(writers, tmpData)

	   case _ =>
	 }

	 // write other guv raw data to file 
         val gUVDataNumber0 = 4;
         var gUVDataNumber = gUVDataNumber0;
         // Lines are buffered and flushed in batches whose sizes are multiples of lineNumFor1Guv.
         // The counter starts at 4 for the lines already read, so with 1 line per set the first
         // flush happens when the counter reaches 32768, after 32764 lines.
         var criteria = lineNumFor1Guv * 32768;

         buffer = br readLine()
         while (buffer != null) {
            if (gUVDataNumber % criteria == 0) {
              val tmpData = createStringArrayFrom(bigBuffer.toString); // (2^10)*32 = 32768
              writeToText(writers, tmpData);
              bigBuffer = new StringBuilder();
            }
            bigBuffer.append(buffer).append(" ");
            gUVDataNumber = gUVDataNumber + 1;
            buffer = br.readLine();
         }

         // Writes the final partial batch left after the last full flush.
         if(bigBuffer.length > 0){
           val tmpData = createStringArrayFrom(bigBuffer.toString); 
           writeToText(writers, tmpData);
           bigBuffer = null; //  free the space
         }

         writers foreach{ _.close()}
         br.close();
      }

      // Returns 0 until readGuv has parsed the site-count line.
      def getSolvNumber():Int = {
        solventSiteNumber
      }
      
      // For each axis, from last to first, emits -box/2 and (grid-2)/grid*box/2. For example, grid
      // 64 and box 32 give -16.0 and 15.5. Pairs are separated by a space, with none after axis 0.
      def processGridAndBox(gridList:Array[Int], boxList:Array[Double]):String = {
	val buffer = new StringBuilder
        for(index <- gridList.length-1 to 0 by -1){
	  val minusHalfGrid = -boxList(index)/2.0
	  val boxAndGrid = (gridList(index)-2.0)/(gridList(index))*boxList(index)/2.0
	  buffer.append(minusHalfGrid.toString).append(" ").append(boxAndGrid.toString)
	  index match{
            case 0 => ;
            case _ => buffer.append(" ")
	  }
	}
        buffer.toString;
      }

      // Replaces every "~" in the path, not just a leading one, with the user.home property.
      def getAbsolutePathFrom(path:String):String = {
        val userHomePath = System.getProperty("user.home");
        path.replace("~", userHomePath);
      }

      val createDoubleArrayFrom =  (line:String) => {
           line.split("[ ]{1,20}") filter {p => p !=""} filter {p => (numberPattern findFirstIn p) != None} map {x => x.toDouble}
      }

      val createIntArrayFrom = (line:String) => {
	 line.split("[ ]{1,20}") filter {p => p != ""} filter {p => (intPattern findFirstIn p) != None} map {x => x.toInt}
      }

      val createStringArrayFrom = (line:String) => {
	 line.split("[ ]{1,20}") filter {p => p!=""} 
      }
      
      // distributes the values round-robin over the writers
      val writeToText = (writers:IndexedSeq[java.io.BufferedWriter], lines:Array[String])=> {
	for(wIndex <- 0 until writers.length){
	  // Picks indices wIndex, wIndex+n, wIndex+2n and so on. For example, with 2 writers and 5
	  // values, writer 0 gets 0, 2 and 4, and writer 1 gets 1 and 3. Indexing restarts at 0 on
	  // each call, so values stay with the right site only when every batch holds whole sets.
	  val validLineIndices = Array.range(wIndex, lines.length, writers.length)
	  for(index <- validLineIndices){
            writers(wIndex).write(lines(index))
            writers(wIndex).newLine();
            writers(wIndex).flush();
          }
        }
      }
      
      val writeHeader = (writers:IndexedSeq[java.io.BufferedWriter], header:Array[String]) => {
	 writers foreach {
	   writer => 
           header foreach{
            line => writer.write(line);
                    writer.newLine(); 
                    writer.flush();
           }
	 }
      }

}
