package raltanix.tinker.converter.guv.pgi4

import scala.sys.process._
import scala.language.postfixOps

import java.io.File

/**
 * Pipes the pgi4 input file through an awk script, which keeps the header lines and
 * joins the following data lines pairwise, and writes the result to the output file.
 * */
class Pgi4(_inFilePath:String, _outFilePath:String) extends Runnable {

  val inputFilePath = _inFilePath
  val outputFilePath = _outFilePath
  /**
   * Output is overwritten by the redirect; `!` blocks until awk finishes, and its exit code is
   * discarded.
   */
  override def run(): Unit = {
    (s"cat ${inputFilePath}" #>
      Seq("awk", "NR<=3{print}NR==3{num=$1}NR>3&&NR<=num+3{print}NR==num+4{print}NR>num+4{if (s==0) {a=$1;b=$2;c=$3;s=1} else{print a,b,c,$1,$2,$3;s=0}}") #>
      new File(outputFilePath)) !
  }
}
