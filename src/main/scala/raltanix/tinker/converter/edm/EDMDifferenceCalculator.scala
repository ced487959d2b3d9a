package raltanix.tinker.converter.edm
import java.io.InputStreamReader
import java.io.FileInputStream
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File

import raltanix.tinker.converter.pdb.BestFitter_Base
import raltanix.tinker.converter.edm.reader.CCP4Reader
import raltanix.tinker.converter.edm.writer.CCP4Writer

/**
* EDMDifferenceCalculator calculate difference from two Electron Density Maps.
*
* This is singleton class(object), which is started with input script,
* in which reference electron density map is set in the first line,
* the second map is set in the 2nd line and output file is set in the 3rd line.
* 
* {{{
* ======
* Example)
* ======
* ref   reference.ccp4 
* mob   second.ccp4
* out   output.xplor
* }}}
* Here, all maps must be in CCP4 format.
* 
* {{{
* ===================================================
* Converter: Difference of Electron Density Map
* ===================================================
* }}}
*/
object EDMDifferenceCalculator extends BestFitter_Base {

    /**
     * Stays null unless the input file has a "ref" line, and calculateDifferenceOfEDMs reads it as
     * it stands.
     */
    var referenceMapFile:File = null // reference
    var secondMapFile:File    = null // second map
    
    def main(args:Array[String]):Unit ={

        // Only the first argument is used; any extras are ignored.
        if (args.length == 0) {
            println("[Error]Illegal number of arguments!!")
            println("[Format] scala PDBBestFitter (input file) ")
            println("[e.g.] scala PDBBestFitter fit_mainChain.inp  ")
        } else {
            println("===[Reading input file]=============")
            val inputFile = args(0)

            // reading input file
            readInputFile(inputFile)

            // calculate difference
            calculateDifferenceOfEDMs
        }
    }

    /**
  * calculateDifferenceOfEDMs reads both maps and writes ref - mob, point by point on the
  * reference grid (the second map must share it), to the output file in CCP4 format.
  * 
    */
    def calculateDifferenceOfEDMs():Unit = {
        val referenceValues = new CCP4Reader().read2(referenceMapFile)._1
        val secondValues = new CCP4Reader().read2(secondMapFile)._1
        val difference = referenceValues.zip(secondValues).map { case (ref, mob) => ref - mob }
        new CCP4Writer().write(difference, referenceMapFile, outputFile)
    }

    /**
  * parseLine analyzes each line to get the reference map file, the second map file
  * and the output file name. All informaion is set as
  * public variables related with this class.
  *
  * @param line each line of input file
    */
    override def parseLine(line:String):Unit = {
        // Regex extractors in a match must cover the whole line, so a keyword needs at least one
        // space after it (a tab does not count), and any trailing spaces become part of the file
        // name.
        val referencePattern = """^ref[ ]{1,}(.*)$""".r
        val mobilePattern    = """^mob[ ]{1,}(.*)$""".r
        val outputPattern    = """^out[ ]{1,}(.*)""".r

        // A line matching no keyword is silently ignored, and a repeated keyword overwrites the
        // earlier value.
        line match {
            case referencePattern(fileName) => referenceMapFile = new File(fileName)
            case mobilePattern(fileName)    => secondMapFile    = new File(fileName)
            case outputPattern(fileName)    => outputFile       = new File(fileName)
            case _                          => 
        }
    }

    /**
  * readInputFile reads input file, in which all settings are written.
  * As the results of this method, all information is set as public variables of this class.
  *
  * @param inputFile name of input file
    */
    override def readInputFile(inputFile:String):Boolean = {
        val fis = new FileInputStream(inputFile)
        val bis = new BufferedInputStream(fis)
        // Uses the platform default charset.
        val isr = new InputStreamReader(bis)
        val br  = new BufferedReader(isr)

        // read all lines
        var line: String           = null
        val buffer: StringBuffer   = new StringBuffer
        // The assignment block yields the line just read, so the loop stops at end of file when
        // readLine returns null.
        while ( ({line = br.readLine; line}) != null) {
            buffer.append(line)
            buffer.append("\n")            
        }
        br.close
        // split drops trailing empty strings, so blank lines at the end never reach parseLine.
        val lineArray = buffer.toString.split("\n")
        lineArray.foreach(parseLine(_))
        
        br.close
        // Returns true whenever it gets this far. A missing input file makes FileInputStream throw
        // instead.
        true
    }
}
