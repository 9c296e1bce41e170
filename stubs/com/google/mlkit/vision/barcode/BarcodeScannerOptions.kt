// Stand-in for ML Kit's BarcodeScannerOptions (com.google.mlkit:barcode-scanning): the barcode formats to look for.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor(internal val formats: List<Int>) {
  class Builder {
    private var formats = listOf<Int>()

    fun setBarcodeFormats(format: Int, vararg moreFormats: Int) = apply { formats = listOf(format) + moreFormats.toList() }

    fun build() = BarcodeScannerOptions(formats)
  }
}
