/*
 * Sample user commands: one echoes its argument or the argument count, the other runs ifconfig or
 * ipconfig by operating-system name; both are registered in userDefinedCommands.
 */
package raltanix.tinker.cui.command

import scala.collection.immutable.HashMap
import scala.sys.process.stringToProcess
/**
 * Example of User defined methods
 * 
 */
 
trait UserDefinedCommand extends CommandBase { 
  
  def testMethod(arg : String){
     
    // Splits on single spaces and drops empty tokens, so "a  b" gives two tokens; no tokens prints
    // nothing.
    val argArray : Array[String] =arg.split(" ").filterNot(_.equals(""))
    val length=argArray.length
    
    length match {

    case 1 => {
          
      val firstParam  = argArray(0)
      println(firstParam)
    }
    case _ =>if(length>1) println("Number of arguments is "+length) 
       
    }
     
  }     
  
  def testMethod2(){
    
    val winPattern = """(Windows).*""".r     
    
    // Each ! runs the shell-prefixed command and yields its exit code; a name starting with
    // Windows takes ipconfig, and any other name takes ifconfig.
    val exitStatus = osName match {
      
      case "Linux" =>(shell + "ifconfig").!
      case winPattern(morphing) => (shell + "ipconfig").!
      case _  => (shell + "ifconfig").!
    }
    
  }     
  
  val userDefinedCommands = HashMap[String,  String => Unit ] ("testCommand"->{argument => testMethod(argument)},
                                                               "testCommand2"->{argument => testMethod2()})
   
  val optionForUserDefinedCommands = HashMap[String,String]("testCommand"-> "[option] [file name]",
                                                            "testCommand2"-> "")

}
