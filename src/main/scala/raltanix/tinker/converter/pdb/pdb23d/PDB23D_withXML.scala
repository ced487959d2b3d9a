/*
 * Reads a PDB file named on the command line into chains of residues, adds hydrogens to each
 * residue and then to water, looks up force-field parameters for every atom, and prints the atom
 * count followed by one parametrised site per atom. Residues are first paired with their
 * predecessor so that the shared hydrogenAppender can place backbone hydrogens using the previous
 * residue. Chains containing water are merged into one chain, hydrogenated in sequence and
 * appended after the other chains. The XML parameter reader must be started before its branches
 * are fetched, and each residue is then routed to the branch matching its kind and terminal type.
 */
package raltanix.tinker.converter.pdb.pdb23d

import raltanix.tinker.converter.pdb.pdb23d.modeler.HydrogenAppender
import raltanix.tinker.converter.pdb.pdb23d.modifier.AtomNameModifierForAmber99SB
import raltanix.tinker.converter.pdb.pdb23d.types.atom._
import raltanix.tinker.converter.pdb.pdb23d.reader.{FunctionalPDBReader, FunctionalXMLParamReader}
import raltanix.tinker.converter.pdb.pdb23d.types.param._
import raltanix.tinker.converter.pdb.pdb23d.types.residue._
import raltanix.tinker.converter.pdb.pdb23d.types.site.Site
import raltanix.tinker.converter.pdb.pdb23d.types.terminal.{CTerminal, FivePrimeTerminal, NTerminal, RestrictedFivePrimeTerminal, ThreePrimeTerminal}

//--------------------------------------------------------------------------
object PDB23D_withXML {
  /**
   * A chain is the ordered residue list of one chain; Chain2 pairs each residue with its
   * predecessor as (previous, current).
   */
  type Chain = Array[Residue]
  type Chain2 = Array[(Residue, Residue)]
  
  /**
   * Shared by addHydrogen and addWaterHydrogen, so both place hydrogens with the same appender
   * instance.
   */
  val hydrogenAppender = new HydrogenAppender()
  
  //--------------------------------------------------------------------------
  // main
  //--------------------------------------------------------------------------
  def main (args : Array[String]): Unit = {
    
    // if there are no command line arguments
    if(args.length == 0){
      
      // Only args(0) is used as the input path; any further arguments are ignored.
      println("[Error] Lack of command line aruguments!!")
      println("(format) exePDB23D_withXML 1rvb.pdb")
      
    }else{
      
      val pdbReader = new FunctionalPDBReader()
      
      val atomList:Array[Chain] = pdbReader.startReading(args(0))
      
      // create adjunction residue tuple (previous, current)
      val atomList2:Array[Chain2] =
        // Within each chain, the first residue gets null as its predecessor (see
        // createResidueTuple).
        atomList.map(chain => createResidueTuple(chain))
      
      // add hydrogen atoms ************
      val atomListWithHydrogen:Array[Chain] =
        atomList2.map(chain => chain.map(residues => addHydrogen(residues)))
      
      // add hydrogen atoms to water molecules ************
      val nonWaterList = atomListWithHydrogen.filterNot(chain => filterChain(chain))
      
      // All water-bearing chains are flattened into one residue sequence, which addWaterHydrogen
      // treats as a single chain.
      val waterList = atomListWithHydrogen.withFilter(chain => filterChain(chain))
        .flatMap(x => x)
      
      val atomListWithHydrogen2 =
        // The last residue of the last non-water chain seeds the first water's predecessor, so at
        // least one non-water chain with at least one residue is required; the water chain always
        // ends up last in the output.
        nonWaterList ++ Array(addWaterHydrogen(waterList, nonWaterList.last.last))
      
      // get force field parameter **********
      val paramReader = new FunctionalXMLParamReader
      // Must run before the branch getters below, which read what startReading loaded.
      paramReader.startReading

      // get branch element
      val aaMaster = paramReader.getAminoAcidMasterBranch
      val aaCterminal = paramReader.getAminoAcidCTerminalBranch
      val aaNterminal = paramReader.getAminoAcidNTerminalBranch

      val naMaster = paramReader.getNucleicAcidMasterBranch
      val na3PrimeTerminal = paramReader.getNucleicAcid3PrimeTerminalBranch
      val na5PrimeTerminal = paramReader.getNucleicAcid5PrimeTerminalBranch
      val restrictedNa5PrimeTerminal = paramReader.getRestrictedNucleicAcid5PrimeTerminalBranch

      val hetatmMaster = paramReader.getHETATMMasterBranch

      // Dispatch order matters: CTerminal is tested before NTerminal and ThreePrimeTerminal before
      // FivePrimeTerminal, so a residue that is both gets the earlier branch; anything that is
      // neither AminoAcid nor NucleicAcid, water included, takes the HETATM path.
      def applyFF (residue: Residue): Array[Site] = residue match {
        case aa:AminoAcid => aa match {
          case ct: CTerminal => applyParameter(aa, aaCterminal);
          case nt: NTerminal => applyParameter(aa, aaNterminal);
          case default => applyParameter(aa, aaMaster);
        }
        case na: NucleicAcid => na match {
          case tpt: ThreePrimeTerminal => applyParameter(na, na3PrimeTerminal);
          case fpt: FivePrimeTerminal => fpt match {
            // Reached only when the residue is also a FivePrimeTerminal, since this match is
            // nested inside that case.
            case rfpt: RestrictedFivePrimeTerminal =>
              applyParameter(na, restrictedNa5PrimeTerminal);
            case default =>
              applyParameter(na, na5PrimeTerminal)
        }
          case default => applyParameter(na, naMaster);
        }
        case default => applyParameterForHETATM(residue, hetatmMaster)
      }
      
      val finalAtomList = atomListWithHydrogen2
        .flatMap(x => x.flatMap(y => applyFF(y) ))
      
      // The site count is printed right-aligned in 12 columns before the site lines; residues or
      // atoms without parameters add no sites and so are not counted.
      println(f"${finalAtomList.length}%12d")
      // print atom list
      finalAtomList.foreach(x => println(x) )
    }
    
  } //------- end of main -------------------------------------------------
  
  
  //--------------------------------------------------------------------------
  // create residue tuple
  //--------------------------------------------------------------------------
  def createResidueTuple (chain:Chain):Chain2 = {
    (for (i <- chain.indices.toArray)
      yield {
        i match {
          // Index 0 has no predecessor, so null stands for it; e.g. residues [A, B, C] become
          // [(null, A), (A, B), (B, C)].
          case 0 => (null, chain(i))
          case _ => (chain(i-1), chain(i))
        }
      }).toArray
    
  } // -- end of createResidueTuple -------------------------------------
  
  
  //--------------------------------------------------------------------------
  // add Hydrogen in adjuction residues tuple
  //--------------------------------------------------------------------------
  def addHydrogen(residues: (Residue, Residue)):Residue = {
    
    // delcear array of main chain atoms
    val aaMainChainAtoms:Array[String] = Array("N", "CA", "C", "O")
    // Nucleic-acid backbone names; these are matched exactly, so any other name counts as side
    // chain.
    val naMainChainAtoms:Array[String] = Array("OP3", "OP2", "OP1", "P",
      "O5'", "C5'", "C4'", "O4'",
      "C3'", "O3'", "C2'", "C1'")
    // Ion names are listed so they count as main chain; note that "CA" also matches the amino-acid
    // alpha carbon, so both share one entry.
    val ions = Array("Mg", "MG", "MG2", "Ca", "CA", "CA2",
      "Na", "NA", "NA+", "K", "K+",
      "Li", "Li+", "Cl", "CL", "Cl-")
    val mainChainAtoms = aaMainChainAtoms ++ naMainChainAtoms ++ ions
    
    // Sort key for nucleic-acid backbone atoms; C4' and O4' share key 6 and keep their input
    // order, since the sort is stable. Every main-chain-named atom of a nucleic acid needs a key
    // here or the lookup throws. O2' has a key but is not in mainChainAtoms, so it is placed with
    // the side chain.
    val naMainChainAtomIndices = Map( "OP3"->0, "P"->1, "OP1"->2, "OP2"->3,
      "O5'"->4, "C5'"->5, "C4'"->6, "O4'"->6, "C1'" -> 7,
      "C3'" -> 8, "C2'" -> 9, "O3'" -> 10, "O2'" -> 11)
    
    //==========================================================
    val newResidueName = residues._2
    // May be null for the first residue of a chain; it is passed through unchanged to
    // addHydrogenForMainChain.
    val lastResidue = residues._1
    
    // get main chain hydrogens
    val mainChainHydrogens = hydrogenAppender.addHydrogenForMainChain(newResidueName, lastResidue)
    // get side chain hydrogens
    val sideChainHydrogens = hydrogenAppender.addHydrogenForSideChain(newResidueName)
    
    val newRes = newResidueName.clone()
    
    // Atoms are taken from the input residue, while the clone only receives the rebuilt list
    // below.
    val mainChainAtomList = newRes match {
      case aa:AminoAcid =>
        newResidueName.atoms.filter{x =>
          mainChainAtoms.find(y => y == x.atomName.getOrElse("")).isDefined}
      case na:NucleicAcid =>
        newResidueName.atoms.filter{x =>
          mainChainAtoms.find(y => y == x.atomName.getOrElse(""))
            .isDefined}.sortBy(x => naMainChainAtomIndices(x.atomName.getOrElse("")))
      // For other residues every atom counts as main chain, and the side-chain list below is empty
      // because it requires AminoAcid or NucleicAcid.
      case default => newResidueName.atoms
    }
    
    // An atom with no name is compared as "" and so always lands in the side chain of an amino or
    // nucleic acid.
    val sideChainAtomList = newResidueName.atoms.filter{x =>
      (newRes.isInstanceOf[AminoAcid] || newRes.isInstanceOf[NucleicAcid]) &&
      mainChainAtoms.find(y => y == x.atomName.getOrElse("")).isEmpty}
    
    // connect atoms
    newRes.atoms = mainChainAtomList ++ mainChainHydrogens ++ sideChainAtomList ++ sideChainHydrogens
    // Atom order is main chain, main-chain hydrogens, side chain, then side-chain hydrogens.
    newRes
    
  } // ------ end of addHydrogen -----------------------------------------------
  
  
  //--------------------------------------------------------------------------
  // add water hydrogen atoms
  //--------------------------------------------------------------------------
  def addWaterHydrogen(waterList:Chain, lastResidue:Residue):Chain = {
    
    // Advanced to each newly built water so the next water's hydrogens are placed relative to the
    // previous one; the first water uses lastResidue.
    var cLastResidue = lastResidue
    
    var newWaterAtomList:Array[Residue] = Array()

    waterList.foreach{residue =>
      
      // Only main-chain hydrogens are requested for water; the side-chain step is not applied.
      val waterListWithHydrogens = hydrogenAppender.addHydrogenForMainChain(residue, cLastResidue)
      val newResidue = residue.clone()
      newResidue.atoms = newResidue.atoms ++ waterListWithHydrogens
      newWaterAtomList = newWaterAtomList :+ newResidue
      cLastResidue = newResidue
    }
    
    // An empty waterList yields an empty chain, which is still appended as a chain in main.
    newWaterAtomList
    
  } // ------ end of addWaterHydrogen ---------------------------------------
  
  
  //--------------------------------------------------------------------------
  // function : apply parameter 2 residue
  //--------------------------------------------------------------------------
  def applyParameter (residue:Residue, branch:Branch):Array[Site] = {
    
    var siteList:Array[Site] = Array()
    
    // Keyed on the residue name of the residue's first atom, so a residue with no atoms fails at
    // head.
    val optimalResidueParameter = findOptimalResidueParameter(residue, branch)
    
    // there are no optimal residue
    if(optimalResidueParameter == None){
      // No residue entry in the branch returns an empty array without any message, unlike the
      // HETATM path.
      Array[Site]()
      
    // there are optimal residue
    }else{
      
      // for all atoms in a residue
      residue.atoms.foreach{atom =>
        
        // get optimal parameter
        val optimalParameter = findOptimalParameter(atom, residue,
            optimalResidueParameter.get)
        
        optimalParameter match {
          
          // Some : create new site which has force field parameters
          case Some(x:AtomParameter) =>
            // Force-field type, epsilon, sigma and charge come from the parameter; name, residue,
            // chain, sequence ID and coordinates come from the atom.
            val site = new Site(x.atomTypeName, atom.atomName, atom.residueName,
              atom.chainName, atom.seqID,
              atom.x, atom.y, atom.z,
              x.epsilon, x.sigma, x.charge )
            siteList = siteList :+ site
            
          // None : write error message
          case None =>
            // An atom without a match is reported on stderr and skipped, so the residue yields
            // fewer sites than atoms.
            Console.err.println("No parameter found for " + atom)
        }
      }
    }
    
    //create site from atom and ff parameter
    siteList
  } // end of apply Parameter ----------------------------------------------
  
  //------------------------------------------------------------------------
  // function : find optimal residue parameter
  //------------------------------------------------------------------------
  def findOptimalResidueParameter(residue:Residue, branch:Branch):Option[Array[AtomParameter]] = {
    
    // get residue name
    val residueName = residue.atoms.head.residueName.getOrElse("")
    // A missing residue name looks up the key "".
    branch.residues.get(residueName)
    
  }
  
  //------------------------------------------------------------------------
  // function : find optimal atom parameter 2 residue
  //------------------------------------------------------------------------
  def findOptimalParameter(atom:Atom, residue: Residue, params:Array[AtomParameter]):Option[AtomParameter] = {
    
    // get atom name
    val currentName = atom.atomName.getOrElse("")
    // The PDB name is first rewritten by AtomNameModifierForAmber99SB, because parameters are
    // matched on the rewritten name.
    val name = AtomNameModifierForAmber99SB.modifyName(currentName, residue)
    
    // The first parameter with an equal name wins; any later duplicates are never used.
    params.find{x => x.atomName.getOrElse("") == name}
  }
  
  //--------------------------------------------------------------------------
  // function : apply Parameter for hetero atom
  //--------------------------------------------------------------------------
  def applyParameterForHETATM (residue:Residue, branch:Branch):Array[Site]
  = {
    
    // Same flow as applyParameter, except that the residue name is normalised and a missing
    // residue entry is reported.
    var siteList:Array[Site] = Array()
    
    val optimalResidueParameter = findOptimalResidueParameterForHETATM(residue, branch)
    
    if(optimalResidueParameter == None){
      Console.err.println("[Error] (PDB23D_withXML.applyParameterForHETATM) No optimal residue parameter")
      Array[Site]()
    }else{
      
      // for all atoms in residue
      residue.atoms.foreach{atom =>
        
        val optimalParameter = findOptimalParameterForHETATM(atom, residue,
            optimalResidueParameter.get)
        
        optimalParameter match {
          case Some(x) =>
            val site = new Site(x.atomTypeName, atom.atomName, atom.residueName,
              atom.chainName, atom.seqID,
              atom.x, atom.y, atom.z,
              x.epsilon, x.sigma, x.charge )
            siteList = siteList :+ site
            
          case None =>
            Console.err.println("[method applyParameterForHETATM] No parameter fonud for " +
                atom)
        }
        
      }
    }
    
    // create site
    siteList
  } /// ---- end of applyparameterforhetatm --------------------------
  
  //--------------------------------------------------------------------------
  // function : applyparameterforhetatm -> find optimal residue parameter
  //--------------------------------------------------------------------------
  def findOptimalResidueParameterForHETATM(residue:Residue, branch:Branch):Option
  [Array[AtomParameter]] = {
    
    // get residue name
    val name = residue.atoms.head.residueName.getOrElse("")
    // Maps PDB spellings of ions and water onto the branch's residue keys before the lookup.
    val residueName = modifyResidueNameForHETATM(name)
    
    branch.residues.get(residueName)
    
  } //---- end of findoptimalresidueparameterforhetatm -----------
  
  //--------------------------------------------------------------------------
  // function : applyparameterforhetatm -> find optimal atom parameter
  //--------------------------------------------------------------------------
  def findOptimalParameterForHETATM(atom:Atom, residue: Residue,
    params:Array[AtomParameter]):Option[AtomParameter] = {
    
    // get atom name
    val currentName = atom.atomName.getOrElse("")
    // Atom matching is the same as in findOptimalParameter, including the Amber99SB name rewrite.
    val name = AtomNameModifierForAmber99SB.modifyName(currentName, residue)
    
    params.find{x => x.atomName.getOrElse("") == name}
    
  } //---- end of findoptimalparameterforhetatm -----------
  
  //--------------------------------------------------------------------------
  // function : find optimal residue name for HETATM
  //--------------------------------------------------------------------------
  def modifyResidueNameForHETATM(name:String):String = {
    
    name match {
      // For example "MG2" becomes "Mg" and "HOH" becomes "TIP3P"; names not listed, such as "CA",
      // pass through unchanged.
      case "MG" | "MG2" | "Mg2" => "Mg"
      case "NA" | "NA+" | "Na+" => "Na"
      case "CL" | "CL-" | "Cl-" => "Cl"
      case "HOH" | "WAT" => "TIP3P"
      case default => name
    }
    
  } //--- end of modifyResidueNameForHETATM ----------------
  
  
  //--------------------------------------------------------------------------
  // function : filter water molecule
  //--------------------------------------------------------------------------
  def filterChain(chain:Chain):Boolean = {
    // True as soon as one residue is a Water; an empty chain gives false and stays in the
    // non-water list.
    chain.exists {
      case w:Water => true
      case _ => false
    }
  } //--- end of filterChain ----------------
  
}
