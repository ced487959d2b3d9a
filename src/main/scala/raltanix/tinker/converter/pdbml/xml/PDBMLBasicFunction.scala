package raltanix.tinker.converter.pdbml.xml

import scala.xml.{Node, Elem, TopScope}

/**
 * Provide basic functions for PDBML process.
 */
trait PDBMLBasicFunction {

  /**
   * Check whether Node is Elem or not
   */
  val isElem: Node => Boolean = {
    case e: Elem => true
    case _       => false
  }

  /**
   * Change Node to Elem as possible as it can.
   */
  val toElem: Node => Elem = {
    case e: Elem ⇒ e
    // Non-Elem nodes become null, so callers filter with isElem first.
    case _       ⇒ null
  }

  /**
   * Copy Node as the element, keeping only its element children
   */
  val copyElem: Node => Elem = {
    // TopScope drops namespace bindings, and text and other non-element children are discarded.
    case e: Elem => e.copy(e.prefix, e.label, e.attributes, TopScope, minimizeEmpty = true, child = copyChildrenFrom(e))
    case _       ⇒ null
  }

  /**
   * Copy the children in Elem
   */
  val copyChildrenFrom: Elem => Seq[Elem] = (elem: Elem) ⇒
    // withFilter isElem runs before toElem, so no null reaches copy.
    for (f ← elem.child withFilter isElem map toElem)
    yield f.copy(child = f.child, minimizeEmpty = true, prefix = f.prefix, attributes = f.attributes, scope = TopScope, label = f.label)

  /**
   * Copy the Atom part
   */
  val copyAtomPart: Node => Elem = {
    // Unlike copyElem, this keeps every child, text nodes included.
    case e: Elem => e.copy(e.prefix, e.label, e.attributes, TopScope, minimizeEmpty = true, child = e.child)
    case _       ⇒ null
  }
}
