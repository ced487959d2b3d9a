package raltanix.tinker.converter.guv;

object GUV2PLT_F {
  
    // Main method: starts a conversion for each given guv file path
  	def main (args: Array[String]) = {
  	  // Five or more arguments do nothing; one to four each get their own converter.
  	  if(args.length > 0) { if(args.length < 5) args.foreach{ arg => execProcess(arg) } }
  	  else {
        println("[Error]Command line arguments should be like below.")
        println("(e.g) scala -classpath (classpath) main.GUV2PLT  (guv file path) ")
      }
  	}
  	
  	// Execute process simultaneously
  	def execProcess(arg: String){
  	  
  		val converter = new GuvConverter_F(arg)
  		val newThread = new Thread(converter)
  		// Not joined; the JVM exits only after every conversion thread ends.
  		newThread.start
  	}
  	
}
