package raltanix.tinker.converter.pdbml.xml

import java.io.File
import scala.io.Source
import scala.xml._
import scala.sys.process._
import java.io.FileInputStream
import javax.xml.parsers.SAXParserFactory
import java.io.InputStreamReader
import java.io.BufferedReader

object PDBMLExtracter extends PDBMLBasicFunction {

  private var chainsToBeGenerated = "";

  private var pdbmlFile: File = null;

  private var currentTargetChain = ""

  def setChainsToBeGenerated(newChain: String): Unit = {
    chainsToBeGenerated = newChain;
  }

  def getChainsToBeGenerated(): String = {
    chainsToBeGenerated;
  }

  //-----------  Accessor ---------------------------

  def setPDBMLFile(newPDBFile: File): Unit = {
    pdbmlFile = newPDBFile;
  }

  def getPDBMLFile(): File = {
    pdbmlFile;
  }

  def loadPDBML(): Unit = {
    // Parser without external entities or external DTDs
    val factory = SAXParserFactory.newInstance();
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
    val root = (XML.withSAXParser(factory.newSAXParser()).loadFile(getPDBMLFile()));
    val dataBlockName = root.attribute("datablockName").get.text;

    //Select which function of writing XML should be called
    val useNormalWay = isNormalPDBML(dataBlockName);

    if (useNormalWay) {
      val sitePart = root.child.find(p => p.label == "atom_siteCategory")
      val seqresPart = root.child.find(p => p.label == "pdbx_poly_seq_schemeCategory")

      val siteCategory = filterSitePart(sitePart, getChainsToBeGenerated());
      val seqres = filterSeqPart(seqresPart, getChainsToBeGenerated());

      writeNormalXML(dataBlockName, siteCategory, seqres);

    } else {
      val atomPart = root.child.find(p => p.label == "category_atom_record");
      val atomCategory = filterAtomPart(atomPart, getChainsToBeGenerated())
      writeExtAtomXML(dataBlockName, atomCategory);
    }
  }

  def isNormalPDBML(data: String): Boolean = {
    val pattern = "-extatom".r;

    val option = pattern.findFirstIn(data);

    if (option == None) {
      true;
    } else {
      false;
    }
  }

  def filterSitePart_Orig(siteCategory: Option[Node], chain: String): Node = {
    if (siteCategory == None) {
      return null;
    }

    val filteredChildren = for {
      p <- siteCategory.get.child.filter(p => validateSiteCategory(p, chain))
      if p.getClass() != classOf[Text]

    } yield p.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true,
      child = p.child.withFilter(f => f.getClass() != classOf[Text]).map { f =>
        val newEle = f.asInstanceOf[Elem];
        newEle.copy(scope = TopScope, minimizeEmpty = true, child = newEle.child);
    });

    val newSiteCategory =
      <PDBx:atom_siteCategory>
              { filteredChildren }
            </PDBx:atom_siteCategory>;
    newSiteCategory;
  }

  def filterSitePart(siteCategory: Option[Node], chain: String): Node = {
    if (siteCategory == None) {
      return null;
    }

    val filteredChildren = for {
      p <- siteCategory.get.child.filter(p => validateSiteCategory(p, chain))
      if isElem(p)
    } yield copyElem(p)

    val newSiteCategory =
      <PDBx:atom_siteCategory>
              { filteredChildren }
            </PDBx:atom_siteCategory>;
    newSiteCategory;
  }

  def validateSiteCategory(elem: Node, chain: String): Boolean = {
    if (elem.label != "atom_site") {
      false;
    } else {

      val criteria = if (chain.indexOf("0") != -1) {
        elem.child.find(p => p.label == "group_PDB" && p.text == "HETATM")

      } else {
        elem.child.find(p => p.label == "group_PDB" && p.text == "ATOM")
      }

      val criteria2 = elem.child.find(p => p.label == "auth_asym_id" && chain.find(c => c.toString() == p.text) != None)

      // If the atom is specified by input
      if (criteria == None || criteria2 == None) {
        false;
      } else {
        true;
      }
    }
  }

  def validateSeqCategory(elem: Node, chain: String): Boolean = {
    if (elem.label != "pdbx_poly_seq_schemeCategory") {
      return false;
    }

    if (chain.indexOf("0") == -1) {
      return false;
    }

    // Try to match Amino Acids With Correct Chain
    val authChain = elem.child.find(p => p.label == "pdb_strand_id" && chain.indexOf(p.text) > -1)
    if (authChain != None) {
      return true;
    } else {
      false;
    }
  }

  val isValidSeq: (Node, String) => Boolean = (p, c) => {
    p.child.find(p => p.label == "pdb_strand_id" && c.indexOf(p.text) > -1) != None;
  }

  def filterSeqPart_Orig(seqCategory: Option[Node], chain: String): Node = {
    if (seqCategory == None) {
      return null;
    }
    val filteredChildren = for {
      p <- seqCategory.get.child.filter(p => p.child.find(c => c.label == "pdb_strand_id" && (c.text.r.findFirstMatchIn(chain) != None)) != None)
      if p.getClass() != classOf[Text]
    } yield p.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true, child = p.child.withFilter(f => f.getClass() != classOf[Text]).map(f => f.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true, child = f.child)));

    val newSeqCategory = <PDBx:pdbx_poly_seq_schemeCategory>
              { filteredChildren }
            </PDBx:pdbx_poly_seq_schemeCategory>;
    newSeqCategory;
  }

  def filterSeqPart(seqCategory: Option[Node], chain: String): Node = {

    if (seqCategory == None) {
      return null;
    }

    val filteredChildren = for {
      p <- seqCategory.get.child.filter(p => isValidSeq(p, chain))
      if isElem(p)
    } yield copyElem(p)

    val newSeqCategory = <PDBx:pdbx_poly_seq_schemeCategory>
              { filteredChildren }
            </PDBx:pdbx_poly_seq_schemeCategory>;
    newSeqCategory;
  }

  def filterAtomPart_Orig(atomCategory: Option[Node], chain: String): Node = {
    if (atomCategory == None) {
      return null;
    }

    val filteredChildren = for {
      p <- atomCategory.get.child.filter(p => isValidAtomCategory(p, chain))
      if p.getClass() != classOf[Text]
    } yield p.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true, child = p.child);

    val newAtomCategory = <PDBx:category_atom_record>
              { filteredChildren }
            </PDBx:category_atom_record>;
    newAtomCategory;
  }

  def filterAtomPart(atomCategory: Option[Node], chain: String): Node = {
    if (atomCategory == None) {
      return null;
    }

    val filteredChildren = for {
      p <- atomCategory.get.child.filter(p => isValidAtomCategory(p, chain))
      if isElem(p)
    } yield p.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true, child = p.child);

    val newAtomCategory = <PDBx:category_atom_record>
              { filteredChildren }
            </PDBx:category_atom_record>;
    newAtomCategory;
  }

  def isValidAtomCategory(elem: Node, chain: String): Boolean = {
    if (elem.label == "atom_record") {

      val present = elem.text.indexOf("HETATM") != -1

      val keep = if (chain.indexOf("0") > -1) {
        present
      } else {
        !present
      }

      if (!keep) {
        false
      } else {
        val dataArray = elem.text.split("[ ]{1,20}").filter { p => p != "" }
        val cChain = dataArray(3);

        if (chain.indexOf(cChain) > -1) {
          true;
        } else {
          false;
        }
      }
    } else {
      false;
    }
  }

  /**
   * Write XML for Normal PDBML
   */
  def writeNormalXML(dataBlockName: String, sitePart: Seq[Node], seqresPart: Seq[Node]): Unit = {

    val outputRoot =
      <PDBx:datablock xmlns:PDBx="http://pdbml.pdb.org/schema/pdbx-v40.xsd"
                      xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                      xsi:schemaLocation="http://pdbml.pdb.org/schema/pdbx-v40.xsd pdbx-v40.xsd"
                      datablockName={ dataBlockName }>
        { sitePart }
        { seqresPart }
      </PDBx:datablock>;

    val inputPath = this.getPDBMLFile().getAbsolutePath();
    val newPDBMLFilePath = (if (inputPath.endsWith(".xml")) inputPath.dropRight(4) else inputPath) + "_" + this.getChainsToBeGenerated() + ".xml";
    XML.save(newPDBMLFilePath, outputRoot, "UTF-8", true, null);

    //Insert New Line
    (Process(Seq("sed", "-e", "s/></>\\n      </g", newPDBMLFilePath)) #> (new File(newPDBMLFilePath + "_1"))).!;
    (Process(Seq("mv", newPDBMLFilePath + "_1", newPDBMLFilePath))).!;
  }

  /**
   * Write XML for ExtAtom
   */
  def writeExtAtomXML(dataBlockName: String, atomPart: Seq[Node]): Unit = {

    val outputRoot =
      <PDBx:datablock xmlns:PDBx="http://pdbml.pdb.org/schema/pdbx-v40.xsd"
                      xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance"
                      xsi:schemaLocation="http://pdbml.pdb.org/schema/pdbx-v40.xsd pdbx-v40.xsd"
                      datablockName={ dataBlockName }>
        { atomPart }
      </PDBx:datablock>;

    val inputPath = this.getPDBMLFile().getAbsolutePath();
    val newPDBMLFilePath = (if (inputPath.endsWith(".xml")) inputPath.dropRight(4) else inputPath) + "_" + this.getChainsToBeGenerated() + ".xml";
    XML.save(newPDBMLFilePath, outputRoot, "UTF-8", true, null);

    //Insert New Line
    (Process(Seq("sed", "-e", "s/></>\\n      </g", newPDBMLFilePath)) #> (new File(newPDBMLFilePath + "_1"))).!;
    (Process(Seq("mv", newPDBMLFilePath + "_1", newPDBMLFilePath))).!;
  }

  def setFilterFromCommandLineArgument_Source(): Unit = {

    val total = getChainsToBeGenerated().length();

    val extPattern = """.*<PDBx:category_atom_record>.*""".r

    val src = Source.fromFile(pdbmlFile)

    val extSignature = src.getLines().find { p =>
      val matchOption = extPattern.findFirstIn(p);
      matchOption != None;
    }

    src.close();

    val hetatmPattern = if (extSignature == None) {
      """.*<PDBx:group_PDB>.*HETATM.*""".r;
    } else {
      """.*<PDBx:atom_record.*HETATM.*""".r;
    }

    val src2 = Source.fromFile(pdbmlFile)
    val hetatmSignature = src2.getLines().find { p =>
      val matchOption = hetatmPattern.findFirstIn(p);
      matchOption != None;
    }

    src2.close();

    val src3 = Source.fromFile(pdbmlFile)
    var aChainList = "";
    if (extSignature == None) {
      val chainPattern = """.*<PDBx:auth_asym_id>([A-Z0-9]{1,})</PDBx:auth_asym_id>.*""".r
      aChainList = src3.getLines().withFilter { p =>
        val matchOption = chainPattern.findFirstIn(p);
        matchOption != None;
      }.map { x =>
        x match {
          case chainPattern(any) => any
          case _ => ""
        }
      }.toArray.distinct.mkString
    } else {
      val chainPattern = """.*(<PDBx:atom_record.*)""".r
      aChainList = src3.getLines().withFilter { p =>
        val matchOption = chainPattern.findFirstIn(p);
        matchOption != None;
      }.map { x =>
        x match {
          case chainPattern(any) => any.substring(49, 51).replace(" ", "")
          case _ => ""
        }
      }.toArray.distinct.mkString
    }

    src3.close();

    println(aChainList);

    val availableChainList = if (hetatmSignature != None) {
      aChainList + "0";
    } else {
      aChainList;
    }

    /* If No chains are specified, then override the chains to be generated as all */
    if ("All".equals(this.getChainsToBeGenerated())) {
      this.setChainsToBeGenerated(availableChainList);

    } else {
      var newChainList = "";

      for (cChain <- getChainsToBeGenerated()) {

        /* If the Chain does not exist in PDBML */
        if (availableChainList.find(p => p == cChain) == None) {
          println(cChain + " does not exist in " + pdbmlFile.getAbsolutePath());
        } else {
          newChainList += cChain;
        }

        this.setChainsToBeGenerated(newChainList);
      }
    }

  }
  def setFilterFromCommandLineArgument_Old(): Unit = {

    val total = getChainsToBeGenerated().length();

    var findEXTATOM = "";
    val pLogger = ProcessLogger(
      line => {
        findEXTATOM += line;
      });
    Process(Seq("grep", "-extatom", pdbmlFile.getAbsolutePath())).!(pLogger);

    val findHETATM = Process(Seq("grep", "HETATM", pdbmlFile.getAbsolutePath())).!!;

    var aChainList = "";
    if (findEXTATOM.indexOf("-extatom") == -1) {
      aChainList = (Process(Seq("grep", "<PDBx:auth_asym_id>", pdbmlFile.getAbsolutePath())) #>
        Process("sort -u") #> Process(Seq("egrep", "-o", ">[A-Z]<"))).!!;
    } else {
      aChainList = (Process(Seq("grep", " <PDBx:atom_record", pdbmlFile.getAbsolutePath())) #>
        Process("cut -c56-59") #>
        Process("sort -u")).!!;
    }

    aChainList = aChainList.replace("\n", "").replace(">", "").replace("<", "").replace(" ", "");

    val availableChainList = if (findHETATM.indexOf("HETATM") != -1) {
      aChainList + "0";
    } else {
      aChainList;
    }

    /* If No chains are specified, then override the chains to be generated as all */
    if ("All".equals(this.getChainsToBeGenerated())) {
      this.setChainsToBeGenerated(availableChainList);

    } else {
      var newChainList = "";

      for (cChain <- getChainsToBeGenerated()) {

        /* If the Chain does not exist in PDBML */
        if (availableChainList.find(p => p == cChain) == None) {
          println(cChain + " does not exist in " + pdbmlFile.getAbsolutePath());
        } else {
          newChainList += cChain;
        }

        this.setChainsToBeGenerated(newChainList);
      }
    }

  }

  /**
   * Set the available Chains for the selected input PDBML file
   */
  def setFilterFromCommandLineArgument(): Unit = {
    val startTime = System.currentTimeMillis();
    val total = getChainsToBeGenerated().length();

    val extPattern = """.*<PDBx:category_atom_record>.*""".r

    val fileStream = new FileInputStream(pdbmlFile)
    val br = new BufferedReader(new InputStreamReader(fileStream))

    var line = "";
    var extSignature: Option[String] = None;
    var step = 1;
    while ((({ line = br.readLine(); line }) != null) && step < 100) {
      if (extSignature == None) {
        extSignature = extPattern.findFirstIn(line);
      }
      step += 1;
    }

    br.close();

    val hetatmPattern = if (extSignature == None) {
      """.*<PDBx:group_PDB>.*HETATM.*""".r;
    } else {
      """.*<PDBx:atom_record.*HETATM.*""".r;
    }
    val chainPattern = if (extSignature == None) {
      """.*<PDBx:auth_asym_id>([A-Z0-9]{1,})</PDBx:auth_asym_id>.*""".r
    } else {
      """.*<PDBx:atom_record[^>]*>\s*\S+\s+\S+\s+\S+\s+(\S+).*""".r
    }

    val fileStream2 = new FileInputStream(pdbmlFile)
    val br2 = new BufferedReader(new InputStreamReader(fileStream2))
    var hetatmSignature: Option[String] = None;
    var aChainList = "";
    while ((({ line = br2.readLine(); line }) != null)) {
      if (hetatmSignature == None) {
        hetatmSignature = hetatmPattern.findFirstIn(line);
      }
      val chainOption = chainPattern.findFirstIn(line);
      if (chainOption != None) {
        line match {
          case chainPattern(any) => aChainList += any;
          case _ =>
        }
      }
    }
    br2.close();

    aChainList = aChainList.distinct
    println(aChainList)

    val availableChainList = if (hetatmSignature != None) {
      aChainList + "0";
    } else {
      aChainList;
    }

    /* If No chains are specified, then override the chains to be generated as all */
    if ("All".equals(this.getChainsToBeGenerated())) {
      this.setChainsToBeGenerated(availableChainList);

    } else {
      var newChainList = "";

      for (cChain <- getChainsToBeGenerated()) {

        /* If the Chain does not exist in PDBML */
        if (availableChainList.find(p => p == cChain) == None) {
          println(cChain + " does not exist in " + pdbmlFile.getAbsolutePath());
        } else {
          newChainList += cChain;
        }

        this.setChainsToBeGenerated(newChainList);
      }
    }
    val endTime = System.currentTimeMillis();
    println("Whole Filtering Time:" + (endTime - startTime));
  }

  /**
   * @param args the command line arguments
   */
  def main(args: Array[String]): Unit = {
    if (args.length > 1) {
      setPDBMLFile(new File(args(0)));
      this.setChainsToBeGenerated(args(1));

      if (this.getPDBMLFile() != null) {
        if (this.getPDBMLFile().exists()) {
          this.setFilterFromCommandLineArgument();

          this.loadPDBML();
        }
      }
    }
  }

}
