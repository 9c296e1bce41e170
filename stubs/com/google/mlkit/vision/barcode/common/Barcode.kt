// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning): a barcode found in an image, with its raw value.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
  companion object {
    const val FORMAT_CODE_128 = 1
  }
}
