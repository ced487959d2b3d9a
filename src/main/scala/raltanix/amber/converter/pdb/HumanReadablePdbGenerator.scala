/*
 * Reads the file named by the first argument into one string and splits it with ChainDivider into
 * two arrays of Chain. Each chain in the first array is printed before and after ChainRenamer, and
 * the second array is printed unchanged.
 */
package raltanix.amber.converter.pdb

import java.io.{BufferedInputStream, BufferedReader, File, FileInputStream, InputStreamReader}

object HumanReadablePdbGenerator {

  /**
   * The Either side, not the text, picks the branch in main: Left chains are renamed with argument
   * 1 and Right chains with 2.
   */
  type Chain = Either[String, String]

  def main(args: Array[String]): Unit = {
    // With no argument this throws ArrayIndexOutOfBoundsException.
    val file = new File(args(0))
    val br = createReaderFor(file)

    var contents = ""
    var line: String = br.readLine()
    while (line != null) {
      // The newline is appended again because readLine strips line terminators.
      contents += line + "\n"
      line = br.readLine()
    }
    br.close()

    val chainDivider = new ChainDivider()
    val (chains, hetatoms): (Array[Chain], Array[Chain]) = chainDivider.apply(contents)

    val chainRenamer = new ChainRenamer()

    chains.foreach {
      chain => {
        println("----------------------")
        println("New Chain")
        println("----------------------")
        chain match {
          case Left(dna) => {
            println("[Before rename]")
            print(dna)
            val renamedChain = chainRenamer.apply(dna, 1)
            println("[After rename]")
            println(renamedChain)
          }
          case Right(peptide) => {
            println("[Before rename]")
            print(peptide)
            val renamedChain = chainRenamer.apply(peptide, 2)
            println("[After rename]")
            println(renamedChain)
          }
        }
      }
    }

    println("[Hetatom]")
    hetatoms foreach {
      chain => {
        chain match {
          // Both sides are printed the same way, so the Either side does not matter here.
          case Right(htatm) => print(htatm)
          case Left(htatm) => print(htatm)
        }
      }
    }

  }

  def createReaderFor(inputFile: File): BufferedReader = {
    val fis = new FileInputStream(inputFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    // The reader decodes with the platform default charset. The caller must close it, as main does
    // after reading.
    val br = new BufferedReader(isr, 1024)
    br
  }

}
