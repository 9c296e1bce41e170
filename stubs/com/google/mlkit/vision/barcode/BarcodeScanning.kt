// Stand-in for ML Kit's BarcodeScanning and BarcodeScanner (com.google.mlkit:barcode-scanning, native): barcodes decoded by ZXing from the image's luminance.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.common.HybridBinarizer

object BarcodeScanning {
  @JvmStatic
  fun getClient(options: BarcodeScannerOptions) = BarcodeScanner(options)
}

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
  private val hints = mapOf(
    DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { mapOf(Barcode.FORMAT_CODE_128 to BarcodeFormat.CODE_128)[it] },
    DecodeHintType.TRY_HARDER to true,
  )

  /** Scans the upright image; the task has the barcodes found (none or one here). */
  fun process(image: InputImage): Task<List<Barcode>> = try {
    val (w, h, luminance) = image.uprightLuminance()
    val bitmap = BinaryBitmap(HybridBinarizer(PlanarYUVLuminanceSource(luminance, w, h, 0, 0, w, h, false)))
    val found = try { MultiFormatReader().decode(bitmap, hints) } catch (e: ReaderException) { null }
    Tasks.forResult(listOfNotNull(found?.let { Barcode(it.text) }))
  } catch (e: Exception) {
    Tasks.forException(e)
  }
}
