/*
 * A mixing class gets an initPanel that does nothing unless overridden.
 */
package raltanix.amber.analysis.visual

trait Widgets {
  def initPanel(){}
}
