/*
 * Holds one atom's mutable record (serial id, residue sequence number, chain, residue and atom
 * names, element symbol, x/y/z, temperature factor, occupancy), with each field starting at zero
 * or empty. Callers fill it through the setters and read it back through the getters, the print
 * helpers, a space-separated string or a fixed-column line.
 */
package raltanix.tinker.visual.storage

class AtomInfo {
  private  var id:Int=0
  private  var sequenceID:Int=0
  private  var chainID:String=""
  private  var residueName:String=""
  private  var atomName:String=""
  private  var atomSymbol:String=""
  private  var x:Double=0.0
  private  var y:Double=0.0
  private  var z:Double=0.0
  private  var tempFactor:Double=0.0
  private  var occupancy:Double=0.0

  def getXCoordinate()=x
  def setXCoordinate(newX:Double):Unit={x=newX}
  def getYCoordinate()=y
  def setYCoordinate(newY:Double):Unit={y=newY}
  def getZCoordinate()=z
  def setZCoordinate(newZ:Double)=z=newZ
  def getAtomName():String=atomName
  def setAtomName(newAtomName:String)=atomName=newAtomName
  def getAtomSymbol()=atomSymbol
  def setAtomSymbol(newAtomSymbol:String)=atomSymbol=newAtomSymbol
  def getAtomID()=id
  def setAtomID(newID:Int)=id=newID
  def getSequenceID()=sequenceID
  def setSequenceID(newID:Int)=sequenceID=newID
  def getChainID():String=chainID
  def setChainID(newID:String)=chainID=newID
  def getResidueName()=residueName
  def setResidueName(newResidueName:String)=residueName=newResidueName
  def getOccupancy()=occupancy
  def setOccupancy(newValue:Double)=occupancy=newValue
  def getTempFactor()=tempFactor
  def setTempFactor(newValue:Double)=tempFactor=newValue
  def showAllInfo()={
    print(s"Atom ID: ${getAtomID}\nAtom Name: ${getAtomName}\nAtom Symbol:${getAtomSymbol}\nCoordinate: (${getXCoordinate}, ${getYCoordinate}, ${getZCoordinate})\n")
  }

  def showCoordinate()={
    print(s"Coordinate: (${getXCoordinate}, ${getYCoordinate}, ${getZCoordinate})\n")
  }

  override def toString():String={
    val sb=new StringBuffer()
    // Joins six fields with single spaces and leaves a trailing space; chain, residue, occupancy
    // and temperature factor are left out. For example, id 1, name CA, symbol C, sequence 5 and
    // coordinates 1.0, 2.0, 3.0 give "1 CA C 5 1.0 2.0 3.0 ".
    sb.append(id);sb.append(" "); sb.append(atomName);sb.append(" "); sb.append(atomSymbol);sb.append(" "); sb.append(sequenceID);sb.append(" "); sb.append(x);sb.append(" "); sb.append(y);sb.append(" "); sb.append(z);sb.append(" ");
    sb.toString()
  }

  // Builds a fixed-width ATOM record line
  def toPDBFormat():String={
    val buffer=new StringBuffer()

    buffer.append("ATOM  ")
    // The widths are minimums: a longer value widens the line and shifts every later column.
    buffer.append(f"${id}%5s")
    buffer.append(" ")
    // padTo adds spaces on the right up to three characters, and %4s then right-aligns the result,
    // so "CA" becomes " CA ".
    buffer.append(f"${atomName.padTo(3, " ").mkString}%4s")
    buffer.append(" ")
    buffer.append(f"${residueName}%3s")
    buffer.append(" ")
    buffer.append(f"${chainID}%1s")
    buffer.append(f"${sequenceID}%4s")
    buffer.append(" ")
    buffer.append("   ")
    // Rounds to three decimals and then right-aligns in eight characters, so 12.5 becomes "
    // 12.500".
    buffer.append(f"${f"${x}%4.3f"}%8s")
    buffer.append(f"${f"${y}%4.3f"}%8s")
    buffer.append(f"${f"${z}%4.3f"}%8s")
    // Uses two decimals in six characters, so 1.0 becomes "  1.00".
    buffer.append(f"${f"${occupancy}%3.2f"}%6s")
    buffer.append(f"${f"${tempFactor}%3.2f"}%6s")
    buffer.append(f"${" "}%10s")
    buffer.append(f"${atomSymbol}%2s")

    buffer.toString()
  }

  /**
   * Copies all eleven fields into a new instance. The fields are numbers and immutable strings, so
   * later setter calls on either object do not affect the other.
   */
  override def clone():AtomInfo={
    val newAtom=new AtomInfo()
    newAtom.setXCoordinate(x)
    newAtom.setYCoordinate(y)
    newAtom.setZCoordinate(z)
    newAtom.setAtomName(atomName)
    newAtom.setAtomID(id)
    newAtom.setChainID(chainID)
    newAtom.setSequenceID(sequenceID)
    newAtom.setAtomSymbol(atomSymbol)
    newAtom.setResidueName(residueName)
    newAtom.setOccupancy(occupancy)
    newAtom.setTempFactor(tempFactor)
    newAtom
  }

}
