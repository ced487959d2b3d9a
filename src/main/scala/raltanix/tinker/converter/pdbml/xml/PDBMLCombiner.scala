package raltanix.tinker.converter.pdbml.xml

import scala.xml.Node
import scala.xml.NodeSeq
import scala.xml.Elem
import scala.xml.Text
import scala.xml.TopScope
import java.io.File
import sys.process._

object PDBMLCombiner extends PDBMLBasicFunction{
  private var firstPDBMLFile:File = null
  private var secondPDBMLFile:File = null
  private var outputPDBMLFile:File = null
  
  private var currentTargetChain:String = ""
  
  // XML loader that does not resolve external entities or DTDs
  private def safeXML = {
    val factory = javax.xml.parsers.SAXParserFactory.newInstance()
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
    xml.XML.withSAXParser(factory.newSAXParser())
  }
  
  def loadPDBML():Unit = {
    val root = safeXML.loadFile(firstPDBMLFile)
    val root2 = safeXML.loadFile(secondPDBMLFile)
    
    val dataBlockName = (root.attribute("datablockName").get : NodeSeq).text
    val dataBlockName2 = (root2.attribute("datablockName").get : NodeSeq).text
    val useNormalWay = isNormalPDBML(dataBlockName)
    val useNormalWay2 = isNormalPDBML(dataBlockName2)
    val useSameTypePDBML = useNormalWay == useNormalWay2
    if (!useSameTypePDBML) println("[Error]\nInput files must both be normal PDBML or both be extatom PDBML")
    
    if (useSameTypePDBML) {
      if (useNormalWay) {
        val sitePart:Option[Node] = root.child.find { p => p.label == "atom_siteCategory" }
        val sitePart2:Option[Node] = root2.child.find { p => p.label == "atom_siteCategory" }
        
        val seqresPart:Option[Node] = root.child.find { p => p.label == "pdbx_poly_seq_schemeCategory" }
        val seqresPart2:Option[Node] = root2.child.find { p => p.label == "pdbx_poly_seq_schemeCategory" }
        
        val siteCategory = filterSitePart(sitePart, sitePart2)
        val seqres = filterSeqPart(seqresPart, seqresPart2)
        
        writeNormalXML(dataBlockName, siteCategory, seqres)
      }else{
        val atomPart:Option[Node] = root.child.find { p => p.label == "category_atom_record" }

        val atomPart2:Option[Node] = root2.child.find { p => p.label == "category_atom_record" }
        val atomCategory = filterAtomPart(atomPart, atomPart2)
               
        writeExtAtomXML(dataBlockName, atomCategory)
      }
    }    
  }
  
  def isNormalPDBML(data:String):Boolean = {
    val pattern = "-extatom".r
    pattern.findFirstIn(data) == None
  }
  
  def filterSitePart_Orig(siteCategory:Option[Node],siteCategory2:Option[Node]):Node = {
    if (siteCategory != None) {
      val filteredChildrenElem:Seq[Node] = 
            siteCategory.get.child.filter { p => p.getClass == classOf[Elem] } ++ 
            siteCategory2.get.child.filter { p => p.getClass == classOf[Elem] }
      val filteredChildren = filteredChildrenElem.sortBy { p => 
              p.attribute("id").head.text.toInt }.
              map { p =>
                val f = p.asInstanceOf[Elem]
                val copied = f.copy(scope = TopScope, minimizeEmpty = true, child = f.child.
                    withFilter { p1 => p1.getClass != classOf[Text] }.
                    map { f => f.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true, child = f.child) })
                copied 
              
              }            
      
      val newSiteCategory = <PDBx:atom_siteCategory>
              {filteredChildren}
            </PDBx:atom_siteCategory>
      return newSiteCategory    
    }
    return null
  }
  def filterSitePart(siteCategory:Option[Node],siteCategory2:Option[Node]):Node = {
    if (siteCategory != None) {
      val filteredChildrenElem:Seq[Node] = 
            siteCategory.get.child.filter { p => isElem(p) } ++ 
            siteCategory2.toSeq.flatMap(_.child).filter { p => isElem(p) }
      val filteredChildren = filteredChildrenElem.sortBy { p => 
              p.attribute("id").head.text.toInt }.
              map(copyElem)            
      
      val newSiteCategory = <PDBx:atom_siteCategory>
              {filteredChildren}
            </PDBx:atom_siteCategory>
      return newSiteCategory    
    }
    return null
  }
  def filterSeqPart_Orig(seqCategory:Option[Node],seqCategory2:Option[Node]):Node = {
    if (seqCategory != None) {
      if (seqCategory2 != None) {
        //PDBx:pdbx_poly_seq_scheme
        val filteredChildrenElem = seqCategory.get.child.filter { p => p.getClass == classOf[Elem] } ++ 
            seqCategory2.get.child.filter { p => p.getClass == classOf[Elem] }
        
        val filteredChildren = filteredChildrenElem.sortBy { p => 
              p.attribute("seq_id").head.text.toInt }.
              map { p =>
                val f = p.asInstanceOf[Elem]
                val copied = f.copy(scope = TopScope, minimizeEmpty = true, child = f.child.
                    withFilter { p1 => p1.getClass != classOf[Text] }.
                    map { f => f.asInstanceOf[Elem].copy(scope = TopScope, minimizeEmpty = true, child = f.child) })
                copied 
              
              }            
        
        val newSeqCategory = <PDBx:pdbx_poly_seq_schemeCategory>
                  {filteredChildren}
                </PDBx:pdbx_poly_seq_schemeCategory>
        return newSeqCategory
      }
    }
    return null
  }
  def filterSeqPart(seqCategory:Option[Node],seqCategory2:Option[Node]):Node = {
    if (seqCategory != None) {
      if (seqCategory2 != None) {
        //PDBx:pdbx_poly_seq_scheme
        val filteredChildrenElem = seqCategory.get.child.filter { p => isElem(p) } ++ 
            seqCategory2.get.child.filter { p => isElem(p) }
        
        // chain by chain, in their order of appearance, each sorted by seq_id
        val chainsInOrder = filteredChildrenElem.map(_.attribute("asym_id").head.text).distinct
        val filteredChildren = filteredChildrenElem.sortBy { p => (chainsInOrder.indexOf(p.attribute("asym_id").head.text),
              p.attribute("seq_id").head.text.toInt) }.
              map(copyElem)            
        
        val newSeqCategory = <PDBx:pdbx_poly_seq_schemeCategory>
                  {filteredChildren}
                </PDBx:pdbx_poly_seq_schemeCategory>
        return newSeqCategory
      }
    }
    return null
  }
  def filterAtomPart_Orig(atomCategory:Option[Node],atomCategory2:Option[Node]):Node = {
    if (atomCategory != None) {
      if (atomCategory2 != None) {
      val filteredChildrenElem = atomCategory.get.child ++ atomCategory2.get.child
      
      val filteredChildren = for (p <- filteredChildrenElem if p.getClass != classOf[Text]) yield {
                val f = p.asInstanceOf[Elem] 
                val copied = f.copy(scope = TopScope, minimizeEmpty = true, child = f.child)
                copied 
              
              }
      val sortedfilteredChildren = filteredChildren sortBy { p => 
              p.attribute("id").head.text.toInt }
            
      val newAtomCategory = <PDBx:category_atom_record>
                  {sortedfilteredChildren}
                </PDBx:category_atom_record>
        return newAtomCategory        
        
      }
    
    }
    return null
  }
  def filterAtomPart(atomCategory:Option[Node],atomCategory2:Option[Node]):Node = {
    if (atomCategory != None) {
      if (atomCategory2 != None) {
      val filteredChildrenElem = atomCategory.get.child ++ atomCategory2.get.child
      
      val filteredChildren = for (p <- filteredChildrenElem if isElem(p)) yield {
                copyAtomPart(p)
              
              }
      val sortedfilteredChildren = filteredChildren sortBy { p => 
              p.attribute("id").head.text.toInt }
            
      val newAtomCategory = <PDBx:category_atom_record>
                  {sortedfilteredChildren}
                </PDBx:category_atom_record>
        return newAtomCategory        
        
      }
    
    }
    return null
  }
  def writeNormalXML(dataBlockName:String,sitePart:Seq[Node],seqresPart:Seq[Node]):Unit = {
    val outputRoot = <PDBx:datablock xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:PDBx="http://pdbml.pdb.org/schema/pdbx-v40.xsd" xsi:schemaLocation="http://pdbml.pdb.org/schema/pdbx-v40.xsd pdbx-v40.xsd" datablockName={dataBlockName}>
        {sitePart}
        {seqresPart}
      </PDBx:datablock>
    val newPDBMLFilePath:String = outputPDBMLFile.getAbsolutePath()
    xml.XML.save(newPDBMLFilePath, outputRoot, "UTF-8", true, null)
    
    // put each element on its own line
    (Seq("sed","-e","s/></>\\n      </g",newPDBMLFilePath) #> new File(newPDBMLFilePath+"_1")).!
    Seq("mv",newPDBMLFilePath+"_1",newPDBMLFilePath).!
    
  }
  def writeExtAtomXML(dataBlockName:String,atomPart:Seq[Node]):Unit = {
    val outputRoot = <PDBx:datablock xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:PDBx="http://pdbml.pdb.org/schema/pdbx-v40.xsd" xsi:schemaLocation="http://pdbml.pdb.org/schema/pdbx-v40.xsd pdbx-v40.xsd" datablockName={dataBlockName}>
        {atomPart}
      </PDBx:datablock>
    val newPDBMLFilePath:String = outputPDBMLFile.getAbsolutePath()
    xml.XML.save(newPDBMLFilePath, outputRoot, "UTF-8", true, null)

    // put each element on its own line
    (Seq("sed","-e","s/></>\\n      </g",newPDBMLFilePath) #> new File(newPDBMLFilePath+"_1")).!
    Seq("mv",newPDBMLFilePath+"_1",newPDBMLFilePath).!

  }
  
  def main(args:Array[String]):Unit = {
    if (args.length == 3) {
          if (args(0).indexOf(".xml") > -1 && args(1).indexOf(".xml") > -1) {
            this.firstPDBMLFile = new File(args(0))
            this.secondPDBMLFile = new File(args(1))
            this.outputPDBMLFile = new File(args(2))

            if (this.firstPDBMLFile.exists && this.secondPDBMLFile.exists) {
              loadPDBML()
            }else{
              println("[Error]")
              if(!this.firstPDBMLFile.exists) println("Following file does not exist : \n"+this.firstPDBMLFile.getAbsolutePath())
              if(!this.secondPDBMLFile.exists) println("Following file does not exist : \n"+this.secondPDBMLFile.getAbsolutePath())
            }

          }
        }
  }

}
