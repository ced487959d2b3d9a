/*
 * Runs a trajectory analysis from the command line, taking the input file named by the first
 * argument. The input file supplies the prmtop and mdcrd files, an output prefix, angle, distance
 * and torsion counts, and atom selections. Prmtop residues map each selection to atom IDs, and the
 * mdcrd reader loads only those atoms for each step. Each valid selection and its step index go to
 * the inherited calculate, and each inherited result array whose count is positive is written to a
 * file named by the prefix.
 */
package raltanix.amber.analysis

import java.io.File
import raltanix.amber.analysis.reader.PrmtopReader
import raltanix.amber.analysis.reader.InputFileReader
import raltanix.amber.analysis.reader.MdcrdReader
import raltanix.amber.analysis.writer.OutputFileWriter
import raltanix.amber.analysis.types.residue.Residue

object TrajectoryAnalyzer extends TrajectoryAnalyzer_Base {
  override def main(args:Array[String]):Unit={
    // With no arguments nothing is read or written and main just returns.
    args.length match {
      case 0 =>
      case _ =>{
       	val beginTime = System.nanoTime      
        printProcess("Reading input file...")
        val inputFile = new File(args(0))                
        val inputFileReader=new InputFileReader
        val result=inputFileReader read inputFile
        val angleNumber=inputFileReader.getAngleNumber
        val distanceNumber=inputFileReader.getDistanceNumber
        val torsionNumber=inputFileReader.getTorsionNumber
        inputFileReader.getRMSDNumber
        val prmtopFile=result._1.getOrElse(null)
        val mdcrdFile=result._2.getOrElse(null)
        // A null or empty prefix falls back to the prmtop path with every ".prmtop" removed, so
        // /data/run.prmtop yields outputs such as /data/run.angle.
        val filePrefix =if (inputFileReader.prefix==null || inputFileReader.prefix=="") prmtopFile.getAbsolutePath().replace(".prmtop", "") else inputFileReader.prefix   
        val atomSelections=result._3
        println(atomSelections.mkString(","))
        
        printProcess("Reading prmtop file...")
        val prmtopReader = new PrmtopReader
        val residues:Array[Residue]=prmtopReader read prmtopFile
        // get gives an Option per atom and the second flatten drops the absent ones, so the mdcrd
        // reader receives only atom IDs the residues actually hold.
        val selectedAtoms:Array[Int]=atomSelections.flatten.map(select=>residues(select._1).atoms.get(select._2)).flatten
        // A selection naming such an atom is left out of the calculation and of the labels.
        val validSelections=atomSelections.filter(_.forall(select=>residues(select._1).atoms.contains(select._2)))
        printProcess("Reading mdcrd file...")
        val atomNumber=prmtopReader.getAtomNumber
        val mdcrdReader:MdcrdReader=new MdcrdReader(atomNumber,selectedAtoms)
        val trajectory=mdcrdReader readWithBR mdcrdFile
        
        printProcess("Calculating distances/angles of selected atoms for each step")
        val stepNumber=trajectory.length
        // Each step's row starts empty, and an array is allocated only when its count is positive,
        // the same test that guards writing it below.
        if(angleNumber>0) angles=Array.fill(stepNumber){Array[Double]()}        
        if(distanceNumber>0) distances=Array.fill(stepNumber){Array[Double]()}
        if(torsionNumber>0) torsionalAngles=Array.fill(stepNumber){Array[Double]()}
        var stepIndex=0
        trajectory.foreach { step =>          
          validSelections foreach(atomSelection=>{
            // Direct map lookup is reached only for selections that passed the validSelections
            // filter, so every atom named here exists.
            val selectionInAtomID=atomSelection.map(select=>residues(select._1).atoms(select._2))
            val coordinates=selectionInAtomID.map(step(_))
            calculate(stepIndex, coordinates)
          })
          // Advanced only after all selections of a step, so each calculate call for one step
          // shares one index, running from 0 to stepNumber-1.
          stepIndex+=1
        }
        
        printProcess("Writing distances/angles data to file")
        val outputFileWriter=new OutputFileWriter
        
        if(angleNumber>0){
          // Labels keep validSelections order. A selection of 3 atoms is an angle, 2 a distance and
          // 4 a torsion, matching how each step visits the selections.
          val angleLabels:Array[String]=(for( x <-validSelections;if(x.length==3)) yield {
           x.map(format(_)).mkString("-")
          })
          val angleOutputFile=new File(filePrefix+".angle")
          outputFileWriter.write(angleOutputFile, angles,angleLabels)
        }
        
        if(distanceNumber>0){
          val distanceLabels:Array[String]=(for( x <-validSelections;if(x.length==2)) yield {
           x.map(format(_)).mkString("-")
          })
          val distanceOutputFile=new File(filePrefix+".distance")
          outputFileWriter.write(distanceOutputFile, distances,distanceLabels)
        }
        
        if(torsionNumber>0){
          val torsionLabels:Array[String]=(for( x <-validSelections;if(x.length==4)) yield {
           x.map(format(_)).mkString("-")
          })
          val torsionalAngleOutputFile=new File(filePrefix+".torsion")
          outputFileWriter.write2(torsionalAngleOutputFile, torsionalAngles,torsionLabels)
        }
		    val endTime   = System.nanoTime
		    // The nanoTime difference is scaled to seconds, so 2.5E9 nanoseconds prints as 2.500.
		    val duration:Double=endTime-beginTime
		    val durationInSecond=duration*1E-9
		    printProcess(" Processed time"+"%20.3f".format(durationInSecond)+"[second]")        		      
      }
    }
    
  }
}
