/*
 * Prepares the run folder for one input. It builds the folder path from the output directory, the
 * directory prefix and the last part of the output name, and creates the folder if it is absent.
 * It then copies the input file into the folder with cp -p, logging cp's stdout. On success it
 * points the InfoContainer's input file name and output file name into that folder for the later
 * steps. Observers are notified at start and end, and once in between when the folder already
 * existed.
 */
package raltanix.tinker.gui.observable

import raltanix.tinker.gui.storage.InfoContainer

import java.io.{File, BufferedReader, BufferedWriter, InputStream, InputStreamReader, OutputStreamWriter, FileOutputStream, IOException};

import java.util.Calendar;

class MkDir(_guiInfo:InfoContainer) extends ProgramObservable(_guiInfo)
{ 
  /**
   * Set to true only by loadFile, and only when the run folder already existed, just before the
   * middle notification.
   */
  private var middleStatus:Boolean =false;
  var dirs:File=null;
  
  def getMiddleStatus():Boolean=
  {
    return middleStatus;
  }
  
  def setMiddleStatus(x:Boolean)
  {
    middleStatus=x;
  }
  
  override def run()
  {
    setFirstStatus(true);
    setChanged();
    notifyObservers();
    loadFile();
    setLastStatus(true);
    setChanged();
    notifyObservers();
  }
  
  def loadFile()
  {
    try 
		{	
        // Clears any earlier error code, since the batch runner gates every later step on this
        // code.
        guiInfo.setErrorCode(0);
        br=null;
        var is:InputStream=null;//InputStream du processus
				//Affichage de la date
				val cal1:Calendar=Calendar.getInstance();
				var date:String="";
				// The month needs +1 because Calendar.MONTH counts from 0, and no field is zero
				// padded, so this prints something like 3/7 9:5.
				date=String.valueOf(cal1.get(Calendar.MONTH)+1);
				date=date+"/"+String.valueOf(cal1.get(Calendar.DAY_OF_MONTH));
				date=date+" "+String.valueOf(cal1.get(Calendar.HOUR_OF_DAY));
				date=date+":"+String.valueOf(cal1.get(Calendar.MINUTE));
				println("Date:"+date);
				try
				{
          // After a first run the output name is a full path into the last folder: only its last part
          // names the folder.
          val outputName:String=new File(guiInfo.getOutputFileName).getName
          val runtime:Runtime=Runtime.getRuntime(); //création du process
          // Plain concatenation: output dir /w/, prefix run_ and output name a give the folder
          // /w/run_a, with the log at /w/run_a/a-mkdir.log.
          dirs =new File(guiInfo.getOutputDir()+guiInfo.getDirectoryPrefix+outputName);
          if(!dirs.exists())
          {
            dirs.mkdirs();
          }
          else
          {
            setMiddleStatus(true);
            setChanged();
            notifyObservers();
          }	
					val process:Process=runtime.exec(Array("cp", "-p", guiInfo.getFileName, guiInfo.getOutputDir+guiInfo.getDirectoryPrefix+outputName));
					is=process.getInputStream();//get information from the standart out put
					is=process.getInputStream();//get information from the standart out put
					br=new BufferedReader(new InputStreamReader(is),512);
					bw=new BufferedWriter(new OutputStreamWriter(new FileOutputStream(guiInfo.getOutputDir+guiInfo.getDirectoryPrefix+outputName+"/"+outputName+"-mkdir.log")));
					// Stdout is read to EOF before waitFor so cp cannot stall on a full pipe.
					line=br.readLine();
          while(line!=null)
					{
						bw.write(line+"\n");
						line=br.readLine();
					}
					var exitCode:Int=0;
					if(process!=null)
					{
            exitCode=process.waitFor();
          }		
					bw.close();
					br.close();
					// A nonzero exit is still accepted when the file is already in the folder;
					// otherwise cp's exit code becomes the error code and the names stay
					// unchanged.
					if(exitCode!=0 && !new File(dirs, guiInfo.getFileNameWithoutPath).exists)
					{
						guiInfo.setErrorCode(exitCode);
						return;
					}
					guiInfo.setFileName(guiInfo.getOutputDir+guiInfo.getDirectoryPrefix+outputName+"/"+guiInfo.getFileNameWithoutPath);
          guiInfo.setOutputFileName(guiInfo.getOutputDir+guiInfo.getDirectoryPrefix+outputName+"/"+outputName);
          println("Input file : "+guiInfo.getFileName+"\nOutput file name prefix : "+guiInfo.getOutputFileName+"\n");
				} 
        catch { case ioe: IOException => ioe.printStackTrace(); guiInfo.setErrorCode(1) }
		} 
	}
}
