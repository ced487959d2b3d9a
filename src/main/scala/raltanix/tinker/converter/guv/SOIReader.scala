/*
 * Loads a file of space-separated coordinates as Vector3D points, one per line. readSOI reads the
 * whole file into one string, splits it on newlines and maps each line through toVector3D.
 */
package raltanix.tinker.converter.guv

import java.io._
import raltanix.tinker.converter.guv.storage.Vector3D

class SOIReader(_soiFile: File) {

  val soiFile: File = _soiFile

  /**
   * Read a given SOI file
   * @return Array[Vector3D]
   */
  def readSOI(): Array[Vector3D] = {
    val fis = new FileInputStream(soiFile)
    val bis = new BufferedInputStream(fis)
    val isr = new InputStreamReader(bis)
    val br = new BufferedReader(isr)
    var buffer = ""
    val bigBuffer = new StringBuilder()
    buffer = br.readLine()
    while (buffer != null) {
      bigBuffer.append(buffer)
      bigBuffer.append("\n")
      buffer = br.readLine()
    }
    br.close()

    bigBuffer.toString().split("\n").map(toVector3D)
  }

  val toVector3D = (line: String) => {
    // Leading spaces give empty tokens, which are dropped, so "  1.0 2.5 -3" becomes (1.0, 2.5,
    // -3.0); tokens after the third are ignored.
    val dbleArray = line.split("""[ ]{1,20}""").filter(p => p != "").map(p => p.toDouble)
    val x = dbleArray(0)
    val y = dbleArray(1)
    val z = dbleArray(2)
    new Vector3D(x, y, z)
  }

}
