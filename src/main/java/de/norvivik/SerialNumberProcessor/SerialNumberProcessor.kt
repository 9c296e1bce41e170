package de.norvivik.SerialNumberProcessor

import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.os.SystemClock
import android.util.Log
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.Text
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class SerialNumberProcessor(
  private val onSerialNumberRecognized: (String, String) -> Unit = { _, _ -> }
) : FrameProcessorPlugin() {

  companion object {
    const val TAG = "SerialNumberProcessor"
    /**
     * The strict pattern is used for barcode values and the loose pattern allows whitespace
     * between characters in OCR text. The lookarounds reject matches embedded in a longer
     * alphanumeric run.
     */
    private val serialNumberRegexStrict = Regex("(?i)(?<![A-Z0-9])WUE[A-Z]{2}[A-Z0-9]{2}[A-Z][0-9][A-Z]{2}[0-9]{6}(?![A-Z0-9])")
    private val serialNumberRegexLoose = Regex("(?i)(?<![A-Z0-9])W\\s*U\\s*E\\s*[A-Z]\\s*[A-Z]\\s*[A-Z0-9]\\s*[A-Z0-9]\\s*[A-Z]\\s*[0-9]\\s*[A-Z]\\s*[A-Z](?:\\s*[0-9]){6}(?![A-Z0-9])")
  }

  /**
   * The types of serial number recognition events.
   */
  enum class DetectionType {
    BARCODE,
    OCR;

    /**
     * Returns the lowercase string representation of the enum value.
     */
    override fun toString(): String = name.lowercase()
  }

  private val textRecognizer by lazy {
    TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)
  }

  private val barcodeScanner by lazy {
    val opts = BarcodeScannerOptions.Builder()
      .setBarcodeFormats(Barcode.FORMAT_CODE_128)
      .build()
    BarcodeScanning.getClient(opts)
  }

  private var lastRunMs = 0L
  private val minIntervalMs = 12L

  private val isProcessing = AtomicBoolean(false)
  private val droppedCount = AtomicInteger(0)

  @Volatile
  private var nv21Buffer: ByteArray? = null

  /**
   * Processes recognized text from ML Kit OCR and invokes the callback if a serial number is found.
   *
   * @param text The extracted text.
   */
  private fun onTextRecognized(text: Text) {
    extractSerialNumber(text.text, true)?.let {
      Log.i(TAG, "Detected serial number: $it")
      onSerialNumberRecognized(it, DetectionType.OCR.toString())
    }
  }

  /**
   * Attempts to extract a serial number from the given raw text using preconfigured regex patterns.
   * Cleans up common OCR mistakes before matching.
   *
   * @param rawText The raw text to scan.
   * @return Serial number string if found, otherwise null.
   */
  private fun extractSerialNumber(rawText: String, allowSpaces: Boolean = true): String? {
    // Remove everything that is not in ASCII
    val cleaned = rawText.replace(Regex("[^\\p{ASCII}]"), "")
    val cleanedUp = cleanupPotentiallyMisrecognizedSerial(cleaned)


    val regex = if (allowSpaces) {
      serialNumberRegexLoose
    } else {
      serialNumberRegexStrict
    }

    val match = regex.find(cleanedUp)

    // Locale.ROOT keeps the uppercased result independent of the device locale.
    return match?.value?.replace(Regex("""\s+"""), "")?.uppercase(Locale.ROOT)
  }

  /**
   * Cleans up common OCR misrecognitions in potential serial numbers.
   *
   * @param rawText The raw OCR result.
   * @return A cleaned-up string with common character issues addressed.
   */
  private fun cleanupPotentiallyMisrecognizedSerial(rawText: String): String {
    // This applies to every character, including positions where the patterns expect a letter.
    return rawText
      .replace('O', '0')
      .replace('o', '0')
  }

  /**
   * Extracts a serial number from a list of barcode scan results.
   *
   * @param results The list of barcodes.
   * @return A valid serial number if found, otherwise null.
   */
  private fun trySerialFromBarcodes(results: List<Barcode>): String? {
    for (b in results) {
      // Barcodes without a raw value are skipped, and the first match wins.
      val value = b.rawValue ?: continue
      extractSerialNumber(value, false)?.let { return it }
    }
    return null
  }

  /**
   * Processes a camera frame via ML Kit asynchronously. Tries barcode recognition first;
   * if that fails, attempts OCR. Notifies the callback upon successful serial extraction.
   *
   * @param frame The camera frame to process.
   * @param params Optional ROI parameters: "x", "y", "width", "height" in normalized coordinates.
   * @return A status string or error message.
   */
  override fun callback(frame: Frame, params: Map<String, Any>?): Any? {
    // The frame must outlive this call because the ML Kit tasks finish later. Every exit path must
    // decrement exactly once: early returns do it directly, and the async path does it in
    // release().
    frame.incrementRefCount()

    val now = SystemClock.uptimeMillis()
    if (now - lastRunMs < minIntervalMs) {
      frame.decrementRefCount()
      Log.d(TAG, "Throttled")
      return "throttled"
    }
    lastRunMs = now

    // Only one frame is in flight at a time. The flag is cleared on each early return or in
    // release(), so a path that skips this leaves every later frame reported as busy.
    if (!isProcessing.compareAndSet(false, true)) {
      frame.decrementRefCount()
      return "busy (dropped:${droppedCount.incrementAndGet()})"
    }

    val imageProxy: ImageProxy = try {
      frame.imageProxy
    } catch (t: Throwable) {
      isProcessing.set(false)
      frame.decrementRefCount()
      Log.e(TAG, "Failed to get imageProxy", t)
      return "invalid frame: ${t.message}"
    }

    val sensorImage = imageProxy.image ?: run {
      isProcessing.set(false)
      frame.decrementRefCount()
      Log.e(TAG, "imageProxy.image is null")
      return "no mediaImage"
    }

    val rotation = imageProxy.imageInfo.rotationDegrees
    val w = sensorImage.width
    val h = sensorImage.height

    // ROI parameter parsing
    val roiX = (params?.get("x") as? Number)?.toFloat() ?: 0f
    val roiY = (params?.get("y") as? Number)?.toFloat() ?: 0f
    // A missing size extends the ROI to the far edge, so x=0.25 gives width 0.75.
    val roiW = (params?.get("width") as? Number)?.toFloat() ?: (1f - roiX).coerceAtMost(1f)
    val roiH = (params?.get("height") as? Number)?.toFloat() ?: (1f - roiY).coerceAtMost(1f)

    // Compute ROI aligned to even pixel boundaries
    val roiRect = roiNormToImageRect(RectF(roiX, roiY, roiX + roiW, roiY + roiH), w, h, rotation)
    if (roiRect.width() <= 0 || roiRect.height() <= 0) {
      isProcessing.set(false)
      frame.decrementRefCount()
      return "empty ROI"
    }

    // Convert YUV to NV21 with cropping
    val (nv21W, nv21H, nv21) = yuv420ToNv21Cropped(sensorImage.planes, w, h, roiRect)
    // nv21 may be the shared nv21Buffer. The isProcessing gate keeps the next frame from refilling
    // it until both ML Kit tasks have completed.
    val input = InputImage.fromByteArray(nv21, nv21W, nv21H, rotation, ImageFormat.NV21)

    barcodeScanner.process(input)
      .addOnSuccessListener { codes ->
        trySerialFromBarcodes(codes)?.let {
          Log.i(TAG, "Detected serial number (barcode): $it")
          onSerialNumberRecognized(it, DetectionType.BARCODE.toString())
        }
      }
      .addOnFailureListener {
        Log.e(TAG, "ML Kit barcode failed", it)
      }
      .addOnCompleteListener { barcodeTask ->
        // Fallback OCR if barcode yielded no result
        if (!(barcodeTask.isSuccessful && trySerialFromBarcodes(barcodeTask.result ?: emptyList()) != null)) {
          textRecognizer.process(input)
            .addOnSuccessListener { visionText ->
              onTextRecognized(visionText)
            }
            .addOnFailureListener {
              Log.e(TAG, "ML Kit OCR failed", it)
            }
            .addOnCompleteListener {
              release(frame)
            }
        } else {
          release(frame)
        }
      }

    // This returns before recognition finishes; results arrive only through
    // onSerialNumberRecognized.
    return "started ${imageProxy.width}x${imageProxy.height}"
  }

  /**
   * Releases the frame and resets the processing state.
   *
   * @param frame The frame to release.
   */
  private fun release(frame: Frame) {
    isProcessing.set(false)
    frame.decrementRefCount()
  }

  /**
   * Converts a normalized ROI rect to an aligned Rect in image pixel coordinates.
   * Ensures even-sized bounds for proper YUV cropping.
   *
   * @param roi Normalized RectF.
   * @param w Image width.
   * @param h Image height.
   * @param rot Rotation degrees.
   * @return Cropped and aligned Rect.
   */
  private fun roiNormToImageRect(roi: RectF, w: Int, h: Int, rot: Int): Rect {
    val x = roi.left
    val y = roi.top
    val ww = roi.width()
    val hh = roi.height()
    // Rotation is normalised first, so -90 becomes 270. The ROI is given in upright coordinates
    // and mapped to sensor coordinates. At 90 degrees, x=0.1, y=0.2, w=0.5, h=0.3 becomes rx=0.2,
    // ry=0.4, rw=0.3, rh=0.5.
    val (rx, ry, rw, rh) = when ((rot % 360 + 360) % 360) {
      0 -> floatArrayOf(x, y, ww, hh)
      90 -> floatArrayOf(y, 1f - x - ww, hh, ww)
      180 -> floatArrayOf(1f - x - ww, 1f - y - hh, ww, hh)
      270 -> floatArrayOf(1f - y - hh, x, hh, ww)
      else -> floatArrayOf(x, y, ww, hh)
    }

    var left = (rx * w).toInt()
    var top = (ry * h).toInt()
    var right = ((rx + rw) * w).toInt()
    var bottom = ((ry + rh) * h).toInt()

    // Chroma is subsampled 2x2 and indexed with crop.top / 2 and crop.left / 2, so bounds are kept
    // even. For example, left 101 becomes 100, and an odd width widens right by 1.
    if (left % 2 != 0) left -= 1
    if (top % 2 != 0) top -= 1
    if ((right - left) % 2 != 0) right += 1
    if ((bottom - top) % 2 != 0) bottom += 1

    // The crop stays inside the image and is at least 2x2 pixels.
    left = left.coerceIn(0, w - 2)
    top = top.coerceIn(0, h - 2)
    right = right.coerceIn(left + 2, w)
    bottom = bottom.coerceIn(top + 2, h)

    return Rect(left, top, right, bottom)
  }

  /**
   * Converts and crops a YUV_420_888 Image to NV21 format for ML Kit InputImage use.
   *
   * @param planes YUV image planes.
   * @param srcW Full frame width.
   * @param srcH Full frame height.
   * @param crop The ROI rectangle to crop.
   * @return Triple of (width, height, NV21 byte array)
   */
  private fun yuv420ToNv21Cropped(planes: Array<Image.Plane>, srcW: Int, srcH: Int, crop: Rect): Triple<Int, Int, ByteArray> {
    val yPlane = planes[0]
    val uPlane = planes[1]
    val vPlane = planes[2]

    val cw = crop.width()
    val ch = crop.height()
    // This is the Y plane plus interleaved VU at quarter resolution. For example, 640x480 gives
    // 307200 + 153600 = 460800 bytes.
    val needed = cw * ch + (cw * ch / 2)
    // The reused buffer may be larger than needed; InputImage reads only nv21W by nv21H from it.
    val nv21 = nv21Buffer?.takeIf { it.size >= needed } ?: ByteArray(needed).also { nv21Buffer = it }

    var dst = 0
    run {
      val yRowStride = yPlane.rowStride
      val yPixelStride = yPlane.pixelStride
      val yBuf = yPlane.buffer
      for (row in crop.top until crop.bottom) {
        val base = row * yRowStride + crop.left * yPixelStride
        yBuf.position(base)
        if (yPixelStride == 1) {
          yBuf.get(nv21, dst, cw)
          dst += cw
        } else {
          var col = 0
          while (col < cw) {
            nv21[dst++] = yBuf.get()
            // The stride skip is omitted after the last sample, so the position never moves past
            // the row's final sample, which may be the buffer's end.
            if (col < cw - 1) yBuf.position(yBuf.position() + (yPixelStride - 1))
            col++
          }
        }
      }
    }

    val uRowStride = uPlane.rowStride
    val uPixelStride = uPlane.pixelStride
    val vRowStride = vPlane.rowStride
    val vPixelStride = vPlane.pixelStride
    val uBuf = uPlane.buffer
    val vBuf = vPlane.buffer

    val chromaW = cw / 2
    val chromaH = ch / 2
    val cropTopC = crop.top / 2
    val cropLeftC = crop.left / 2

    for (row in cropTopC until cropTopC + chromaH) {
      val uBase = row * uRowStride + cropLeftC * uPixelStride
      val vBase = row * vRowStride + cropLeftC * vPixelStride
      uBuf.position(uBase)
      vBuf.position(vBase)

      for (col in 0 until chromaW) {
        // NV21 stores V before U in each interleaved pair.
        nv21[dst++] = vBuf.get()
        nv21[dst++] = uBuf.get()

        if (col < chromaW - 1) {
          uBuf.position(uBuf.position() + (uPixelStride - 1))
          vBuf.position(vBuf.position() + (vPixelStride - 1))
        }
      }
    }

    return Triple(cw, ch, nv21)
  }
}
