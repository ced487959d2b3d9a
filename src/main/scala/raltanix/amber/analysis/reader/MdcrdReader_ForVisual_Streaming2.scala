/*
 * Streams atom coordinates from a fixed-width mdcrd text file one step at a time and hands each
 * step's selected atoms to a trajectory renderer. run calls readWithBR, which drops the first
 * line, gathers exactly dataLengthPerStep characters per step from the text with line breaks
 * removed, and carries any overflow into the next step. Each step string is cut into 24-character
 * atom records at the selectedAtoms positions, and each record is parsed into a Crd. The resulting
 * map goes to passTrajectory. read is a character-by-character variant of the same loop, and both
 * stop at end of file or once the renderer reports it is disposed.
 */
package raltanix.amber.analysis.reader
import java.io.File
import raltanix.amber.analysis.types.crd.Crd
import raltanix.amber.analysis.visual.TrajectoryRenderer_MultiSampled4

/** Read mdcrd file and render trajectories for visualisation.
 *  Do not guarantee the calculation of full step.
 */
class MdcrdReader_ForVisual_Streaming2(atomNumber:Int = 0 , selectedAtoms:Array[Int], file:File, renderer:TrajectoryRenderer_MultiSampled4 ) extends GenericReader with Runnable {
  type Trajectory = Array[Map[Int,Crd]]
  private val unitLength = 8
  private val dimension  = 3 
  /**
   * Only printed; e.g. atomNumber 10 gives 30/10+2 = 5.
   */
  private val readingStep = (atomNumber*3)/10 + 2
  /**
   * Characters per step, counting atomNumber + 1 records of three 8-character fields; atomNumber
   * 10 gives 11*3*8 = 264.
   */
  private val dataLengthPerStep = (atomNumber + 1)*dimension*unitLength 
  /**
   * Flips to false once the first step has been handed to a non-null renderer.
   */
  var isReadingFirstStep = true
  
  	override def run() {
		readWithBR(file)
	}
	
  def readWithBR(file:File){
    println("Line number for one step :" + readingStep)
    val br = createReaderFor(file)
    var isEnded = false
    // Overflow text from the line that completed the previous step; it opens the next step's
    // buffer so no characters are lost between steps.
    var remainBuffer = ""
    val readForOneStep = (any:Any) =>{
      var line = ""
      var buffer:StringBuffer = new StringBuffer()
      buffer.append(remainBuffer)
      // characters carried over from the previous step count towards this one
      var charNumber = buffer.length
      while (charNumber < dataLengthPerStep && line != null){
        line = br.readLine()
        if(line == null) {
          isEnded = true
        }else{
	        val assumedLength = buffer.length + line.length()
	        // E.g. with 250 of 264 characters buffered and a 20-character line, overLength is 6,
	        // so the first 14 characters finish this step and the last 6 become remainBuffer.
	        val overLength = assumedLength - dataLengthPerStep
	        if ( overLength > 0 ){
	          val lengthToBeAdded = line.length() - overLength
	          println("(Over portion) : " +remainBuffer )
	          remainBuffer = line.substring(lengthToBeAdded)
	          buffer.append(line.substring(0,lengthToBeAdded))
	          charNumber += lengthToBeAdded
	        }else{
	          buffer.append(line)
	          charNumber += line.length()
	          remainBuffer = ""
	        }
        }
      }
      buffer.toString()
    }
    var dummy:String = null
    try {
    // The first line is read and discarded before any step.
    dummy = br.readLine()
    var stepNumber = 0
    while(!isEnded) {
      val data = readForOneStep("OneStep")
      // A step that reached end of file but still gathered characters is processed once more,
      // after which the loop exits because isEnded is set.
      if( (isEnded && (data == null || data.length() == 0) ) || renderer.disposed ) {
        br.close()
        return
      }
      val crdString = cut4(data, 24)
      // Pairs the i-th extracted record with selectedAtoms(i) as its key; repeated atom indices
      // collapse to one map entry.
      val filteredAtom = crdString.zipWithIndex.map{x => (selectedAtoms(x._2),convert2Crd(x._1))}.toMap
      stepNumber += 1
      if( stepNumber % 1000 == 0 ) println("[MdcrdReader_ForVisual_Streaming] reading " + stepNumber + " step." )
      // Steps with no extracted atoms are not passed to the renderer.
      if(filteredAtom.size != 0 ) {
        passTrajectory(filteredAtom)
      }
    }
    } finally {
      br.close()
    }
  }
  
   def read(file:File){
    println("Line number for one step :" + readingStep)
    val br = createISReaderFor(file)
    var isEnded = false
    var dataOneStepMap = Map[Int,Crd]().empty  
    var beginIndex:Int = 0
    val readForOneStep = (any:Any) =>{
      var line:String  = null
      val buffer = new StringBuffer()
      var charNumber = 0
      var charBit = 0
      while (charNumber < dataLengthPerStep && charBit != -1){
        charBit = br.read()
        if( charBit != -1 ){
	        val character = charBit.asInstanceOf[Char].toString()
	        // Only '\n' is dropped; every other character, including '\r', counts towards the step
	        // length.
	        if( character != "\n"){
	        	
	        	buffer.append(character)
	        	charNumber = charNumber + 1
	        }
        }else{
          //Last line has been found.
          charNumber = dataLengthPerStep //to finish read data
          isEnded = true
        }
      }
      buffer.toString()
    }
    val skipOneLine = (any:Any) => {
      var charNumber = 0
      var character:String = ""
      var done = false
      while (charNumber < dataLengthPerStep && !done ){
       if( character == "\n") {
         done = true
       }else{
         val charBit = br.read()
         if( charBit == -1 ) done = true
         else character = charBit.asInstanceOf[Char].toString()
       }
      }
      // True when a newline was reached, false on end of file; the caller ignores the result.
      character == "\n"
    }
    var dummy:String = null
    skipOneLine("Dummy") //dummy data to skip.
    var stepNumber = 0
    while(!isEnded) {
      val data = readForOneStep("OneStep")
      if( (isEnded && (data == null || data.length() == 0) ) || renderer.disposed ) {
        br.close()
        return
      }
      val crdString = cut4(data, 24)
      val filteredAtom = crdString.zipWithIndex.map{x => (selectedAtoms(x._2),convert2Crd(x._1))}.toMap
      stepNumber += 1
      if( stepNumber % 1000 == 0 ) println("[MdcrdReader_ForVisual_Streaming] reading " + stepNumber + " step." )
      if(filteredAtom.size != 0 ) passTrajectory(filteredAtom)
    }
    br.close()
  }
  
  
  
   def passTrajectory(trajOneStep:Map[Int,Crd]){
     // With a null renderer the step is dropped.
     if( renderer != null){
        renderer.appendTrajectory( trajOneStep )
        if( isReadingFirstStep ){
          isReadingFirstStep = false
        }
     }
  }
  def convert2Crd(data:String):Crd = {
    val crdString = cut(data,8) //x, y, z
    val crd = crdString.map{x => x.toDouble}
    Crd(crd(0),crd(1),crd(2))
  }
  def cut2(line:String, step:Int): Array[String] ={
    // Consecutive step-sized slices, the last possibly shorter; e.g. 20 characters with step 8
    // give lengths 8, 8 and 4.
    val beginRange = Array.range(0,line.length,step)
    val endRange = beginRange.map(x => x + step)
    var result:Array[String] = Array.empty
    for ( i <-0 until beginRange.length) {
      val begin = beginRange(i)
      val end   = endRange(i)
      result = result :+ line.slice(begin, end)
    }
    result
  }
  
  def cut3(line:String, step:Int):Array[String]={
    val length = line.length()
    var result:Array[String] = Array.empty
    var begin = 0
    var end   = step
    while ( end < length){
      result = result :+ line.substring(begin, end)
      begin = begin + step
      end   = end   + step
    }
    result
  }
  
  def cut4(line:String, step:Int):Array[String]={
    var result:Array[String] = Array.empty
    
    for ( selectedAtom <- selectedAtoms){
      // Atom k's record starts at k*step; with step 24, atom 2 covers characters 48 to 71 and is
      // kept only when the data is longer than 72 characters.
      val begin = selectedAtom * step
      val end   = begin + step
      //Miss occurs at the end part of snapshot.
      if( end < line.length())
      result = result :+ line.substring(begin, end)
    }
    result
  }
}
