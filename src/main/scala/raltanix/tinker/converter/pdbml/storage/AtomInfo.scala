/*
 * A mutable record for one atom: IDs, name, element symbol, chain and residue labels, Cartesian
 * coordinates, occupancy, an isotropic-or-equivalent value, valence and the IDs of bonded atoms
 * held as strings. Setting the element symbol also sets a size class, and a positive valence caps
 * how many neighbours addConnectedAtom accepts. The formatted getters render coordinates to six
 * decimals and neighbours as numerically sorted, six-wide fields. Every field starts at zero or
 * empty, except terminalInfo, which starts as a single space.
 */
package raltanix.tinker.converter.pdbml.storage

  class AtomInfo() {

  private var atomID:Int = 0
  private var paramID:Int = 0
  private var atomName:String = ""
  private var atomSymbol:String = ""
  private var authChainID:String = ""
  private var labelChainID:String = ""
  private var residueName:String = ""
  private var connectedAtoms:Array[String] = Array.empty
  private var sequenceID:Int = 0
  private var atomType:String = ""
  private var terminalInfo:String = " "
  private var size:Int = 0
  private var x:Double = 0.0
  private var y:Double = 0.0
  private var z:Double = 0.0
  private var valence:Int = 0
  private var isoOrEquiv:Double = 0.0
  private  var occupancy:Double = 0.0
  private var ali:String = ""
  
    // Null is stored as the empty string, so getALI never returns null.
    def setALI(newALI:String)= {
    if (newALI == null)
      this.ali = ""
    else
      this.ali = newALI
  }
  
  def getALI():String = this.ali
  
  def setOccupancy(newValue:Double) = this.occupancy = newValue
  
  def getOccupancy():Double = this.occupancy
  
  def setIsoOrEquiv(newValue:Double) = this.isoOrEquiv = newValue
  
  def getIsoOrEquiv():Double= this.isoOrEquiv
  
  def setValence(newValence:Int) = this.valence = newValence
  
  def getValence():Int = this.valence
  
  def getXCoordinate():Double= this.x
  
  /**
   * Always six decimals, so 1.5 becomes "1.500000".
   */
  def getXCoordinateFormatted():String= "%.6f".format(this.x)
  
  def setXCoordinate(newX:Double) = this.x = newX
  
  def getYCoordinateFormatted():String= "%.6f".format(this.y)
  
  def getYCoordinate():Double= this.y
  
  def setYCoordinate(newY:Double) = this.y = newY
  
  def getZCoordinate():Double= this.z
  
  def getZCoordinateFormatted():String="%.6f".format(this.z)
  
  def setZCoordinate(newZ:Double) = this.z = newZ
  
  def getSize():Int= this.size
  
  def setSize(newSize:Int) = this.size = newSize
  
  def getAtomName():String= this.atomName
  
  def setAtomName(newAtomName:String) = this.atomName=newAtomName
  
  def getAtomSymbol():String= this.atomSymbol
  
  /**
   * The match is case-sensitive: H gives size 1, C, N and O give 2, P and S give 3. Any other
   * symbol, including "h", leaves the size as it was, which is 0 on a new record.
   */
  def setAtomSymbol(newAtomSymbol:String) = {
    this.atomSymbol = newAtomSymbol
    atomSymbol match {
      case "H"=> this.setSize(1)
      case "C"=> this.setSize(2)
      case "N"=> this.setSize(2)
      case "O"=> this.setSize(2)
      case "P"=> this.setSize(3)
      case "S"=> this.setSize(3)
      case _ =>
    }
  }
  
  def getResidueName():String= this.residueName
  
  def setResidueName(newResidueName:String) = this.residueName=newResidueName
  
  def getAtomID():Int= this.atomID
  
  def setAtomID(newID:Int) = this.atomID = newID
  
  def getParameterID():Int= this.paramID
  
  def setParameterID(newID:Int) = this.paramID = newID
  
  def getSequenceID():Int= this.sequenceID
  
  def setSequenceID(newID:Int)=this.sequenceID = newID
  
  def getAuthChainID():String=this.authChainID
  
  def setAuthChainID(newID:String) = this.authChainID = newID

  def getLabelChainID():String=this.labelChainID

  def setLabelChainID(newID:String) = this.labelChainID = newID

  def getAtomType():String= this.atomType
  
  def setAtomType(newAtomType:String) = this.atomType = newAtomType
  
  /**
   * Returns false when valence is positive and the list is already full, or when the ID is already
   * present. A valence of 0 means no cap. For example, with valence 2 and ["5","9"], adding "12"
   * returns false.
   */
  def addConnectedAtom(newConnectedAtom:String):Boolean= {
    if (this.valence > 0 && this.connectedAtoms.length >= this.valence){
      return false
    }
    val option: Option[String] = this.connectedAtoms.find { p => p == newConnectedAtom }
    if (option.isEmpty) {
      this.connectedAtoms = this.connectedAtoms :+ newConnectedAtom
      return true
    }
    else return false

  }
  
  /**
   * Stores the given array itself, with no duplicate or valence check, so later changes the caller
   * makes to it show up here.
   */
  def setConnectedAtomsInArray(newArray:Array[String]) = this.connectedAtoms = newArray
  
  def removeConnectedAtom(atomToBeRemoved:String)= {
    // Drops every matching entry, and does nothing if the ID is absent.
    this.connectedAtoms = this.connectedAtoms filter {atomToBeRemoved.!=(_)}
  }
  
  /**
   * Sorting parses each ID with toInt, so a non-numeric entry throws NumberFormatException.
   * ["12","3"] renders as "     3    12", and an empty list renders as "".
   */
  def getConnectedAtoms():String= this.connectedAtoms.sortBy {_.toInt}.map { p=>"%6s".format(p)}.mkString
    
  /**
   * Keeps the first entries in insertion order and leaves the valence field unchanged. The
   * parameter shadows that field.
   */
  def reduceConnectedAtomsTo(valence:Int) = {
    if (this.connectedAtoms.length > valence)
      this.connectedAtoms = this.connectedAtoms.slice(0, valence)
  }
  
  
  /**
   * Returns the internal array, not a copy, so writes to it change this record.
   */
  def getConnectedAtomsInArray():Array[String] = this.connectedAtoms
  
  def getTerminalInfo():String= this.terminalInfo
  
  def setTerminalInfo(newTerminalInfo:String) = this.terminalInfo=newTerminalInfo
  
  /**
   * Prints the same text that toString builds, so a non-numeric neighbour ID makes both throw.
   */
  def showAllInfo()= {
    println("Atom ID: " +this.getAtomID+ "\n"+
    "Parameter ID: " +this.getParameterID+ "\n"+
    "Atom Name: " +this.getAtomName+ "\n"+
    "Atom Symbol:" +this. getAtomSymbol+ "\n"+
    "Coordinate: (" +this.getXCoordinate+
                 ", "  +this.getYCoordinate+
                 ", "  +this.getZCoordinate+
                  ")\n"+
    "Connected Atom :"+this.getConnectedAtoms)
  }
  
  def showCoordinate()= {
    print("Coordinate: (" +this.getXCoordinate+
                 ", "  +this.getYCoordinate+
                 ", "  +this.getZCoordinate+
                  ")\n")
  }

  override def toString():String= {
    "Atom ID: " +this.getAtomID+ "\n"+
      "Parameter ID: " +this.getParameterID+ "\n"+
      "Atom Name: " +this.getAtomName+ "\n"+
      "Atom Symbol:" +this. getAtomSymbol+ "\n"+
      "Coordinate: (" +this.getXCoordinate+
      ", "  +this.getYCoordinate+
      ", "  +this.getZCoordinate+
      ")\n"+
      "Connected Atom :"+this.getConnectedAtoms
  }

}
