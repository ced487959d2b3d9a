/*
 * Splits a PDBML XML file into one output file per requested chain. main stores the input file and
 * the requested chain characters in this object's mutable fields. setFilterFromCommandLineArgument
 * then scans the file as text, finds the chains that are present and cuts the requested list down
 * to them. loadPDBML then parses the whole file and chooses the normal or the "-extatom" layout
 * from the root's datablockName. For each chain it filters the relevant categories and writes a
 * new file beside the input. The character '0' acts as a pseudo-chain that selects HETATM records,
 * and both steps read the fields directly, so the fields must be set first.
 */
package raltanix.tinker.converter.pdbml.xml

import xml.Node
import xml.XML
import xml.Elem
import xml.Text
import xml.TopScope

import sys.process._
import java.io.File
import java.io.FileInputStream
import java.io.BufferedReader
import java.io.InputStreamReader
import javax.xml.parsers.SAXParserFactory

object PDBMLCutter extends PDBMLBasicFunction {
  
  /**
   * Each character is one chain id, and '0' stands for HETATM records. Before filtering, the exact
   * value "All" requests every available chain.
   */
  private var chainsToBeGenerated = ""
  /**
   * Stays null until setPDBMLFile is called, and the loading, filtering and writing methods
   * dereference it without a check.
   */
  private var pdbmlFile:File = null
  private var currentTargetChain = ""
  
  def setChainsToBeGenerated(newChain:String): Unit = {
    this.chainsToBeGenerated = newChain
  }
  
  def getChainsToBeGenerated():String = {
    return this.chainsToBeGenerated
  }
  
  def setPDBMLFile(newPDBFile:File): Unit = {
    this.pdbmlFile = newPDBFile
  }
  
  def getPDBMLFile():File = {
    return this.pdbmlFile
  }
  
  /**
   * Parses the file in one piece with a SAX parser that is not namespace aware. It then writes one
   * file per character of chainsToBeGenerated, so the filter step should already have reduced that
   * field to chains that exist.
   */
  def loadPDBML(): Unit = {
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setNamespaceAware(false)
    // external entities and DTDs are never resolved
    parserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    parserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    parserFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    val root = XML.withSAXParser(parserFactory.newSAXParser()).loadFile( getPDBMLFile )
    // The .get throws NoSuchElementException when the root element has no datablockName attribute.
    val dataBlockName = root.attribute("datablockName").get.text
    val useNormalWay = isNormalPDBML(dataBlockName)
    
    if(useNormalWay){
	    val sitePart = root.child.find(p => p.label == "atom_siteCategory")
	    val seqresPart = root.child.find(p => p.label == "pdbx_poly_seq_schemeCategory")
	    
	    // Iterates over the characters of the string, so an empty chain list writes no files.
	    for(cChain <- getChainsToBeGenerated){
	    	val siteCategory = filterSitePart(sitePart,cChain)
	    	val seqres = filterSeqPart(seqresPart , cChain)
	    	// A single Node is passed where Seq[Node] is expected, which works because a scala.xml
	    	// Node is itself a NodeSeq. A null returned by a filter is dropped by the writer.
	    	writeNormalXML(dataBlockName,siteCategory,seqres,cChain)
	    }
    }else{
    	val atomPart = root.child.find(p => p.label == "category_atom_record")
    	
    	for(cChain <- getChainsToBeGenerated){
    	    val atomCategory = filterAtomPart(atomPart, cChain)
    	    writeExtAtomXML(dataBlockName,atomCategory,cChain)
    	}
    }
  }
  
  /**
   * Searches for the substring anywhere in the name, so "1ABC-extatom" gives false and "1ABC"
   * gives true.
   */
  def isNormalPDBML(data:String):Boolean = {
    val pattern = """-extatom""".r
    if( pattern.findFirstIn(data) == None )
      return true
    else
      return false
  }
  
  def filterSitePart_Orig(siteCategory:Option[Node],chain:Char):Node = {
    if(siteCategory.isEmpty)
      return null
    
    val filteredChildrenElem = siteCategory.get.child.filter( p => validateSiteCategory(p , chain.toString) )
    // Keeps only the non-Text children at the row level and at the field level, so whitespace from
    // the input is discarded. Each copy gets TopScope, so the copied elements carry no namespace
    // bindings of their own.
    val filteredChildren = for(p <- filteredChildrenElem if p.getClass != classOf[Text] )
      yield p.asInstanceOf[Elem].copy(scope=TopScope, minimizeEmpty=true, child=for(q <- p.child if q.getClass != classOf[Text] ) yield q.asInstanceOf[Elem].copy(scope=TopScope, minimizeEmpty=true, child=q.child))
    // The two Text nodes place the first row and the closing tag on indented lines of the output.
    val children = Seq(Text("\n              ")) ++ filteredChildren ++ Seq(Text("\n            "))
    // minimizeEmpty is false here, so a category with no matching rows is written as an open and
    // close tag pair rather than a self-closing tag.
    val newSiteCategory = new Elem("PDBx","atom_siteCategory",xml.Null,TopScope,false, children : _*)
    
    return newSiteCategory
  }
  
  /**
   * Returns null when the category is absent, and writeNormalXML leaves a null part out. Row
   * selection is done by validateSiteCategory.
   */
  def filterSitePart(siteCategory:Option[Node],chain:Char):Node = {
	  if(siteCategory.isEmpty)
			  return null
			  
			  val filteredChildrenElem = siteCategory.get.child.filter( p => validateSiteCategory(p , chain.toString) )
			  val filteredChildren = for(p <- filteredChildrenElem if isElem(p))
			  yield copyElem(p)
			  val children = Seq(Text("\n              ")) ++ filteredChildren ++ Seq(Text("\n            "))
					  val newSiteCategory = new Elem("PDBx","atom_siteCategory",xml.Null,TopScope,false, children : _*)
					  
					  return newSiteCategory
  }
  
  /**
   * Accepts only atom_site rows. For chain "0" it keeps any row whose group_PDB is HETATM,
   * whatever its chain. For any other chain it requires group_PDB ATOM and an auth_asym_id equal
   * to the chain. For example, an ATOM row with auth_asym_id B is kept for "B", while a HETATM row
   * with chain B is kept only for "0".
   */
  def validateSiteCategory(elem:Node,chain:String):Boolean = {
    if( elem.label != "atom_site")
      return false
    var criteria:Option[Node] = None
    if( chain == "0"){
      criteria = elem.child.find( p1 => p1.label == "group_PDB" && p1.text == "HETATM")
    }else{
      criteria = elem.child.find( p1 => p1.label == "group_PDB" && p1.text == "ATOM" )
    }
    val criteria2 = elem.child.find( p1 => p1.label == "auth_asym_id" && p1.text == chain)
    
    // && binds tighter than ||, so the first clause alone accepts every HETATM row when the chain
    // is "0".
    if(chain == "0" && criteria != None || (criteria != None && criteria2 != None) ){
      return true
    }
    return false
  }
  
  def filterSeqPart_Orig(seqCategory:Option[Node],chain:Char):Node = {
    if(seqCategory.isEmpty)
      return null
    
    val filteredChildrenElem = seqCategory.get.child.filter( p =>  p.child.find(p1 => p1.label == "pdb_strand_id" && p1.text == chain.toString) != None )
    val filteredChildren = for(p <- filteredChildrenElem if p.getClass != classOf[Text] )
      yield p.asInstanceOf[Elem].copy(scope=TopScope, minimizeEmpty=true, child=for(q <- p.child if q.getClass != classOf[Text] ) yield q.asInstanceOf[Elem].copy(scope=TopScope, minimizeEmpty=true, child=q.child))
    val children = Seq(Text("\n              ")) ++ filteredChildren ++ Seq(Text("\n            "))
    val newSeqCategory = new Elem("PDBx","pdbx_poly_seq_schemeCategory",xml.Null,TopScope,false, children : _*)

    return newSeqCategory
  }
  
  def filterSeqPart(seqCategory:Option[Node],chain:Char):Node = {
    if(seqCategory.isEmpty)
      return null
    
    // Keeps rows that have a pdb_strand_id child equal to the chain. Whitespace Text nodes have no
    // children, so they fail this test. For '0', only rows whose strand id is literally "0" match.
    val filteredChildrenElem = seqCategory.get.child.filter( p =>  p.child.find(p1 => p1.label == "pdb_strand_id" && p1.text == chain.toString) != None )
    val filteredChildren = for(p <- filteredChildrenElem if isElem(p) )
      yield copyElem(p)
    val children = Seq(Text("\n              ")) ++ filteredChildren ++ Seq(Text("\n            "))
    val newSeqCategory = new Elem("PDBx","pdbx_poly_seq_schemeCategory",xml.Null,TopScope,false, children : _*)

    return newSeqCategory
  }
  
  def filterAtomPart_Orig(atomCategory:Option[Node],chain:Char):Node = {
    if(atomCategory.isEmpty)
      return null

    val filteredChildrenElem = atomCategory.get.child.filter( p => isValidAtomCategory(p,chain) )
    val filteredChildren = for(p <- filteredChildrenElem if p.getClass != classOf[Text] )
      yield p.asInstanceOf[Elem].copy(scope=TopScope, minimizeEmpty=true, child=p.child)
    val children = Seq(Text("\n              ")) ++ filteredChildren ++ Seq(Text("\n            "))
    val newAtomCategory = new Elem("PDBx","category_atom_record",xml.Null,TopScope,false, children : _*)

    return newAtomCategory  
  }
  
  def filterAtomPart(atomCategory:Option[Node],chain:Char):Node = {
    if(atomCategory.isEmpty)
      return null

    // For chain '0' this keeps every HETATM record, and for any other chain it keeps ATOM records
    // whose fourth token matches. Each kept row is copied with copyAtomPart.
    val filteredChildrenElem = atomCategory.get.child.filter( p => isValidAtomCategory(p,chain) )
    val filteredChildren = for(p <- filteredChildrenElem if isElem(p) )
      yield copyAtomPart(p)
    val children = Seq(Text("\n              ")) ++ filteredChildren ++ Seq(Text("\n            "))
    val newAtomCategory = new Elem("PDBx","category_atom_record",xml.Null,TopScope,false, children : _*)

    return newAtomCategory  
  }
  
  /**
   * Works on the raw record text rather than on child elements. Any record containing "HETATM"
   * belongs only to '0'. Every other record must have its fourth space-separated token equal to
   * the chain.
   */
  def isValidAtomCategory(elem:Node,chain:Char):Boolean = {
    if(elem.label != "atom_record")
      return false
    
    if( chain == '0'){
      if(elem.text.indexOf("HETATM") == -1)
        return false
      else
        return true
    }

    if(elem.text.indexOf("HETATM") != -1 )
      return false
    
    val validChain = chain.toString()
    // Splits on runs of spaces and drops empty tokens. For example, " X Y Z B more" gives X, Y, Z,
    // B, more, and index 3 is "B", so the record is kept for chain 'B'. Tabs and newlines are not
    // split.
    val dataArray = elem.text.split("[ ]{1,20}").filter(p=>p != "")
    // Throws ArrayIndexOutOfBoundsException when the record has fewer than four tokens.
    val cChain = dataArray(3)
    println(cChain + "  " + validChain )
    if(cChain != validChain)
      return false
    else
      return true
  }
  
  def writeNormalXML(dataBlockName:String,sitePart:Seq[Node],seqresPart:Seq[Node],chain:Char): Unit = {
    val scope = xml.NamespaceBinding("xsi","http://www.w3.org/2001/XMLSchema-instance",
        xml.NamespaceBinding("PDBx","http://pdbml.pdb.org/schema/pdbx-v40.xsd",TopScope))
    var md:xml.MetaData = xml.Null
    md = new xml.PrefixedAttribute("xsi", "schemaLocation", xml.Text("http://pdbml.pdb.org/schema/pdbx-v40.xsd pdbx-v40.xsd"), md)
    // Each attribute is prepended to md, so datablockName is written before xsi:schemaLocation.
    md = new xml.UnprefixedAttribute("datablockName", dataBlockName, md)
    
    // a missing (null) part is left out
    val children = Seq(Text("\n        ")) ++ Option(sitePart).getOrElse(Nil) ++ Seq(Text("\n        ")) ++ Option(seqresPart).getOrElse(Nil) ++ Seq(Text("\n      "))
    val outputRoot = new Elem("PDBx","datablock",md,scope,false, children : _*)
    // Only a trailing ".xml" is replaced, so /data/1abc.xml with chain A becomes
    // /data/1abc_A.xml, and a path without ".xml" gets "_A.xml" appended.
    val newPDBMLFilePath = getPDBMLFile().getAbsolutePath().replaceFirst("\\.xml$", "") + "_" + chain.toString() + ".xml"
    XML.save(filename= newPDBMLFilePath , node=outputRoot, enc="UTF-8", xmlDecl=true,doctype=null)
    
    //For updating xml structure
     Seq("sed" , "-e" , "s/></>\\n      </g" , newPDBMLFilePath) #> new File(newPDBMLFilePath + "_1")!
     
   Seq("mv" , newPDBMLFilePath + "_1" , newPDBMLFilePath )!
  }
  
  /**
   * Builds the same datablock root as writeNormalXML but holds only the filtered atom_record
   * category. It writes the same file name and runs the same sed and mv post-pass.
   */
  def writeExtAtomXML(dataBlockName:String,atomPart:Seq[Node],chain:Char): Unit = {
    val scope = xml.NamespaceBinding("xsi","http://www.w3.org/2001/XMLSchema-instance",
        xml.NamespaceBinding("PDBx","http://pdbml.pdb.org/schema/pdbx-v40.xsd",TopScope))
    var md:xml.MetaData = xml.Null
    md = new xml.PrefixedAttribute("xsi", "schemaLocation", xml.Text("http://pdbml.pdb.org/schema/pdbx-v40.xsd pdbx-v40.xsd"), md)
    md = new xml.UnprefixedAttribute("datablockName", dataBlockName, md)
    
    // a missing (null) part is left out
    val children = Seq(Text("\n        ")) ++ Option(atomPart).getOrElse(Nil)  ++ Seq(Text("\n      "))
    val outputRoot = new Elem("PDBx","datablock",md,scope,false, children : _*)
    val newPDBMLFilePath = getPDBMLFile().getAbsolutePath().replaceFirst("\\.xml$", "") + "_" + chain.toString() + ".xml"
    XML.save(filename= newPDBMLFilePath , node=outputRoot, enc="UTF-8", xmlDecl=true,doctype=null)
    
    //For updating xml structure
    Seq("sed" , "-e" , "s/></>\\n      </g" , newPDBMLFilePath) #> new File(newPDBMLFilePath + "_1")!
     
    Seq("mv" , newPDBMLFilePath + "_1" , newPDBMLFilePath )!
  }
  
  /**
   * Finds the available chains by running grep, cut and sort as external processes instead of
   * reading the file in Scala. The output lines of each command are concatenated into a string and
   * then searched for a marker substring.
   */
  def setFilterFromCommandLineArgument_Old(): Unit = {
    val numChainsToBeGenerated = getChainsToBeGenerated.length
    
    var findEXTATOM = ""
    val pLogger = ProcessLogger( line => (findEXTATOM += line) )
    Seq("grep" , "-extatom" , pdbmlFile.getAbsolutePath()) ! (pLogger)
    
    var findHETATM = ""
    val pLogger2 = ProcessLogger( line => (findHETATM += line) )
    Seq("grep" , "HETATM" , pdbmlFile.getAbsolutePath()) ! (pLogger2)
    
    var availableChainList = ""
    if( findEXTATOM.indexOf("-extatom") == -1 ){
      // Keeps only distinct single-letter ids matched by ">[A-Z]<". The !! method throws if the
      // last command of the pipeline exits non-zero, for example when egrep matches nothing.
      val aChainList = ( Seq("grep" , "<PDBx:auth_asym_id>" , pdbmlFile.getAbsolutePath()) #> 
    		  					"sort -u" #>
                                Seq("egrep" , "-o" , ">[A-Z]<") ).!!
      if( findHETATM.indexOf("HETATM") == -1 ){
        availableChainList = aChainList.replace("\n", "").replace(">", "").replace("<", "").replace(" ", "")
      }else{
        // "0" is appended when any HETATM line exists, so the HETATM pseudo-chain becomes
        // selectable.
        availableChainList = aChainList.replace("\n", "").replace(">", "").replace("<", "").replace(" ", "") + "0"
      }
    }else{
      // In this layout the chain is taken from fixed character columns 56 to 59 of each
      // atom_record line.
      val aChainList = ( Seq("grep" , " <PDBx:atom_record" , pdbmlFile.getAbsolutePath()) #> 
    		  					"cut -c56-59" #>
                                "sort -u" ).!!
      if( findHETATM.indexOf("HETATM") == -1 ){
        availableChainList = aChainList.replace("\n", "").replace(">", "").replace("<", "").replace(" ", "")
      }else{
        availableChainList = aChainList.replace("\n", "").replace(">", "").replace("<", "").replace(" ", "") + "0"
      }
    }
    
    if( "All" == getChainsToBeGenerated ){
    	setChainsToBeGenerated(availableChainList) 
    }else{
    	var newChainList = ""
    	// Requested characters that are absent are printed and dropped, and the others keep their
    	// requested order and repeats. For example, a request of "AZA" with "AB" available gives
    	// "AA". The field is reset on every iteration, so it ends with the full filtered list.
    	for(cChain <- getChainsToBeGenerated){
    		if( (availableChainList.find( _ == cChain ) )==  None)
    			println( cChain + " does not exist in " + pdbmlFile.getAbsolutePath())
    		else
    			newChainList += cChain
    		setChainsToBeGenerated(newChainList)
    	}
    }
  }
  
  def setFilterFromCommandLineArgument(): Unit = {
    val startTime = System.currentTimeMillis()
    val numChainsToBeGenerated = getChainsToBeGenerated.length
    
    val extPattern = """.*<PDBx:category_atom_record>.*""".r
    val fileStream = new FileInputStream(pdbmlFile)
  	val br = new BufferedReader(new InputStreamReader(fileStream)) 
    var line = br.readLine()
    var extSignature:Option[String] = None
    var step = 1
    // step starts at 1 and the loop stops when it reaches 100, so only the first 99 lines are
    // searched for the extatom category tag.
    while(  line != null && step < 100 ){
    	if ( extSignature.isEmpty){
    	  	extSignature = extPattern.findFirstIn(line)
    	}
        step +=1
    	line = br.readLine()
    }
    br.close()
    
    // The HETATM and chain patterns are chosen per layout. In the normal layout they match the
    // group_PDB and auth_asym_id elements. In the extatom layout they match atom_record lines.
    val hetatmPattern = if ( extSignature.isEmpty ) 
        									""".*<PDBx:group_PDB>.*HETATM.*""".r
                    					else
                    					    """.*<PDBx:atom_record.*HETATM.*""".r
    // The extatom chain pattern skips three tokens after the atom_record tag and captures the
    // fourth, which matches the index 3 used by isValidAtomCategory.
    val chainPattern = if ( extSignature.isEmpty ) 
                  						""".*<PDBx:auth_asym_id>([A-Z0-9]{1,})</PDBx:auth_asym_id>.*""".r
                    					else
                    					    """.*<PDBx:atom_record[^>]*>\s*\S+\s+\S+\s+\S+\s+(\S+).*""".r
    
    val fileStream2 = new FileInputStream(pdbmlFile)
  	val br2 = new BufferedReader(new InputStreamReader(fileStream2)) 
    var hetatmSignature:Option[String] = None
    var aChainList = ""
    line = br2.readLine()
    while(  line != null ){
    	if ( hetatmSignature.isEmpty){
    		// Stops testing for HETATM after the first match, but the loop still reads to the end
    		// of the file to collect chains.
    		hetatmSignature = hetatmPattern.findFirstIn(line)
    	}
    	if( chainPattern.findFirstIn(line) != None ){
    	    	line match {
    	    	  // A capture can be longer than one character and is appended as it is.
    	    	  case chainPattern(c) => aChainList += c
    	    	  case _ =>
    	    	}
    	}
    	line = br2.readLine()
    }
    br2.close()
    // distinct works on characters, so "AAB" becomes "AB", and a two-character id such as "AB"
    // contributes A and B separately.
    var aChainList2 = aChainList.distinct
    println(aChainList2)
    val availableChainList = if ( hetatmSignature.isEmpty ) 
        							aChainList2
                    			else
                    				aChainList2 + "0"     
                    			
    if( "All" == getChainsToBeGenerated ){
    	setChainsToBeGenerated(availableChainList) 
    }else{
    	var newChainList = ""
    	for(cChain <- getChainsToBeGenerated){
    		if( (availableChainList.find( _ == cChain ) )==  None)
    			println( cChain + " does not exist in " + pdbmlFile.getAbsolutePath())
    		else
    			newChainList += cChain
    		setChainsToBeGenerated(newChainList)
    	}
    }
    val endTime = System.currentTimeMillis()
    println("Whole Filtering Time:" + (endTime-startTime))
  }
  
  /**
   * Takes three full passes with scala.io.Source. Unlike setFilterFromCommandLineArgument, it
   * searches the whole file for the extatom tag, and in the normal layout it takes chains from
   * pdb_strand_id.
   */
  def setFilterFromCommandLineArgument_Source(): Unit = {
    val startTime = System.currentTimeMillis()
    val numChainsToBeGenerated = getChainsToBeGenerated.length
    
    val extPattern = """.*<PDBx:category_atom_record>.*""".r
    val src = scala.io.Source.fromFile(pdbmlFile)
    val extSignature = src.getLines().find{	p => 
    									extPattern.findFirstIn(p) != None
    }
    src.close()
    
    val hetatmPattern = if ( extSignature.isEmpty ) 
        									""".*<PDBx:group_PDB>.*HETATM.*""".r
                    					else
                    					    """.*<PDBx:atom_record.*HETATM.*""".r
                    					    
    val src2 = scala.io.Source.fromFile(pdbmlFile)
    val hetatmSignature = src2.getLines().find{	p => 
    									hetatmPattern.findFirstIn(p) != None
    }
    src2.close()
    
    val src3 = scala.io.Source.fromFile(pdbmlFile)
    val aChainList = if( extSignature.isEmpty ){
    						val chainPattern = """.*<PDBx:pdb_strand_id>([A-Z0-9]{1,})</PDBx:pdb_strand_id>.*""".r
                    		src3.getLines().withFilter{ p => chainPattern.findFirstIn(p) != None}.map{ x => x match { case chainPattern(c) => c ; case _ => "" } }.toArray.distinct.mkString
                    }else{
                    		val chainPattern = """.*(<PDBx:atom_record.*)""".r
                    		// Takes characters 49 and 50 of the text that starts at
                    		// "<PDBx:atom_record" and removes spaces. It throws
                    		// StringIndexOutOfBoundsException if that text is shorter than 51
                    		// characters. Here distinct works on whole strings before they are
                    		// joined.
                    		src3.getLines().withFilter{ p => chainPattern.findFirstIn(p) != None}.map{ x => x match { case chainPattern(c) => c.substring(49,51).replace(" ", "") ; case _ => "" } }.toArray.distinct.mkString
                    }
    src3.close()
    println(aChainList)
    
    val availableChainList = if ( hetatmSignature.isEmpty ) 
        							aChainList
                    			else
                    				aChainList + "0"     
                    			
    if( "All" == getChainsToBeGenerated ){
    	setChainsToBeGenerated(availableChainList) 
    }else{
    	var newChainList = ""
    	for(cChain <- getChainsToBeGenerated){
    		if( (availableChainList.find( _ == cChain ) )==  None)
    			println( cChain + " does not exist in " + pdbmlFile.getAbsolutePath())
    		else
    			newChainList += cChain
    		setChainsToBeGenerated(newChainList)
    	}
    }
    val endTime = System.currentTimeMillis()
    println("Whole Filtering Time:" + (endTime-startTime))
  }
  
  /**
   * Expects the input path followed by the chain list, for example "1abc.xml AB" or "1abc.xml
   * All". With fewer than two arguments, or a file that does not exist, it does nothing.
   */
  def main(args: Array[String]): Unit = {
    if (args.length > 1) {
      setPDBMLFile(new File(args(0)))
      setChainsToBeGenerated(args(1))
      
      if ( getPDBMLFile() != null && getPDBMLFile().exists() ) {
        //set available chain for this pdbml file
        setFilterFromCommandLineArgument()
        // Runs after the filter step, so an unknown chain was already printed and dropped and
        // writes no file.
        loadPDBML()
      }
    }
  }
}
