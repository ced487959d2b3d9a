/*
 * Holds one atom's record as mutable fields that callers fill through setters after construction,
 * then read back or render as text. Numeric fields not yet set stay 0 and string fields stay
 * empty, so rendering before every setter has run still yields output with those defaults.
 * toPDBFormat builds a fixed-column HETATM line and toString a multi-line summary.
 */
package raltanix.tinker.converter.guv.storage

class AtomInfo {
  /**
   * The underscore initializer gives 0 here and for the other Int and Double fields left unset.
   */
  private var atomID: Int = _
  private var atomName: String = ""
  private var atomSymbol: String = ""
  private var authChainID: String = ""
  private var labelChainID: String = ""
  private var residueName: String = ""
  private var sequenceID: Int = _
  private var atomType: String = ""

  private var tempFactor: Double = _
  private var occupancy: Double = _
  private var x: Double = _
  private var y: Double = _
  private var z: Double = _

  def getXCoordinate(): Double = x

  /**
   * Six decimal places, so x = 1.5 gives "1.500000"; the Y and Z variants format the same way.
   */
  def getXCoordinateFormatted(): String = f"$x%.6f"

  def setXCoordinate(newX: Double): Unit = {
    x = newX
  }

  def getYCoordinateFormatted() : String = f"$y%.6f"

  def getYCoordinate(): Double = y

  def setYCoordinate(newY: Double): Unit = {
    y = newY
  }

  def getZCoordinate(): Double = z

  def getZCoordinateFormatted(): String = f"$z%.6f"

  def setZCoordinate(newZ: Double): Unit = {
    z = newZ
  }

  def getAtomName(): String = atomName

  def setAtomName(newAtomName: String): Unit = {
    atomName = newAtomName
  }

  def getAtomSymbol(): String = atomSymbol

  def setAtomSymbol(newAtomSymbol: String): Unit = {
    atomSymbol = newAtomSymbol
  }

  def getResidueName(): String = residueName

  def setResidueName(newResidueName: String): Unit = {
    residueName = newResidueName
  }

  def getAtomID(): Int = atomID

  def setAtomID(newID: Int): Unit = {
    atomID = newID
  }

  def getSequenceID(): Int = sequenceID

  def setSequenceID(newID: Int): Unit = {
    sequenceID = newID
  }

  def getAuthChainID(): String = authChainID

  def setAuthChainID(newID: String): Unit = {
    authChainID = newID
  }

  def getLabelChainID(): String = labelChainID

  def setLabelChainID(newID: String): Unit = {
    labelChainID = newID
  }

  def getAtomType(): String = atomType

  def setAtomType(newAtomType: String): Unit = {
    atomType = newAtomType
  }

  def getOccupancy(): Double = occupancy

  def setOccupancy(newValue: Double): Unit = {
    occupancy = newValue
  }

  def getTempFactor(): Double = tempFactor

  def setTempFactor(newValue: Double): Unit = {
    tempFactor = newValue
  }

  /**
   * Each field is right-justified to a fixed width. For example, a name "C" is padded to "C  " and
   * then shown as " C  ", and x = 1.5 gives "1.500" and then "   1.500" in 8 columns. Occupancy
   * and temperature factor get 2 decimals in 6 columns, and the symbol is right-justified in 12.
   */
  def toPDBFormat(): String = {
    "HETATM" + ("%5s".format(atomID)) +
      " " + ("%4s".format(atomName.padTo(3, " ").mkString)) +
      " " + ("%3s".format(residueName)) +
      " " + ("%1s".format(authChainID)) +
      ("%4s".format(sequenceID)) + " " + "   "+("%8s".format(f"${x}%4.3f")) + ("%8s".format(f"${y}%4.3f")) + ("%8s".format(f"$z%4.3f")) + ("%6s".format(f"$occupancy%3.2f")) + ("%6s".format(f"$tempFactor%3.2f")) + ("%12s".format(atomSymbol))
  }

  /**
   * Leaves out the chain IDs, residue name, sequence ID and atom type.
   */
  override def toString(): String = {
    s"Atom ID: $atomID\n"+
      s"Atom Name: $atomName\n"+
      s"Atom Symbol:$atomSymbol\n"+
      s"Coordinate: ($x, $y, $z)\n"+
      s"Occupancy:$occupancy\n"+
      s"Temperature Factor:$tempFactor"
  }
}
