// Stand-in for ML Kit's TextRecognition and TextRecognizer (com.google.mlkit:text-recognition, native): text read by Tesseract (tess4j, Debian's tesseract-ocr, English).
package com.google.mlkit.vision.text

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import net.sourceforge.tess4j.Tesseract
import java.awt.image.BufferedImage

object TextRecognition {
  @JvmStatic
  fun getClient(options: TextRecognizerOptions) = TextRecognizer()
}

class TextRecognizer internal constructor() {
  private val tesseract = Tesseract().apply {
    setDatapath(System.getenv("TESSDATA_PREFIX") ?: "/usr/share/tesseract-ocr/5/tessdata") // Debian's tesseract-ocr-eng
    setLanguage("eng")
  }

  /** Reads the upright image; the task has the text found. */
  fun process(image: InputImage): Task<Text> = try {
    val (w, h, luminance) = image.uprightLuminance()
    val picture = BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY).apply { raster.setDataElements(0, 0, w, h, luminance) }
    Tasks.forResult(Text(tesseract.doOCR(picture).trim()))
  } catch (e: Exception) {
    Tasks.forException(e)
  }
}
