/*
 * Console commands for preparing and post-processing RISM calculations, where each entry of
 * rismCommands maps a command word to a handler that takes the rest of the input line as one
 * String. Every handler except doPlacevent and openGUI splits that string on single spaces, drops
 * empty pieces, and picks a branch by token count. When the count does not match, it prints a
 * usage block with an example. Matching branches either pass absolute file paths to a wrapper
 * object or start another scala process from classPath and wait for it to finish.
 */
package raltanix.tinker.cui.command
import java.io.File
import scala.collection.immutable.HashMap
import scala.sys.process.stringToProcess
import raltanix.tinker.cui.wrapper.InputFileOutputer
import raltanix.tinker.cui.wrapper.PDB2XYZ
import raltanix.tinker.cui.wrapper.SequenceAppender
import raltanix.tinker.cui.wrapper.XYZ2PDB
import raltanix.tinker.cui.wrapper.XYZ2ThreeD
import raltanix.tinker.cui.wrapper.XYZAppender
import raltanix.tinker.cui.wrapper.XYZTranslation

trait RISMCommand extends CommandBase {
  /**
   * Dispatch table from command word to a String => Unit handler. Methods are eta-expanded with _,
   * while the three xyz3drism variants are lambdas that fix the program name. For example,
   * "xyz3drism_withoutH a.xyz p.prm" calls convertXYZ2ThreeD with "xyz3drism_kova_withoutH".
   * convertPDB2XYZ_old has no entry here.
   */
  val rismCommands = HashMap(
  "pdbxyz" -> convertPDB2XYZ _,
  "pdbmlxyz" -> convertPDBML2XYZ _,
  "xyzpdb" -> convertXYZ2PDB _,
  "translatexyz" -> translateXYZ _,
  "translatexyzauto" -> translateXYZAuto _,
  "appendseq" -> appendSeq _,
  "appendxyz" -> appendXYZ _,
  "xyz3drism" -> { x: String => convertXYZ2ThreeD(x, "xyz3drism_kova") },
  "xyz3drism_withAtomName" -> { x: String => convertXYZ2ThreeD(x, "xyz3drism_kova_withAtomName") },
  "xyz3drism_withoutH" -> { x: String => convertXYZ2ThreeD(x, "xyz3drism_kova_withoutH") },
  "createInpFile" -> createInpFile _,
  "doPlacevent" -> doPlacevent _,
  "guvplt" -> convertGUV2PLT _,
  "guvplt_fortran" -> convertGUV2PLTFortran _,
  "dxplt" -> convertDX2PLT _,
  "doAllTinkerProcess" -> doAllTinkerProcess _,
  "openGUI" -> { x: String => openGUI } //closureにするには明示的に引数が必要
  )
  /**
   * Usage text for each command word, printed after the word in the error output and listing the
   * expected arguments in order. guvplt_fortran has no entry, and the pdbxyz text spans two lines
   * because the triple-quoted literal keeps its line break.
   */
  val optionForRISMCommands = HashMap(
  "pdbxyz" -> """  [pdb file path]  [chains to be selected(optional)]
 [ALI to be used(optional)]  [parameter file path]""",
  "pdbmlxyz" -> """ [pdbml file path] [parameter file path] """,
  "xyzpdb" -> """  [xyz file path]  [parameter file path]""",
  "translatexyz" -> """  [xyz file path]  [parameter file path] [vector(x,y,z)]""",
  "translatexyzauto" -> """  [xyz file path]  [parameter file path]""",
  "appendxyz" -> """  [xyz file path] [xyz file path] [parameter file path]""",
  "xyz3drism" -> """  [xyz file path]  [parameter file path]""",
  "xyz3drism_withAtomName" -> """  [xyz file path]  [parameter file path]""",
  "xyz3drism_withoutH" -> """  [xyz file path]  [parameter file path]""",
  "appendseq" -> """  [seq file path]  [seq file path] [output seq file path]""",
  "guvplt" -> """  [guv file to be converted]""",
  "dxplt" -> """  [dx file to be converted]""",
  "doAllTinkerProcess" -> """  [option file]""",
  "openGUI" -> "",
  "doPlacevent" -> """ [guv file] [molar] """,
  "createInpFile" -> """ [3d file] [output File]"""
  
  )
  
  //PDB2XYZ
  def convertPDB2XYZ(arg:String):Unit = {
    // Splitting on single spaces and dropping empty pieces collapses runs of spaces, so "a.pdb  A
    // p.prm" gives three tokens. Tabs are not separators, and a path containing a space becomes
    // two tokens, which shifts the count into a different branch.
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 2 => {
        val inputFile = fileOf(arg_array(0))
        val paramFile = fileOf(arg_array(1))
        val pdb2xyz = new PDB2XYZ(tinkerPath)
        // Both paths are resolved against the console's current directory (fileOf) before
        // reaching the wrapper.
        pdb2xyz.beginConversion(Array(inputFile.getAbsolutePath(),paramFile.getAbsolutePath()))
      }
      // With three tokens the middle one is the chain selection, passed through as plain text
      // rather than resolved as a file. The parameter file is always the last token.
      case 3 => {
        val inputFile = fileOf(arg_array(0))
        val targetChains = arg_array(1)
        val paramFile = fileOf(arg_array(2))
        val pdb2xyz = new PDB2XYZ(tinkerPath)
        pdb2xyz.beginConversion(Array(inputFile.getAbsolutePath(),targetChains,paramFile.getAbsolutePath()))
      }
      // Four tokens add an ALI selection after the chains, and the wrapper receives the four
      // entries in the same order as typed.
      case 4 => {
        val inputFile = fileOf(arg_array(0))
        val targetChains = arg_array(1)
        val targetALI = arg_array(2)
        val paramFile = fileOf(arg_array(3))
        val pdb2xyz = new PDB2XYZ(tinkerPath)
        pdb2xyz.beginConversion(Array(inputFile.getAbsolutePath(),targetChains,targetALI,paramFile.getAbsolutePath()))
      }
      // Any other count, including an empty line, only prints usage. getOrElse("") leaves just the
      // command word when the usage table has no entry for it.
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("pdbxyz" + optionForAvailableCommands.get("pdbxyz").getOrElse(""))
        println("[e.g.]")
        println("pdbxyz   pdb1rvb.pdb    amber99sb.prm")
        println("pdbxyz   pdb1rvb.pdb  A   amber99sb.prm")
        println("pdbxyz   pdb1rvb.pdb  A A  amber99sb.prm")
      }
    }
  }
  /**
   * Takes two or three tokens with the same meaning as convertPDB2XYZ. A four-token line with an
   * ALI falls into the usage branch, even though the printed examples show that form.
   */
  def convertPDB2XYZ_old(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 2 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val inputFile = fileOf(first_param)
        val paramFile = fileOf(second_param)
        val pdb2xyz = new PDB2XYZ(tinkerPath)
        pdb2xyz.beginConversion(Array(inputFile.getAbsolutePath(),paramFile.getAbsolutePath()))
      }
      case 3 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val third_param = arg_array(2)
        val inputFile = fileOf(first_param)
        val targetChains = second_param
        val paramFile = fileOf(third_param)
        val pdb2xyz = new PDB2XYZ(tinkerPath)
        pdb2xyz.beginConversion(Array(inputFile.getAbsolutePath(),targetChains,paramFile.getAbsolutePath()))
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("pdbxyz" + optionForAvailableCommands.get("pdbxyz").getOrElse(""))
        println("[e.g.]")
        println("pdbxyz   pdb1rvb.pdb    amber99sb.prm")
        println("pdbxyz   pdb1rvb.pdb  A   amber99sb.prm")
        println("pdbxyz   pdb1rvb.pdb  A A  amber99sb.prm")
      }
    }
  }
  
  def convertPDBML2XYZ(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 2 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        // The first token must contain ".xml" somewhere in it. Otherwise the branch does nothing
        // and prints nothing, so "1rvb.pdb amber99sb.prm" returns silently.
        if (first_param.indexOf(".xml") > -1){
          val inputFile = fileOf(first_param)
          val parameterFile = fileOf(second_param)
          // The converter runs in a separate scala process, its paths passed as whole arguments.
          // The call blocks until the child process exits. The exit code it returns is ignored, so
          // a failed conversion still returns normally.
          runConverter("raltanix.tinker.converter.pdbml.PDBML2XYZ", inputFile.getAbsolutePath(), parameterFile.getAbsolutePath())
        }
      }
      // Here the third token is the ALI selection, and it goes to the converter after the
      // parameter file, unlike pdbxyz where selections sit between the input and the parameter
      // file.
      case 3 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val ali = arg_array(2)
        if (first_param.indexOf(".xml") > -1){
          val inputFile = fileOf(first_param)
          val parameterFile = fileOf(second_param)
          runConverter("raltanix.tinker.converter.pdbml.PDBML2XYZ", inputFile.getAbsolutePath(), parameterFile.getAbsolutePath(), ali)
        }
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("pdbml" + optionForAvailableCommands.get("pdbmlxyz").getOrElse(""))
        println("[e.g.]")
        println("pdbmlxyz   1rvb_A.xml    amber99sb.prm")
      }
    }
  }
  /**
   * Exactly two tokens: the xyz coordinates and the parameter file, both passed on as absolute
   * paths.
   */
  def convertXYZ2PDB(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 2 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val xyz2pdb = new XYZ2PDB(tinkerPath)
        val inputFile = fileOf(first_param)
        val paramFile = fileOf(second_param)
        xyz2pdb.beginConversion(Array(inputFile.getAbsolutePath(),paramFile.getAbsolutePath()))
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("xyzpdb" + optionForAvailableCommands.get("xyzpdb").getOrElse(""))
        println("[e.g.]")
        println("xyzpdb   pdb1rvb.xyz    amber99sb.prm")
      }
    }
  }
  
  /**
   * All three tokens are resolved as files, including the parameter file last, and the wrapper
   * gets them in typed order.
   */
  def appendXYZ(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 3 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val third_param = arg_array(2)
        val inputFile = fileOf(first_param)
        val secondFile = fileOf(second_param)
        val paramFile = fileOf(third_param)
        val xyzAppender = new XYZAppender(tinkerPath)
        xyzAppender.beginAppending(Array(inputFile.getAbsolutePath(),secondFile.getAbsolutePath(),paramFile.getAbsolutePath()))
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("appendxyz" + optionForAvailableCommands.get("appendxyz").getOrElse(""))
        println("[e.g.]")
        println("appendxyz   pdb1rvb_A.xyz pdb1rvb_B.xyz    amber99sb.prm")
      }
    }
  }
  /**
   * Unlike the other wrappers, SequenceAppender is built without tinkerPath, and the third token
   * names the output file rather than a parameter file.
   */
  def appendSeq(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 3 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val third_param = arg_array(2)
        val inputFile = fileOf(first_param)
        val secondFile = fileOf(second_param)
        val outputFile = fileOf(third_param)
        val seqAppender = new SequenceAppender
        seqAppender.beginAppending(Array(inputFile.getAbsolutePath(),secondFile.getAbsolutePath(),outputFile.getAbsolutePath()))
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("appendseq" + optionForAvailableCommands.get("appendseq").getOrElse(""))
        println("[e.g.]")
        println("appendseq   pdb1rvb_A.seq    pdb1rvb_B.seq  pdb1rvb_AB.seq")
      }
    }
  }
  def translateXYZ(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 3 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val third_param = arg_array(2)
        val inputFile = fileOf(first_param)
        val paramFile = fileOf(second_param)
        val xyzTranslation = new XYZTranslation(tinkerPath)
        // The vector must be a single token with no spaces, such as "0.5,-1.0,2.25". Newlines are
        // stripped from it, and it is not resolved as a path.
        xyzTranslation.beginTranslation(Array(inputFile.getAbsolutePath(),paramFile.getAbsolutePath(),third_param.replace("\n", "")))
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("translatexyz" + optionForAvailableCommands.get("translatexyz").getOrElse(""))
        println("[e.g.]")
        println("translatexyz   pdb1rvb_A.xyz    amber99sb.prm 0.12,-0,23,0.761")
      }
    }    
  }
  /**
   * Two tokens only: beginAutoTranslation receives no vector, just the xyz and parameter paths.
   */
  def translateXYZAuto(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 2 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val inputFile = fileOf(first_param)
        val paramFile = fileOf(second_param)
        val xyzTranslation = new XYZTranslation(tinkerPath)
        xyzTranslation.beginAutoTranslation(Array(inputFile.getAbsolutePath(),paramFile.getAbsolutePath()))
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("translatexyzauto" + optionForAvailableCommands.get("translatexyzauto").getOrElse(""))
        println("[e.g.]")
        println("tarnslatexyzauto   pdb1rvb.xyz    amber99sb.prm")
      }
    }    
  }
  
  
  /**
   * commandName comes from the rismCommands lambdas and is joined to tinkerPath by plain
   * concatenation with no separator added. So "tinker/bin/" plus "xyz3drism_kova" gives
   * "tinker/bin/xyz3drism_kova".
   */
  def convertXYZ2ThreeD(arg:String,commandName:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 2 => {
        val first_param = arg_array(0)
        val second_param = arg_array(1)
        val inputFile = fileOf(first_param)
        val paramFile = fileOf(second_param)
        val programPath = tinkerPath + commandName
        val xyz3drism = new XYZ2ThreeD(programPath)
        xyz3drism.beginConversion(Array(inputFile.getAbsolutePath(),paramFile.getAbsolutePath()))        
      }
      // The usage text always shows the xyz3drism form, whichever of the three variants was typed.
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("xyz3drism" + optionForAvailableCommands.get("xyz3drism").getOrElse(""))
        println("[e.g.]")
        println("xyz3drism   pdb1rvb.xyz    amber99sb.prm")
      }
    }
  }
  def convertGUV2PLT(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 1 => {
        val first_param = arg_array(0)
        // A relative path is taken from the console's current directory.
        val inputFile = fileOf(first_param)
        // The -J prefix makes the scala runner pass each flag to the JVM, giving a 2048 MB maximum
        // heap and a 1024 MB initial heap for the converter.
        val jvm_option ="-J-Xmx2048M -J-Xms1024M -J-XX:MetaspaceSize=64M -J-XX:NewRatio=1 "
        // The command is one string that stringToProcess splits on whitespace, so a path
        // containing a space reaches GUV2PLT as several arguments.
        val command = shell + "scala " + jvm_option + "-classpath " + classPath + " raltanix.tinker.converter.guv.GUV2PLT " + inputFile.getPath()
        // ! blocks the console until the converter exits and returns its exit code, which is
        // discarded, so a failed conversion still returns normally.
        stringToProcess(command).!
        
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("guvplt" + optionForAvailableCommands.get("guvplt").getOrElse(""))
        println("[e.g.]")
        println("guvplt   1rvb_AB.guv")
        
      }
    }
  }
  
  /**
   * Same launch as convertGUV2PLT, but it runs GUV2PLT_F with the absolute path. Its usage branch
   * prints the guvplt text.
   */
  def convertGUV2PLTFortran(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 1 => {
        val first_param = arg_array(0)
        val inputFile = fileOf(first_param)
        val jvm_option ="-J-Xmx2048M -J-Xms1024M -J-XX:MetaspaceSize=64M -J-XX:NewRatio=1 "
        val command = shell + "scala " + jvm_option + "-classpath " + classPath + " raltanix.tinker.converter.guv.GUV2PLT_F " + inputFile.getAbsolutePath()
        stringToProcess(command).!
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("guvplt" + optionForAvailableCommands.get("guvplt").getOrElse(""))
        println("[e.g.]")
        println("guvplt   1rvb_AB.guv")
        
      }//otherwise
    }
  }

  /**
   * Same launch and heap flags as the GUV converters, running Dx2Plt on one .dx file given by
   * absolute path.
   */
  def convertDX2PLT(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 1 => {
        val first_param = arg_array(0)
        val inputFile = fileOf(first_param)
        val jvm_option ="-J-Xmx2048M -J-Xms1024M -J-XX:MetaspaceSize=64M -J-XX:NewRatio=1 "
        val command = shell + "scala " + jvm_option + "-classpath " + classPath + " raltanix.tinker.converter.guv.Dx2Plt " + inputFile.getAbsolutePath()
        stringToProcess(command).!
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("dxplt" + optionForAvailableCommands.get("dxplt").getOrElse(""))
        println("[e.g.]")
        println("dxplt   1rvb.O.1.dx")
        
      }
    }
  }

  /**
   * One token, the option file. RISMBatchProcess is started without the -J heap flags the
   * converters use, and the console waits for the whole batch to finish.
   */
  def doAllTinkerProcess(arg:String):Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    arg_array.size match {
      case 1 => {
        val first_param = arg_array(0)
        val inputFile = fileOf(first_param).getAbsolutePath
        val command = shell + "scala " + "-classpath " + classPath + " raltanix.tinker.batchprocess.RISMBatchProcess " + inputFile
        stringToProcess(command).!
        
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("doAllTinkerProcess" + optionForAvailableCommands.get("doAllTinkerProcess").getOrElse(""))
        println("[e.g.]")
        println("doAllTinkerProcess   1rvb_AB.ini")
        
      }
    }
  }
  def openGUI():Unit = {
    // Only an os.arch of exactly "amd64" selects the 64bit SWT directory. Every other value, for
    // example "x86_64" or "aarch64", selects 32bit.
    val arch = System.getProperty("os.arch")
    var swtPath2 = swtPath
    if ("amd64".equals(arch)){
      swtPath2 = swtPath + osPath + "/64bit/"
    }else{
      swtPath2 = swtPath + osPath + "/32bit/"
    }
    osPath match {
      // On Windows every "/" in stHome is removed before backslash paths are appended, so "/C:\st"
      // becomes "C:\st". Path lists use ";" as separator, and the class launched is
      // RISMSWTGUI2014.
      case "windows" => {
        val stHome2 = stHome.replace("/","")
        val lwjglLibPath = stHome2 + "\\lib\\lwjgl\\native\\" + osPath
        println("LWJGL Library Path:" + lwjglLibPath)
        val lwjglPath = stHome2 + "\\lib\\lwjgl\\jar\\lwjgl.jar;"+ stHome2 +"\\lib\\lwjgl\\jar\\lwjgl_util.jar"
        // java.library.path lists the LWJGL native directory and then the SWT directory. The
        // classpath puts the LWJGL jars and swt.jar ahead of classPath.
        val command = shell + "scala -Djava.library.path="+lwjglLibPath + ";" +swtPath2 +  " -classpath "+ lwjglPath + ";" + swtPath2 + "swt.jar" + ";" + classPath + " raltanix.tinker.gui.RISMSWTGUI2014 "
        // The console stays blocked until the GUI window's process exits.
        stringToProcess(command).! 
      }
      // Any other osPath uses ":" as separator, puts the SWT directory first on the library path,
      // and launches RISMSWTGUI instead.
      case _ => {
        val lwjglPath = stHome+"/lib/lwjgl/jar/lwjgl.jar:"+ stHome+"/lib/lwjgl/jar/lwjgl_util.jar"
        val lwjglLibPath = stHome+"lib/lwjgl/native/"+ osPath
      val command = shell + "scala -Djava.library.path="+swtPath2 +":"+lwjglLibPath+ " -classpath "+ swtPath2 + "swt.jar" + ":" + 
      lwjglPath + ":" + classPath + " raltanix.tinker.gui.RISMSWTGUI "
      stringToProcess(command).! 
    }
    }

  }
  
  /**
   * The whole argument string is appended unchanged, without any count check. The child process
   * receives it split on whitespace and runs in the console's current directory.
   */
  def doPlacevent(arg: String): Unit ={
    val jolPath = "/work/exampleuser/rism/scalaRISM/jol-cli.jar"
    val command = shell + "scala -classpath " + classPath + " raltanix.tinker.converter.guv.PlaceventManager " + arg
    // ! waits for PlaceventManager to exit, and its exit code is dropped.
    scala.sys.process.Process(command, getCurrentDir()).!
    
  }
  
  def createInpFile(arg: String): Unit = {
    val arg_array = arg.split(" ").filterNot(_ == "")
    // The outputer is created before the count check, so it is built even when only usage gets
    // printed.
    val outputer = new InputFileOutputer
    arg_array.size match {
      case 1 => {
        val inputFile = fileOf(arg_array(0))
        // With one argument, the output name replaces every ".3d" in the path with ".inp", so
        // "alanine.3d" becomes "alanine.inp". A path without ".3d" gets ".inp" appended, so the
        // output path never equals the input path.
        val outputFile = fileOf(if (arg_array(0).contains(".3d")) arg_array(0).replace(".3d", ".inp") else arg_array(0) + ".inp")
        outputer.createInputFile(inputFile, outputFile)
      }
      // Two tokens give the output path explicitly, with no extension check on either file.
      case 2 => {
        val inputFile = fileOf(arg_array(0))
        val outputFile = fileOf(arg_array(1))
        outputer.createInputFile(inputFile, outputFile)       
      }
      case _ => {
        println("[Error]Invalid number of argument!!")
        println("[format]")
        println("createInpFile" + optionForAvailableCommands.get("createInpFile").getOrElse(""))
        println("[e.g.]")
        println("createInpFile   alanine.3d alanine.inp")              
      }
    }
  }
}
