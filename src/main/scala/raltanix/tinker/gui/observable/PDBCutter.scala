/*
 * Splits the open PDB file by chain by launching the class raltanix.tinker.converter.pdb.PDBCutter
 * in a separate scala process, passing the file name and the chain string as arguments. Its output
 * is logged to <output>-pdbCutter.log, and run notifies observers before and after, as the other
 * converters do.
 */
package raltanix.tinker.gui.observable

import java.io.BufferedReader
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStreamReader
import java.io.OutputStreamWriter

import raltanix.tinker.gui.storage.InfoContainer

/**
 * This class cuts the PDB file by chain.      
 * @param _guiInfo Storage for GUI information
 */
class PDBCutter(_guiInfo : InfoContainer) extends ProgramObservable(_guiInfo) {

  override def run : Unit = {
    setFirstStatus(true)
    setChanged()
    notifyObservers()
    setChanged()
    loadFile()
    setLastStatus(true)
    setChanged()
    notifyObservers()
  }

  private def loadFile() : Unit = {
    br = null
    
    // ST_HOME is normalised to end in a slash, so /home/st becomes /home/st/ and the jar resolves
    // to /home/st/jar/scala-tinker.jar.
    val ST_HOME = System.getenv("ST_HOME") match {
      case null => ""
      case x if x.last == '/' => x
      case x if x.last != '/' => x + "/"
      case _ => ""
    }
    // Without ST_HOME nothing is launched, yet run still sets lastStatus and notifies, so
    // observers see completion.
    if("".equals(ST_HOME)){
      println("[Error] Variable does not exist!!")
      println("Please set ST_HOME as env variable kile bellow ")
      println("(e.g.)")
      println(" ST_HOME=/home/john/scalaTinker")
      println("export ST_HOME")
      return
    }
    val pwdFile : File = new File(ST_HOME+"jar/scala-tinker.jar")
    
    try {
      val runtime : Runtime = Runtime.getRuntime()
      val process : Process = runtime.exec(Array("scala", "-classpath", pwdFile.getAbsolutePath(), "raltanix.tinker.converter.pdb.PDBCutter", this.guiInfo.getFileName, this.guiInfo.getChainListToBeProcessed))
      val is = process.getInputStream()
      br = new BufferedReader(new InputStreamReader(is), 512)
      bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(this.guiInfo.getOutputFileName + "-pdbCutter.log")))

      // Draining stdout before waitFor keeps the child from stalling on a full pipe; an
      // IOException is only printed.
      line = br.readLine()
      while (line != null) {
        bw.write(line+"\n")
        line = br.readLine()
      }

      if(process != null){
        process.waitFor()
      }
      bw.close()
      br.close()
    } catch {
      case e:IOException => e.printStackTrace()
    }
  }

}
