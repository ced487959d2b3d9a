/*
 * Writes a copy of a PDB file holding its first line, then only the HETATM lines whose atom name
 * matches a regular expression from the command line, then END. main stores the file and
 * expression in object vars, readAndWriteFile derives the "_regx" output path, and
 * readAndWriteHAtomPart reads, filters through isValidLine and writes.
 */
package raltanix.tinker.converter.pdb

import java.io.File

import java.io.FileInputStream
import java.io.BufferedInputStream
import java.io.InputStreamReader
import java.io.BufferedReader
import java.io.FileOutputStream
import java.io.BufferedOutputStream
import java.io.OutputStreamWriter
import java.io.BufferedWriter

object PDBRegExForHETATM {

  private var pdbFile: File = null;
  private var outputPDBFile: File = null;
  private var header: String = "";
  private var regx = """""".r;

  private val hetatmPattern = """^HETATM""".r;

  // keeps HETATM lines whose atom name (columns 13-15) matches the given expression
  val isValidLine: String => Boolean = { line: String =>
    val gotHETATM = hetatmPattern.findFirstIn(line)
    val result = gotHETATM match {
      case None => false
      case _ => regx.findFirstIn(line.substring(12, 15).replace(" ", "")) != None
    }
    result
  }

  def main(args: Array[String]) {
    if (args.length == 2) {
      pdbFile = new File(args(0))
      regx = (args(1)).r

      if (pdbFile != null && pdbFile.exists()) {
        readAndWriteFile()
      }
    } else {
      println("[Error]")
      println("You should input like below.")
      println("scala PDBRegExForHETATM pdb1rvc.pdb MG")

    }

  }

  def readAndWriteFile() {

    val inPath = pdbFile.getAbsolutePath()
    // "pdb1rvc.pdb" becomes "pdb1rvc_regx.pdb"; a path without ".pdb" gets "_regx" appended.
    val outPath = inPath.replace(".pdb", "_regx.pdb")
    outputPDBFile = new File(
      if (outPath == inPath) inPath + "_regx" else outPath)

    readAndWriteHAtomPart()

  }

  def readAndWriteHAtomPart(): Boolean = {

    val fis = new FileInputStream(pdbFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)

    var filteredArray = Array.empty[String]

    var buffer: String = ""
    var bigBuffer: StringBuilder = new StringBuilder
    var section = 1
    var cLineNum = 100

    // The first line is copied as-is and never filtered.
    header = br.readLine()

    buffer = br.readLine()
    while (buffer != null) {
      bigBuffer.append(buffer)
      bigBuffer.append("\n")

      // With section at 1 this holds for every line, so each line is filtered at once and
      // bigBuffer holds at most one line.
      if (cLineNum % section == 0) {
        filteredArray = filteredArray ++ bigBuffer.toString().split("\n").filter(isValidLine)

        bigBuffer = new StringBuilder
      }

      cLineNum = cLineNum + 1
      buffer = br.readLine()
    }
    br.close()

    // Catches lines left in bigBuffer when the count isn't a multiple of section; with section 1
    // it stays empty.
    if (bigBuffer.length > 0) {
      filteredArray = filteredArray ++ bigBuffer.toString().split("\n").filter(isValidLine)
      bigBuffer = null
    }

    // Overwrites any existing output file.
    val fos = new FileOutputStream(outputPDBFile)
    val bos = new BufferedOutputStream(fos)
    val osw = new OutputStreamWriter(bos)
    val bw = new BufferedWriter(osw)

    bw.write(header)
    bw.newLine()

    filteredArray.foreach { p => bw.write(p); bw.newLine() }

    bw.write("END")
    bw.close()

    true
  }

}
