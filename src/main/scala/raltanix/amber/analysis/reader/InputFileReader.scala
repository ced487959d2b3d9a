/*
 * Reads every line of an input file through parseLine and returns the file paths and atom
 * selections it gathered.
 */
package raltanix.amber.analysis.reader

import java.io._

class InputFileReader extends InputFileReader_Base {

  def read (file:File): Result = { 

      
       val br:BufferedReader = createReaderFor (file)

      var isEnded = false
      var line:String = null
      var buffer:StringBuffer = new StringBuffer()
      line = br.readLine()
      while (line != null){
        
          buffer.append(line)
          buffer.append("\n")
        line = br.readLine()
      }
      br.close()
      
        
        val lineArray = buffer.toString().split("\n")
        lineArray.foreach ( parseLine )
          
      // These fields are never reset, so a second read appends to the earlier selections.
      return (prmtopFile, mdcrdFile, atomSelections)
     
    
    }
   
  
  
   
  
}
