/*
 * Command-line entry that opens a viewer window for one structure file, choosing reader and viewer
 * class by extension.
 */
package raltanix.tinker.visual

import raltanix.tinker.visual.reader.{PDBMLReader, PDBReader}

import java.io.File

object BioPolymerViewer {
  def main(args: Array[String]): Unit = {
     args.length match {

      // Only a single argument is handled; two arguments do nothing, other counts print an error.
      case 1 => visualizeSimple(args(0))
      case 2 =>
      case _ => println("Invalid argument number!!")
    }
  }

  def visualizeSimple(arg: String) = {
    val file = new File(arg)
    val lastDotIndex: Int = arg.lastIndexOf(".")
    // The extension keeps its dot and is compared case-sensitively.
    val extension: String = if (lastDotIndex >= 0) arg.substring(lastDotIndex, arg.length()) else ""

    if (extension.equals(".xml")) {
      val pr: PDBMLReader = new PDBMLReader()
      val atomMap = pr.startReading(file.getAbsolutePath())
      val newWindow = new ModelViewer_3x(atomMap, file.getName(), "", null)
      // join blocks until the viewer's run method returns.
      val newThread = new Thread(newWindow)
      newThread.start()
      newThread.join()
     
    } else if (extension.equals(".pdb")) {
      val pr = new PDBReader()
      val atomMap = pr.startReading(file.getAbsolutePath())
      val newWindow = new ModelViewer(atomMap, file.getName(), "", null)
      val newThread = new Thread(newWindow)
      newThread.start()
      newThread.join()
    } else {
      println("Invalid extension!!")
    }
  }
}
