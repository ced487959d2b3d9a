/*
 * Parses an XML file whose root holds "shell" elements, each listing "index" elements of
 * space-separated integers. Every shell becomes an array of integer arrays, appended to the result
 * in document order.
 */
package raltanix.tinker.converter.guv

import java.io.File
import javax.xml.parsers.SAXParserFactory
import scala.xml.{Elem, Node,XML}

class ShellIndicesReader(_shellFile: File) {

  
  private[this] val shellFile = _shellFile
	/**
	 * Accumulates across calls, so a second readShellIndices appends the shells again.
	 */
	private[this] var shellIndices = Array.empty[Array[Array[Int]]]
  
  def readShellIndices(): Array[Array[Array[Int]]] = {
    // parser that refuses DOCTYPE declarations (no external entities)
    val parserFactory = SAXParserFactory.newInstance()
    parserFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true)
    val root = XML.withSAXParser(parserFactory.newSAXParser()).loadFile(shellFile)
    // Only direct children of the root labelled "shell" are read; text nodes and other elements
    // are skipped.
    for(node <- root.child if isShell(node)){
      getIndices(node)
    }
    shellIndices
  }
  
  val toElem = (node: Node) => {
    node match {
        case e: Elem => e
        case _ => null
      }
  }
  
  val isElem = (node: Node) => {node.isInstanceOf[Elem]}
  val isShell = (node: Node) => { isElem(node) && node.label == "shell" }
  val isIndex = (node: Node) => { isElem(node) && node.label == "index" }
  // No empty-token filter here, so text starting with a space makes toInt throw
  // NumberFormatException; "1 0 -1" gives [1,0,-1].
  val get3dIndex = (node: Node) => {node.text.split("[ ]{1,20}").map { str => str.toInt }}
  val getIndices = (node:Node) => { 
    val elem = toElem(node)
    val tmpArray = elem.child.withFilter { isIndex }.map { get3dIndex }.toArray
    shellIndices = shellIndices :+ tmpArray
  }
}
