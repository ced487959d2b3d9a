// Stand-in: jcodec's AWTSequenceEncoder8Bit is not published; this hands on to jcodec-javase 0.2.5's AWTSequenceEncoder.
package org.jcodec.api.awt

import java.awt.image.BufferedImage
import java.io.File
import org.jcodec.api.awt.AWTSequenceEncoder

class AWTSequenceEncoder8Bit(encoder: AWTSequenceEncoder) {
  def encodeImage(image: BufferedImage): Unit = encoder.encodeImage(image)
  def finish(): Unit = encoder.finish()
}

object AWTSequenceEncoder8Bit {
  def createSequenceEncoder8Bit(out: File, fps: Int): AWTSequenceEncoder8Bit =
    new AWTSequenceEncoder8Bit(AWTSequenceEncoder.createSequenceEncoder(out, fps))
}
