/*
 * Lets a class that mixes in this trait pass plain Scala functions where SWT listeners or a
 * Runnable are expected. Each conversion wraps the function, or a pair of functions, in an
 * anonymous instance that forwards each event to it. In the pairs, the mouse pair's first function
 * gets mouse-up and its second mouse-down, and the key pair's first gets key-pressed and its
 * second key-released.
 */
package raltanix.amber.analysis.visual

import scala.language.implicitConversions
import org.eclipse.swt.events.KeyEvent
import org.eclipse.swt.events.KeyListener
import org.eclipse.swt.events.MouseEvent
import org.eclipse.swt.events.MouseListener
import org.eclipse.swt.events.MouseMoveListener
import org.eclipse.swt.events.MouseWheelListener
import org.eclipse.swt.events.SelectionEvent
import org.eclipse.swt.events.SelectionListener

trait ImplicitFunction {
  //implicit conversion of function to Runnable
  implicit def function2Runnable(f: Any ⇒ Unit): Runnable = {
    val newRunnable = new Runnable {
      // Runnable.run takes no argument, so f is always called with the fixed string "any" and
      // should ignore its input.
      def run { f("any") }
    }
    newRunnable
  }
  //implicit conversion of function to SelectionListener
  implicit def funcion2SelectionListener(f: SelectionEvent ⇒ Unit): SelectionListener = {
    val newListener = new SelectionListener() {
      def widgetSelected(e: SelectionEvent) { f(e) }
      // Default selection is dropped, so only widgetSelected reaches f.
      def widgetDefaultSelected(e: SelectionEvent) {}
    }
    newListener
  }
  //implicit conversion of functions to MouseListener
  implicit def funcion2MouseListener(f: (MouseEvent ⇒ Unit, MouseEvent ⇒ Unit)): MouseListener = {
    val newListener = new MouseListener() {
      // Double-clicks are ignored; only up and down are forwarded.
      def mouseDoubleClick(e: MouseEvent) {}
      def mouseUp(e: MouseEvent) = f._1(e)
      def mouseDown(e: MouseEvent) = f._2(e)
    }
    newListener
  }
  //implicit conversion of functions to MouseWheelListener
  implicit def funcion2MouseWheelListener(f: MouseEvent ⇒ Unit): MouseWheelListener = {
    // The move conversion takes this same function type, so the expected listener type decides
    // which one applies.
    val newListener = new MouseWheelListener() {
      def mouseScrolled(e: MouseEvent) = f(e)
    }
    newListener
  }
  //implicit conversion of functions to MouseMoveListener
  implicit def funcion2MouseMoveListener(f: MouseEvent ⇒ Unit): MouseMoveListener = {
    val newListener = new MouseMoveListener() {
      def mouseMove(e: MouseEvent) = f(e)
    }
    newListener
  }
  //implicit conversion of functions to KeyListener
  implicit def funcion2KeyListener(f: (KeyEvent ⇒ Unit, KeyEvent ⇒ Unit)): KeyListener = {
    val newListener = new KeyListener() {
      def keyPressed(e: KeyEvent) = f._1(e)
      def keyReleased(e: KeyEvent) = f._2(e)
    }
    newListener
  }
}
