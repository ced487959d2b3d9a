/*
 * Keeps per-label running sums of x, y and z values and of their squares, writes them as
 * fixed-width text rows and reads such rows back. The companion object builds the header row and
 * parses a row by fixed character offsets. The case class adds new values through sum and derives
 * an RMSF value from the totals. The 10- and 20-character widths used when formatting must match
 * the offsets used when parsing.
 */
package raltanix.amber.analysis.types.log

object RMSFLog {
  def showAttributeLabels = {
    val sb: StringBuilder = new StringBuilder()
    // A blank 10-wide cell lines the header up with the 10-wide label column written by toString.
    sb.append(f"${""}%10s")
    sb.append(fL("sum of x"))
    sb.append(fL("sum of x^2"))
    sb.append(fL("sum of y"))
    sb.append(fL("sum of y^2"))
    sb.append(fL("sum of z"))
    sb.append(fL("sum of z^2"))
    sb.toString
  }

  def fL(str: String): String = {
    formatLabel(str)
  }

  def formatLabel(str: String): String = s"${f"$str%20s"}"

  def getNumberFrom(str: String, begin: Int, end: Int): Double = {
    str.substring(begin, end).replace(" ", "").toDouble
  }

  // Parses a fixed-width line: a 10-character label followed by six 20-character numeric columns
  def getObjectFromLogLine(line: String): RMSFLog = {
    // A line shorter than 130 characters makes a later substring call throw.
    val label = line.substring(0, 10).replace(" ", "")
    val xSum = getNumberFrom(line, 10, 30)
    val x2sum = getNumberFrom(line, 30, 50)
    val ySum = getNumberFrom(line, 50, 70)
    val y2sum = getNumberFrom(line, 70, 90)
    val zSum = getNumberFrom(line, 90, 110)
    val z2sum = getNumberFrom(line, 110, 130)

    RMSFLog(label, xSum, x2sum, ySum, y2sum, zSum, z2sum)

  }
}

case class RMSFLog(label: String = "", xSum: Double = 0, x2sum: Double = 0, ySum: Double = 0, y2sum: Double = 0, zSum: Double = 0, z2sum: Double = 0) {
  // Root mean square fluctuation from accumulated sums and squared sums over the given number of samples
  def getRMSFWith(sampleNumber: Double): Double = {
    val n = 1D / sampleNumber
    // Example: x values 1 and 3 with sampleNumber 2 give xSum 4 and x2sum 10, so xPart is 10 -
    // 16/2 = 2, the summed squared deviation from the mean.
    val xPart = x2sum - xSum * xSum * n
    val yPart = y2sum - ySum * ySum * n
    val zPart = z2sum - zSum * zSum * n
    println(s"RMSF sample number: $sampleNumber")
    println(s"RMSF: $xPart, $yPart, $zPart")
    // Multiplying by n turns the summed deviations of the three axes into a mean before the square
    // root is taken.
    val result = Math.sqrt((xPart + yPart + zPart) * n)
    result
  }

  def sum(x: Double, x2: Double, y: Double, y2: Double, z: Double, z2: Double): RMSFLog = {
    val newxSum = xSum + x
    val newX2sum = x2sum + x2
    val newySum = ySum + y
    val newY2sum = y2sum + y2
    val newzSum = zSum + z
    val newZ2sum = z2sum + z2

    // Builds a new instance that keeps the label and leaves the receiver unchanged.
    RMSFLog(label, newxSum, newX2sum, newySum, newY2sum, newzSum, newZ2sum)
  }

  override def toString: String = {
    val sb: StringBuilder = new StringBuilder()
    sb.append(f"$label%10s")
    sb.append(fN(xSum))
    sb.append(fN(x2sum))
    sb.append(fN(ySum))
    sb.append(fN(y2sum))
    sb.append(fN(zSum))
    sb.append(fN(z2sum))
    sb.toString
  }

  def fN(number: Double): String = {
    formatNumber(number)
  }

  /**
   * Rounds to three decimals in a 20-character field, matching the column width that
   * getObjectFromLogLine reads.
   */
  def formatNumber(number: Double): String = s"${f"${f"$number%20.3f"}%20s"}"
}
