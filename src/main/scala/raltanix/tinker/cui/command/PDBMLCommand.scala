/*
 * Handles three console commands that pass PDBML files to converter classes. Each handler splits
 * its argument string into tokens and checks the token count. On a correct count it resolves file
 * tokens through fileOf and calls runConverter with a converter class name, then absolute paths
 * and, for cut and extract, a chain string. A wrong count prints an error, a usage line looked up
 * in optionForAvailableCommands, and an example. pdbmlCommands maps each command name to its
 * handler, and optionForPDBMLCommands holds the matching usage text.
 */
package raltanix.tinker.cui.command

import java.io.File

import scala.collection.immutable.HashMap
import scala.sys.process.stringToProcess

trait PDBMLCommand extends CommandBase {
  def cutPDBML(arg: String) {
    
    // Splits on runs of one to twenty spaces; a leading space or a run longer than twenty yields
    // empty tokens, which the filter drops, so "1rvb.xml   AB" gives exactly two tokens.
    val argArray : Array[String] =arg.split("""[ ]{1,20}""").filter(_!="")
    val numberOfParameter = argArray.length
     
    numberOfParameter match { 
      case 2  =>  {
           
             val firstParam  = argArray(0)
             val secondParam = argArray(1)    
              
        	 val inputFile = fileOf(firstParam)
        	 val chain     = secondParam     
        	 runConverter("raltanix.tinker.converter.pdbml.xml.PDBMLCutter", inputFile.getAbsolutePath(), chain)
         
      }
      case _ => { 
       	  println("[Error]Invalid number of argument!!")
		  println("[format]")
		  println("cutPDBML"+optionForAvailableCommands.get("cutPDBML").getOrElse(""))
		  println("[e.g.]")
		  println("cutPDBML   1rvb.xml    AB")     
    
      }
       
    }   
    
  }
  
  def appendPDBML(arg: String) {
    
     val argArray : Array[String] =arg.split("""[ ]{1,20}""").filter(_!="")
     if  (argArray.length ==3){ 
        
        // Argument order is first input, second input, then output path, matching the usage text.
        runConverter("raltanix.tinker.converter.pdbml.xml.PDBMLCombiner", fileOf(argArray(0)).getAbsolutePath,
    		fileOf(argArray(1)).getAbsolutePath,
            fileOf(argArray(2)).getAbsolutePath)
        
     }else {
       
       println("[Error]Invalid number of argument!!")
       println("[format]")
	   println("appendPDBML"+optionForAvailableCommands.get("appendPDBML").getOrElse(""))
	   println("[e.g.]")
	   println("appendPDBML   1rvb_A.xml 1rvb_B.xml  1rvb_AB.xml")
       
     }
   }

  def extractPDBML(arg : String){
  
    val argArray : Array[String] =arg.split("""[ ]{1,20}""").filter(_!="")
    val numberOfParameter = argArray.length
     
    numberOfParameter  match {
    case 2 => {
       
      val firstParam  = argArray(0)
      val secondParam = argArray(1)
      // Newlines are stripped from both tokens because the split only breaks on spaces, so a
      // trailing newline would otherwise stay inside the last token.
      val inputFile = fileOf(firstParam.replace("\n",""))
      val chains=secondParam.replace("\n","")
       
      runConverter("raltanix.tinker.converter.pdbml.xml.PDBMLExtracter", inputFile.getAbsolutePath(), chains)
	           
      
    }
    case _ => { 
       println("[Error]Invalid number of argument!!")
       println("[format]")
	   println("extractPDBML"+optionForAvailableCommands.get("extractPDBML").getOrElse(""))
	   println("[e.g.]")
	   println("extractPDBML   1rvb.xml    AB")       
 
    }
       
    }

  
  }	
  

  val pdbmlCommands = HashMap[String,(String) => Unit]("cutPDBML"->{argument =>cutPDBML(argument)},
		  											   "appendPDBML"->{argument => appendPDBML(argument)},
		  											   "extractPDBML" ->{argument =>extractPDBML(argument)})
   
  val optionForPDBMLCommands = HashMap[String,String]("cutPDBML"->"  [pdbml file path]  [chain name to be generated] "						,
		  										  "appendPDBML"->" [1st PDBML file path]  [2nd PDBML file path]  [output PDBML file path]",
		  										  "extractPDBML"-> "  [pdbml file path]  [chains to be extracted] ")
}
