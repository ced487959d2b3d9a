/*
 * Reads an RMSF log where the first line holds the sample count, possibly space-padded, and each
 * later line becomes one RMSFLog; it returns both.
 */
package raltanix.amber.analysis.reader
import java.io.File
import raltanix.amber.analysis.types.log.RMSFLog

class RMSFLogReader extends GenericReader{

  def read(file:File):(Int,Array[RMSFLog])= {
    val br  = createReaderFor(file)
    var lines:Array[String] = Array()
    var line = br.readLine()
    while(line != null){
      lines :+= line
      line = br.readLine()
    }
    br.close()
    val sampleNumber = lines.head.replace(" ","").toInt
    val rmsfLogs = lines.drop(1).map{case line =>
      RMSFLog.getObjectFromLogLine(line)
    }
    (sampleNumber,rmsfLogs)
  }

}
