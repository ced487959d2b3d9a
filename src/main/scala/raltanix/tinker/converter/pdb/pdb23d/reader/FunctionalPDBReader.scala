/*
 * Reads a PDB coordinate file into residue objects grouped by chain. startReading sets inputFile
 * and calls readPDB, which loads every line and then returns only the ATOM and HETATM lines. As a
 * side effect, readPDB allocates atomList from SEQRES records and hetatmList from HETATM records.
 * getAtomFrom and getHeteroAtomFrom then fill those slots in file order, choosing a residue class
 * through createResidue and the four name-based factories, and each ATOM residue is passed to
 * validateResidue. The fill methods index into arrays that readPDB sized, so they have to run
 * after it on the same instance.
 */
package raltanix.tinker.converter.pdb.pdb23d.reader

import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.lang.StringBuffer
import raltanix.tinker.converter.pdb.pdb23d.types.atom.Atom
import raltanix.tinker.converter.pdb.pdb23d.types.residue._
import raltanix.tinker.converter.pdb.pdb23d.types.terminal._

/**
 * Functional PDB Reader
 *
 * Use pure scala <br>
 * Always returns Array[Array[Residue]] object (empty array may be returned) <br>
 *
*/
class FunctionalPDBReader {
  /**
   * One array per chain, in the order chains first appear in SEQRES records, each with one slot
   * per residue declared on that chain's serial-1 SEQRES line; slots stay null until getAtomFrom
   * fills them.
   */
  var atomList: Array[Array[Residue]] = Array.empty // amino acid sequence
  /**
   * One array per chain ID seen in HETATM records, in order of first appearance, sized by that
   * chain's HETATM line count rather than its residue count.
   */
  var hetatmList: Array[Array[Residue]] = Array.empty
  /**
   * Set by startReading and read by readPDB; it stays null until startReading receives a non-null
   * name.
   */
  var inputFile: File = null
  
  /**
   * Read PDB using supplied filename
   */
  def startReading(newFile: String): Array[Array[Residue]] = {
    // Option turns a null name into None, which returns an empty array without touching the file
    // or either list.
    Option(newFile) match {
      case None => Array.empty
      // readPDB reallocates atomList and hetatmList, so it has to run before the fill calls below;
      // a missing file makes FileInputStream throw, and nothing here catches it.
      case _ => inputFile = new File(newFile); val atomLineList = readPDB()
        val length = atomLineList.length;    
        // With no ATOM or HETATM lines the lists have still been reallocated by readPDB, but an
        // empty array is returned.
        if (length != 0) {
          val atomPattern = """^ATOM""".r
          val hetatmPattern = """^HETATM""".r
          // Both filters anchor at the line start, so ATOM lines feed only atomList and HETATM
          // lines feed only hetatmList.
          getAtomFrom(atomLineList filter (line => (atomPattern findFirstIn line) != None))
          getHeteroAtomFrom(atomLineList filter (line => (hetatmPattern findFirstIn line) != None))
          // Only ATOM residues are validated, and the Boolean results are discarded, so a failed
          // check only prints a message; slots left null also reach validateResidue.
          for(chain <- atomList; residue <- chain) validateResidue(residue)
          // ATOM chains come first, then HETATM chains; for example, two protein chains and one
          // water chain give a three-element array.
          atomList ++ hetatmList
        } else {
          println("Empty array!!")
          Array.empty
        }
    }
  }
  
   /**
   * Read PDB from the file and return 
   * Array of String (each String includes one line from PDB)
   */
  def readPDB(): Array[String] = {
    // Unanchored, so SEQRES matches anywhere in a line, unlike the ATOM and HETATM patterns, which
    // require the keyword at the start.
    val seqPattern = """SEQRES""".r
    val pattern = """^ATOM|^HETATM""".r
    val hetatmPattern = """^HETATM""".r
    
    val fis: FileInputStream = new FileInputStream(inputFile)
    
    val bis: BufferedInputStream = new BufferedInputStream(fis)
    
    val isr: InputStreamReader = new InputStreamReader(bis)
    
    val br: BufferedReader = new BufferedReader(isr)
    
    var atomStrList = Array.empty[String]
    
    // Buffered text is split into lines whenever it grows beyond lineUnit characters
    val lineUnit = 500;
    var strBuffer: StringBuffer = new StringBuffer()
    
  
    var buffer: String = br.readLine()
   
    while(buffer != null) {
      strBuffer.append(buffer)
      strBuffer.append("\n")
      // The buffer is only checked after a full line and its newline are appended, so no line is
      // split across chunks; past 500 characters the chunk is split back into lines and the buffer
      // restarts.
      if (strBuffer.length() > lineUnit) {
        atomStrList ++= strBuffer.toString().split("\n")
        strBuffer = new StringBuffer()
      }
      buffer = br.readLine()
    }
    
    br.close()
    // Flushes the last partial chunk; without this, lines read after the final split would be
    // lost.
    if (strBuffer.length() > 0) {
      atomStrList ++= strBuffer.toString().split("\n");
      strBuffer = null
    }
     
    // These two scans allocate atomList and hetatmList as side effects, so the arrays exist before
    // startReading parses any coordinates.
    val seqLineList = atomStrList filter (line => (seqPattern findFirstIn line) != None)
    getSeqInfoFrom(seqLineList)
    
    val hetatmLineList = atomStrList filter (line => (hetatmPattern findFirstIn line) != None)
    getHETATMInfoFrom(hetatmLineList)
    
    // ATOM and HETATM lines are returned together, in file order; startReading separates them
    // again.
    val atomLines = atomStrList filter (line => (pattern findFirstIn line) != None)
    atomLines
  }
  
  /**
   * Parse x, y, z coordinates of each ATOM line <br>
   * and add the atoms to the residues of atomList
   */
  def getAtomFrom(atomLineList: Array[String]) {
    // Null or empty input leaves atomList unchanged.
    if (atomLineList != null && atomLineList.length != 0) {
      var currentChainID: String = null
      var chainIndex: Int = -1
      var currentSeqID: Int = -1
      var seqIndex: Int = -1
      var residueNumber: Int = atomLineList(0).length
      var isEndChain: Boolean = false
      var isBeginChain: Boolean = true
      
      // Process all the line of ATOM entry
      for (atomLine <- atomLineList) {
        val method: String = atomLine.substring(0, 6)
        val x = atomLine.substring(30, 38).replace(" ", "").toDouble
        val y = atomLine.substring(38, 46).replace(" ", "").toDouble
        val z = atomLine.substring(46, 54).replace(" ", "").toDouble
        
        val name = atomLine.substring(12, 16).replace(" ", "")
        val resName = atomLine.substring(17, 20).replace(" ", "")
        val seqID = atomLine.substring(22, 26).replace(" ", "").toInt
        
        // Both flags are per line: they reset to false and are set only when this line opens a
        // chain or reaches the chain's last slot.
        isBeginChain = false
        isEndChain = false
        
        val chainID = atomLine.substring(21, 22).replace(" ", "")
        
        // Chains map to atomList slots by order of appearance, not by ID, so ATOM records are
        // expected to list chains in SEQRES order; more chain changes than atomList has arrays
        // makes the index run past it and throw.
        if (chainID != currentChainID) {
          currentChainID = chainID
          chainIndex += 1
          seqIndex = -1
          residueNumber = atomList(chainIndex).length
          isBeginChain = true
        }
        
        // Residues fill consecutive slots whatever their numbers, so residues 5, 6 and 9 go to
        // slots 0, 1 and 2. A new chain always starts a new residue.
        if (seqID != currentSeqID || isBeginChain) {
          currentSeqID = seqID
          seqIndex += 1
          // The last slot marks the chain end. For a chain allocated 3 slots, residues go to slot
          // 0 (N-terminal), 1 (plain) and 2 (C-terminal); with 1 slot, the only residue is both
          // begin and end and becomes a zwitterion. More residues than slots make the assignment
          // below throw.
          if (seqIndex == atomList(chainIndex).length - 1) {
            isEndChain = true
          }
          // An unknown residue name makes the factory return null, and the ++ call below then
          // throws NullPointerException.
          atomList(chainIndex)(seqIndex) = createResidue(resName, isBeginChain, isEndChain)
        }
        
        val newAtom = new Atom(Option(name), Option(resName), Option(chainID), seqID, x, y, z)
        // Every atom line with the same residue number is passed to the same residue object in
        // turn; the value ++ returns is not kept.
        atomList(chainIndex)(seqIndex) ++ newAtom
      }
    }
  }
  
   /**
   * Parse x, y, z coordinates of each HETATM line <br>
   * and add the atoms to the residues of hetatmList
   */
  def getHeteroAtomFrom(atomLineList: Array[String]) {
    // Same column layout and chain and slot walk as getAtomFrom, but against hetatmList, whose
    // chain order follows first appearance in the HETATM lines themselves.
    if (atomLineList != null && atomLineList.length != 0) {
      var currentChainID: String = null
      var chainIndex: Int = -1;
      var currentSeqID: Int = -1
      var seqIndex: Int = -1
      var residueNumber: Int = atomLineList(0).length
      var isEndChain: Boolean = false
      var isBeginChain: Boolean = true
      
      // Process all the line of HETATM entry
      for (atomLine <- atomLineList) {
        val x = atomLine.substring(30, 38).replace(" ", "").toDouble
        val y = atomLine.substring(38, 46).replace(" ", "").toDouble
        val z = atomLine.substring(46, 54).replace(" ", "").toDouble
        
        val name = atomLine.substring(12, 16).replace(" ", "")
        val resName = atomLine.substring(17, 20).replace(" ", "")
        val seqID = atomLine.substring(22, 26).replace(" ", "").toInt
        
        isBeginChain = false
        isEndChain = false
        
        val chainID = atomLine.substring(21, 22).replace(" ", "")
        
        // A chain is detected by a change from the previous line's ID, so each chain's HETATM
        // lines need to be contiguous for chainIndex to stay within hetatmList.
        if (chainID != currentChainID) {
          currentChainID = chainID
          chainIndex += 1
          seqIndex = -1
          residueNumber = hetatmList(chainIndex).length
          isBeginChain = true
        }
        
        if (seqID != currentSeqID || isBeginChain) {
          currentSeqID = seqID
          seqIndex += 1
          
          // Slots were sized by HETATM line count. A chain of 3 single-atom waters marks the third
          // water as the end, while a chain holding one 5-atom ligand gets 5 slots, so its only
          // residue is begin but not end and takes the N-terminal factory.
          if (seqIndex == hetatmList(chainIndex).length - 1) {
            isEndChain = true
          }
          hetatmList(chainIndex)(seqIndex) = createResidue(resName, isBeginChain, isEndChain)
        }
        
        val newAtom = new Atom(Option(name), Option(resName), Option(chainID), seqID, x, y, z)
       
        hetatmList(chainIndex)(seqIndex) ++ newAtom
      }
    }
  }
  
  /**
   * Allocate the residue arrays of each chain from SEQRES keyword in PDB
   */
  def getSeqInfoFrom(seqLineList: Array[String]) {
    // Column 12 holds the chain ID; the distinct IDs set how many chain arrays atomList gets, in
    // order of first SEQRES appearance.
    val chainInfoList = seqLineList map (x => x.substring(11, 12).replace(" ", ""))
    val chainList = chainInfoList.distinct
        
    val seqNumLineList = seqLineList map (x => x.substring(6, 15).replace(" ", ""))
    // Reading the count from each chain's serial-1 line gives one count per chain; for example, a
    // serial-1 line for chain A with a count of 129 in columns 14 to 17 yields 129 slots.
    val seqNumList = seqLineList.filter(isFirstSeqResLine(_)) map (line => line.substring(13, 17).replace(" ", "").toInt)
  
    // Replaces any earlier atomList, discarding residues from a previous read; with no SEQRES
    // lines atomList becomes empty, and any ATOM line then makes getAtomFrom throw.
    atomList = Array.fill[Array[Residue]](chainList.length)(Array.empty)
    
    // Counts pair with chains by position, so each chain's serial-1 line is expected in the same
    // order as the chain IDs.
    for (chainIndex <- 0 until seqNumList.length) {
      atomList(chainIndex) = Array.fill(seqNumList(chainIndex))(null)    
    }
  }
  
  /**
   * Get HETATM info such as solvents, ions, etc. from the PDB
   */
  def getHETATMInfoFrom(hetatmLineList: Array[String]) {
    val chainInfoList = hetatmLineList map (x => x.substring(21, 22).replace(" ", ""))
    // store IDs of chain (include hetero amino acids)
    val chainList = chainInfoList.distinct
    // store the number of HETATM lines of each chain
    val seqNumList = chainList.map(x => chainInfoList.filter(_ == x).length)

    // Initialize the hetatmList
    hetatmList = Array.fill[Array[Residue]](chainList.length)(Array.empty)
    
    // Slots start null and are filled by getHeteroAtomFrom; slots beyond a chain's count of
    // distinct residue numbers stay null.
    for (chainIndex <- 0 until seqNumList.length) {
      hetatmList(chainIndex) = Array.fill(seqNumList(chainIndex))(null)
    }
  }
  
  /**
   * Columns 7 to 10 hold the SEQRES serial number; with spaces removed, "   1" becomes "1" and
   * matches, while "  10" does not.
   */
  def isFirstSeqResLine(line: String): Boolean = line.substring(6, 10).replace(" ", "") match {
    case "1" => true
    case _ => false
  }
  
  /**
   * Begin and end together give a zwitterion, which is a one-residue chain; begin alone gives the
   * N-terminal form, end alone the C-terminal form, and neither gives a plain residue.
   */
  def createResidue(resName: String, isBeginChain: Boolean, isEndChain: Boolean): Residue =
  if (isBeginChain)  {
    if (isEndChain)
      createZwitterionResidue(resName)
    else 
      createNtermResidue(resName) 
  } else if (isEndChain) createCtermResidue(resName)
  else {
    createNormalResidue(resName) 
  }
  
  /**
   * Names arrive with spaces stripped, so a right-justified " DA" matches "DA"; both cases of each
   * ion name are listed because the text is not case-folded. Inside a chain, ions become the
   * generic Cation or Anion, while the terminal factories return the specific ion classes; unknown
   * names return null.
   */
  def createNormalResidue(resName: String): Residue = resName match {
    case "GLY" => new Glycine()
    case "ALA" => new Alanine()
    case "PHE" => new Phenylalanine()
    case "LEU" => new Leucine()
    case "ILE" => new Isoleucine()
    case "VAL" => new Valine()
    case "SER" => new Serine()
    case "MET" => new Methionine()
    case "CYS" => new Cysteine()
    case "GLU" => new GlutamicAcid()
    case "GLN" => new Glutamine()
    case "ASN" => new Asparagine()
    case "ASP" => new AsparticAcid()
    case "PRO" => new Proline()
    case "THR" => new Threonine()
    case "TYR" => new Tyrosine()
    case "TRP" => new Tryptophan()
    case "LYS" => new Lysine()
    case "ARG" => new Arginine()
    case "HIS" => new HistidineP()
    case "HID" => new HistidineD()
    case "HIE" => new HistidineE()
    case "DA" => new DA()
    case "DT" => new DT()
    case "DG" => new DG()
    case "DC" => new DC()
    case "HOH"|"WAT" => new Water()
    case "Mg"|"MG" => new Cation()
    case "Na"|"NA" => new Cation()
    case "Cl"|"CL" => new Anion()
    case _ => null
  }
  
  /**
   * Amino acids gain NTerminal and nucleotides FivePrimeTerminal; water and ions get no terminal
   * trait.
   */
  def createNtermResidue(resName: String): Residue = resName match {
    case "GLY" => new Glycine with NTerminal
    case "ALA" => new Alanine with NTerminal
    case "PHE" => new Phenylalanine with NTerminal
    case "LEU" => new Leucine with NTerminal
    case "ILE" => new Isoleucine with NTerminal
    case "VAL" => new Valine with NTerminal
    case "SER" => new Serine with NTerminal
    case "MET" => new Methionine with NTerminal
    case "CYS" => new Cysteine with NTerminal
    case "GLU" => new GlutamicAcid with NTerminal
    case "GLN" => new Glutamine with NTerminal
    case "ASN" => new Asparagine with NTerminal
    case "ASP" => new AsparticAcid with NTerminal
    case "PRO" => new Proline with NTerminal
    case "THR" => new Threonine with NTerminal
    case "TYR" => new Tyrosine with NTerminal
    case "TRP" => new Tryptophan with NTerminal
    case "LYS" => new Lysine with NTerminal
    case "ARG" => new Arginine with NTerminal
    case "HIS" => new HistidineP with NTerminal
    case "HID" => new HistidineD with NTerminal
    case "HIE" => new HistidineE with NTerminal
    case "DA" => new DA with FivePrimeTerminal
    case "DT" => new DT with FivePrimeTerminal
    case "DG" => new DG with FivePrimeTerminal
    case "DC" => new DC with FivePrimeTerminal
    case "HOH"|"WAT" => new Water()
    case "Mg"|"MG" => new MagnesiumIon()
    case "Na"|"NA" => new SodiumIon()
    case "Cl"|"CL" => new ChlorideIon()
    case _ => null
  }
  
  /**
   * Mirrors createNtermResidue, with CTerminal for amino acids and ThreePrimeTerminal for
   * nucleotides.
   */
  def createCtermResidue(resName: String): Residue = resName match {
    case "GLY" => new Glycine with CTerminal
    case "ALA" => new Alanine with CTerminal
    case "PHE" => new Phenylalanine with CTerminal
    case "LEU" => new Leucine with CTerminal
    case "ILE" => new Isoleucine with CTerminal
    case "VAL" => new Valine with CTerminal
    case "SER" => new Serine with CTerminal
    case "MET" => new Methionine with CTerminal
    case "CYS" => new Cysteine with CTerminal
    case "GLU" => new GlutamicAcid with CTerminal
    case "GLN" => new Glutamine with CTerminal
    case "ASN" => new Asparagine with CTerminal
    case "ASP" => new AsparticAcid with CTerminal
    case "PRO" => new Proline with CTerminal
    case "THR" => new Threonine with CTerminal
    case "TYR" => new Tyrosine with CTerminal
    case "TRP" => new Tryptophan with CTerminal
    case "LYS" => new Lysine with CTerminal
    case "ARG" => new Arginine with CTerminal
    case "HIS" => new HistidineP with CTerminal
    case "HID" => new HistidineD with CTerminal
    case "HIE" => new HistidineE with CTerminal
    case "DA" => new DA with ThreePrimeTerminal
    case "DT" => new DT with ThreePrimeTerminal
    case "DG" => new DG with ThreePrimeTerminal
    case "DC" => new DC with ThreePrimeTerminal
    case "HOH"|"WAT" => new Water()
    case "Mg"|"MG" => new MagnesiumIon()
    case "Na"|"NA" => new SodiumIon()
    case "Cl"|"CL" => new ChlorideIon()
    case _ => null
  }
  
  /**
   * Mixes in both terminal traits, for a chain whose first residue is also its last.
   */
  def createZwitterionResidue(resName: String): Residue = resName match {
    case "GLY" => new Glycine with CTerminal with NTerminal
    case "ALA" => new Alanine with CTerminal with NTerminal
    case "PHE" => new Phenylalanine with CTerminal with NTerminal
    case "LEU" => new Leucine with CTerminal with NTerminal
    case "ILE" => new Isoleucine with CTerminal with NTerminal
    case "VAL" => new Valine with CTerminal with NTerminal
    case "SER" => new Serine with CTerminal with NTerminal
    case "MET" => new Methionine with CTerminal with NTerminal
    case "CYS" => new Cysteine with CTerminal with NTerminal
    case "GLU" => new GlutamicAcid with CTerminal with NTerminal
    case "GLN" => new Glutamine with CTerminal with NTerminal
    case "ASN" => new Asparagine with CTerminal with NTerminal
    case "ASP" => new AsparticAcid with CTerminal with NTerminal
    case "PRO" => new Proline with CTerminal with NTerminal
    case "THR" => new Threonine with CTerminal with NTerminal
    case "TYR" => new Tyrosine with CTerminal with NTerminal
    case "TRP" => new Tryptophan with CTerminal with NTerminal
    case "LYS" => new Lysine with CTerminal with NTerminal
    case "ARG" => new Arginine with CTerminal with NTerminal
    case "HIS" => new HistidineP with CTerminal with NTerminal
    case "HID" => new HistidineD with CTerminal with NTerminal
    case "HIE" => new HistidineE with CTerminal with NTerminal
    case "DA" => new DA with ThreePrimeTerminal with FivePrimeTerminal
    case "DT" => new DT with ThreePrimeTerminal with FivePrimeTerminal
    case "DG" => new DG with ThreePrimeTerminal with FivePrimeTerminal
    case "DC" => new DC with ThreePrimeTerminal with FivePrimeTerminal
    case "HOH"|"WAT" => new Water()
    case "Mg"|"MG" => new MagnesiumIon()
    case "Na"|"NA" => new SodiumIon()
    case "Cl"|"CL" => new ChlorideIon()
    case _ => null
  }
    
  /**
   * Dispatches on runtime class to the matching companion validate; a null residue matches no type
   * pattern and falls to the default case, which prints the message and returns false.
   */
  def validateResidue(residue: Residue): Boolean = residue match {
    case x: Glycine => Glycine.validate(x)
    case x: Alanine => Alanine.validate(x)
    case x: Phenylalanine => Phenylalanine.validate(x)
    case x: Leucine => Leucine.validate(x)
    case x: Isoleucine => Isoleucine.validate(x)
    case x: Valine => Valine.validate(x)
    case x: Serine => Serine.validate(x)
    case x: Methionine => Methionine.validate(x)
    case x: Cysteine => Cysteine.validate(x)
    case x: GlutamicAcid => GlutamicAcid.validate(x)
    case x: Glutamine => Glutamine.validate(x)
    case x: Asparagine => Asparagine.validate(x)
    case x: AsparticAcid => AsparticAcid.validate(x)
    case x: Proline => Proline.validate(x)
    case x: Threonine => Threonine.validate(x)
    case x: Tyrosine => Tyrosine.validate(x)
    case x: Tryptophan => Tryptophan.validate(x)
    case x: Lysine => Lysine.validate(x)
    case x: Arginine => Arginine.validate(x)
    case x: Histidine => Histidine.validate(x)
    case x: DA => DA.validate(x)
    case x: DT => DT.validate(x)
    case x: DG => DG.validate(x)
    case x: DC => DC.validate(x)
    case x: Water => Water.validate(x)
    case x: MagnesiumIon => MagnesiumIon.validate(x)
    case x: SodiumIon => SodiumIon.validate(x)
    case x: ChlorideIon => ChlorideIon.validate(x)
    case _ => println("[Error] (PDB Reader) Unknown residue!!, " + residue); false
  }
}
