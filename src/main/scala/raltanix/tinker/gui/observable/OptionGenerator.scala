/*
 * Writes the option (.ini) file that records the user, the date and the run settings into the run
 * folder taken from the output file name. When a loaded option file still exists and has not been
 * edited since, it is copied there and its User: and Date: lines are refreshed. Otherwise a new
 * file is built from the InfoContainer's settings. Either way the stdout of the external command
 * (cp or wc -l) goes to a log beside the outputs. An IOException is only printed and leaves the
 * error code as it was, so the batch may still go on to PDB generation.
 */
package raltanix.tinker.gui.observable

import raltanix.tinker.gui.storage.InfoContainer;

import java.io.{BufferedReader, BufferedWriter, InputStream, InputStreamReader, File, FileInputStream, OutputStreamWriter, FileOutputStream, IOException};

import java.util.Calendar;

class OptionGenerator(_guiInfo:InfoContainer) extends ProgramObservable(_guiInfo)
{
  override def run()
  {
    setFirstStatus(true);
    setChanged();
    notifyObservers();
    setChanged();
    loadFile(); 
    setLastStatus(true);
    setChanged();
    notifyObservers();
  }
  
  private def loadFile()
  {
    try 
    {  
      br=null;
        try {
          val modifiedOption:Boolean=guiInfo.modifiedAfterLoadingOptionFile;
          val optionFile:File=guiInfo.getOptionFile
          val runtime:Runtime=Runtime.getRuntime();
          var process:Process=null;//création du process
          // All three conditions must hold for the copy path; a missing, unloaded or edited option
          // file leads to a freshly generated one.
          if(optionFile!=null&&optionFile.exists&&(!modifiedOption))
          {
            //If option file is loaded and never modified
            val newFilePath:String=guiInfo.getOutputFileName.substring(0,guiInfo.getOutputFileName.lastIndexOf("/")+1)+"/"+optionFile.getName;
             
            process=runtime.exec(Array("cp", "-p", optionFile.getAbsolutePath, newFilePath));
            // Waits for the copy to finish before it is read back below.
            process.waitFor();
            
            // Temporary file for the rewritten text: opt.ini becomes opt2.ini, and a name without
            // .ini just gets 2 appended.
            val newOutputFile:File=new File(if(newFilePath.indexOf(".ini")>(-1)) newFilePath.replace(".ini","2.ini") else newFilePath+"2");
            val bR:BufferedReader=new BufferedReader(new InputStreamReader(new FileInputStream(newFilePath)));
            val bW:BufferedWriter=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newOutputFile)));
            var line:String="";
            var outputLine:String="";
            val userName:String=System.getenv("USER");
            var hostName:String=System.getenv("HOSTNAME");
            // A missing HOSTNAME becomes empty, giving User:name@, while a missing USER is written
            // as the text null.
            if(hostName==null)
            {
                hostName="";
            }
            val userBuffer:String="User:"+userName+"@"+hostName+"\n";
            //Affichage de la date
            val cal1:Calendar=Calendar.getInstance();
            var dateBuffer:String="Date:"+String.valueOf(cal1.get(Calendar.YEAR));
            dateBuffer=dateBuffer+"/"+String.valueOf(cal1.get(Calendar.MONTH)+1);
            dateBuffer=dateBuffer+"/"+String.valueOf(cal1.get(Calendar.DAY_OF_MONTH))+"\n";
            line=bR.readLine();
            while(line!=null)
            {
      
                // Any line containing User: is replaced whole by the current user line. This is
                // checked before Date:, so a line holding both becomes the user line.
                if(line.indexOf("User:")>(-1))
                {
                    outputLine+=userBuffer;
                }
                else if(line.indexOf("Date:")>(-1))
                {
                    outputLine+=dateBuffer;
                }
                else
                {
                    outputLine+=line+"\n";
                }
                line=bR.readLine();
            }
            // Missing tags are prepended, Date first and then User, so a file with neither starts
            // with the User line and then the Date line.
            if(outputLine.indexOf("Date:")==(-1))
            {
                outputLine=dateBuffer+outputLine;
            }
            if(outputLine.indexOf("User:")==(-1))
            {
                outputLine=userBuffer+outputLine;
            }
            bR.close();
            bW.write(outputLine);
            bW.close();
            // Moves the rewritten file over the copy so the copied path holds the refreshed text.
            newOutputFile.renameTo(new File(newFilePath));
          }
          else 
          {
              var buffer:String="";
              val userName:String=System.getenv("USER");
              var hostName:String=System.getenv("HOSTNAME");
              if(hostName==null)
              {
                  hostName="";
              }
              val userBuffer:String="User:"+userName+"@"+hostName+"\n";
              //Affichage de la date
              val cal1:Calendar=Calendar.getInstance();
              var dateBuffer:String="Date:"+String.valueOf(cal1.get(Calendar.YEAR));
              dateBuffer=dateBuffer+"/"+String.valueOf(cal1.get(Calendar.MONTH)+1);
              dateBuffer=dateBuffer+"/"+String.valueOf(cal1.get(Calendar.DAY_OF_MONTH))+"\n";
              
              val inputBuffer:String="InputFile:"+guiInfo.getFileName+"\n";
              val paramBuffer:String="ParameterFile:"+guiInfo.getParameterFilePath+"\n";
              val chainListBuffer:String="ChainToBeProcessed:"+guiInfo.getChainListToBeProcessed+"\n";
              val shouldTranslate:Boolean=guiInfo.shouldTranslate;
              val translationBuffer:String=if (shouldTranslate) "ShouldTranslateAtom:Yes\n" else "ShouldTranslateAtom:No\n";
              val allowsAutoTranslation:Boolean=guiInfo.allowsAutoTranslation;
              val autoTranslationBuffer:String=if(allowsAutoTranslation) "UseAutoTranslation:Yes\n" else "UseAutoTranslation:No\n";
              // The last field has no trailing newline, so the file has eight lines but only seven
              // line ends.
              val translationVectorBuffer:String="TranslationVector:"+guiInfo.getTranslationVectX+","+guiInfo.getTranslationVectY+","+guiInfo.getTranslationVectZ;
              buffer=userBuffer+dateBuffer+inputBuffer+paramBuffer+chainListBuffer+translationBuffer+autoTranslationBuffer+translationVectorBuffer;
                
              // The name comes from the output name and the chain list: /w/run_a/a with chains AB
              // gives /w/run_a/a_AB.ini.
              val writer:BufferedWriter=new BufferedWriter(new OutputStreamWriter( new FileOutputStream(guiInfo.getOutputFileName+"_"+guiInfo.getChainListToBeProcessed+".ini")));
              writer.write(buffer);
              writer.close();
              // wc -l counts newline characters, so it reports 7 for this file; its stdout becomes
              // the log text.
              process=runtime.exec(Array("wc", "-l", guiInfo.getOutputFileName+"_"+guiInfo.getChainListToBeProcessed+".ini"));
          }
          var is:InputStream=null;//InputStream du processus
          // Here process is the cp from the copy path, which has already ended, or the wc from the
          // new-file path.
          is=process.getInputStream();//get information from the standart out put
          is=process.getInputStream();//get information from the standart out put
          br=new BufferedReader(new InputStreamReader(is),512);
          // The log path is the output name plus -optionGenerator.log, for example
          // /w/run_a/a-optionGenerator.log.
          bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(guiInfo.getOutputFileName+"-optionGenerator.log")));
          line=br.readLine();
          while(line!=null)
          {
                bw.write(line+"\n");
                line=br.readLine();
          }
          if(process!=null)
          {
              process.waitFor();
          }
          bw.close();
          br.close();
        } 
        catch { case ioe: IOException => ioe.printStackTrace() }
    } 
  }
}
