/*
 * Runs the whole pipeline for one input from the GUI. The steps are, in order: set up the run
 * folder, cut the PDB, convert PDB to XYZ, append XYZ, translate XYZ, convert XYZ to 3D, write the
 * option file and, when enabled, generate a PDB. Each step is an observable task paired with its
 * own GUI observer. Every step reads and writes the one InfoContainer taken from the GUI, so the
 * paths and error code one step leaves are what the next step sees. Steps run one after another,
 * and the chain stops at the first step that leaves a nonzero error code.
 */
package raltanix.tinker.gui.observable

import raltanix.tinker.gui.RISMSWTGUIBase

import raltanix.tinker.gui.observer.MkDirObserver
import raltanix.tinker.gui.observer.PDBCutterObserver
import raltanix.tinker.gui.observer.XYZAppenderObserver
import raltanix.tinker.gui.observer.XYZTranslationObserver
import raltanix.tinker.gui.observer.PDB2XYZObserver
import raltanix.tinker.gui.observer.XYZ2ThreeDObserver
import raltanix.tinker.gui.observer.OptionGeneratorObserver
import raltanix.tinker.gui.observer.PDBGeneratorObserver

class BatchProcess(_gui:RISMSWTGUIBase) extends ProgramObservableG(_gui)
{  
  /**
   * Observers of the batch are told once with the first status set before any step runs, and once
   * with the last status set after runAllProcess returns.
   */
  override def run()
  {
    setFirstStatus(true);
    setChanged();
    notifyObservers();
    setChanged();
    runAllProcess();
    setLastStatus(true);
    setChanged();
    notifyObservers();
  }
  
  /**
   * Each step gets its own Thread, but join follows start straight away, so this method blocks
   * until that step ends and no two steps ever overlap.
   */
  def runAllProcess()
  {
    // Every observer is attached before any thread starts, so it also receives the step's first
    // notification.
    val mkdO:MkDirObserver=new MkDirObserver(gui);
    val mkd:MkDir=new MkDir(gui.getInfoContainer);
    mkd.addObserver(mkdO);
    
    val pdbCutO:PDBCutterObserver=new PDBCutterObserver(gui);
    val pdbCutter:PDBCutter=new PDBCutter(gui.getInfoContainer)
    pdbCutter.addObserver(pdbCutO);
    
    val pdbXYZO:PDB2XYZObserver=new PDB2XYZObserver(gui);
    val pdbXYZ:PDB2XYZ=new PDB2XYZ(gui.getInfoContainer)
    pdbXYZ.addObserver(pdbXYZO);
    
    val xyzAO:XYZAppenderObserver=new XYZAppenderObserver(gui);
    val xyzA:XYZAppender=new XYZAppender(gui.getInfoContainer)
    xyzA.addObserver(xyzAO);
    
    val xyzTO:XYZTranslationObserver=new XYZTranslationObserver(gui);
    val xyzT:XYZTranslation=new XYZTranslation(gui.getInfoContainer)
    xyzT.addObserver(xyzTO);
    
    val xyz3dO:XYZ2ThreeDObserver=new XYZ2ThreeDObserver(gui);
    val xyz3d:XYZ2ThreeD=new XYZ2ThreeD(gui.getInfoContainer)
    xyz3d.addObserver(xyz3dO);
    
    val oGeneratorO:OptionGeneratorObserver=new OptionGeneratorObserver(gui);
    val oGenerator:OptionGenerator=new OptionGenerator(gui.getInfoContainer)
    oGenerator.addObserver(oGeneratorO);
    
    val pGeneratorO:PDBGeneratorObserver=new PDBGeneratorObserver(gui);
    val pGenerator:PDBGenerator=new PDBGenerator(gui.getInfoContainer)
    pGenerator.addObserver(pGeneratorO);
    
    // MkDir resets the error code to 0 first, so a code left by an earlier batch does not stop
    // this one. It also moves the file names into the run folder that all later steps use.
    val progMkDir:Thread=new Thread(mkd);
    progMkDir.start();
    
    try
    {
      progMkDir.join();
    }
    catch 
    {
      // An exception from join, such as an interrupt of the waiting thread, sets code 1 so that no
      // later step starts.
      case ex: Exception => 
                              ex.printStackTrace()    
                              gui.getInfoContainer().setErrorCode(1) 
    }
    
    // The same gate comes before each step: if PDB2XYZ leaves code 2, the appender, translation,
    // 3D, option and PDB generation steps are all skipped and the method returns.
    if(gui.getInfoContainer().getErrorCode()==0)
    {
      val progPDBCutter:Thread=new Thread(pdbCutter);
      progPDBCutter.start();
      try
      {
        progPDBCutter.join();
      }
      catch 
      {
        case ex: Exception => 
                                ex.printStackTrace()    
                                gui.getInfoContainer().setErrorCode(1) 
      }
      
      if(gui.getInfoContainer().getErrorCode()==0)
      {
        val progPDB2XYZ:Thread=new Thread(pdbXYZ);
        progPDB2XYZ.start();
        // Prints how many threads are active in the current thread group while the conversion
        // thread runs.
        println("Number of thread : "+Thread.activeCount());
        try
        {
          progPDB2XYZ.join();
        }
        catch 
        {
          case ex: Exception => 
                                  ex.printStackTrace()    
                                  gui.getInfoContainer().setErrorCode(1) 
        }
        if(gui.getInfoContainer().getErrorCode()==0)
        {
          val progXYZAppender:Thread=new Thread(xyzA);
          progXYZAppender.start();
          try
          {
            progXYZAppender.join();
          }
          catch 
          {
            case ex: Exception => 
                                    ex.printStackTrace()    
                                    gui.getInfoContainer().setErrorCode(1) 
          }
          
          if(gui.getInfoContainer().getErrorCode()==0)
          {
            val progXYZTranslation:Thread=new Thread(xyzT);
            progXYZTranslation.start();
            try
            {
              progXYZTranslation.join();
            }
            catch 
            {
              case ex: Exception => 
                                      ex.printStackTrace()    
                                      gui.getInfoContainer().setErrorCode(1) 
            }
            
            if(gui.getInfoContainer().getErrorCode()==0)
            {
              val progXYZ2ThreeD:Thread=new Thread(xyz3d);
              progXYZ2ThreeD.start();
              try
              {
                progXYZ2ThreeD.join();
              }
              catch 
              {
                case ex: Exception => 
                                        ex.printStackTrace()    
                                        gui.getInfoContainer().setErrorCode(1) 
              }
              
              if(gui.getInfoContainer().getErrorCode()==0)
              {
                val progOptionGenerator:Thread=new Thread(oGenerator);
                progOptionGenerator.start();
                try
                {
                  progOptionGenerator.join();
                }
                catch 
                {
                  case ex: Exception => 
                                          ex.printStackTrace()    
                                          gui.getInfoContainer().setErrorCode(1) 
                }
                // only when "Generate PDB for 3D-RISM Result" is checked
                if(gui.getInfoContainer().getErrorCode()==0 && gui.getInfoContainer().allowGenerationPDBForPLT())
                {
                  // PDB generation needs a zero code after option writing and the GUI option
                  // allowing it; otherwise the batch ends after the option file.
                  val progPDBGenerator:Thread=new Thread(pGenerator);
                  progPDBGenerator.start();
                  
                  try
                  {
                    progPDBGenerator.join();
                  }
                  catch 
                  {
                    case ex: Exception => 
                                            ex.printStackTrace()    
                                            gui.getInfoContainer().setErrorCode(1) 
                  }
                  
                }
              }
            }
          }
        }
      }
    }
  }
    
}
