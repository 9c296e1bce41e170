// Stand-in for ML Kit's Latin TextRecognizerOptions (com.google.mlkit:text-recognition): the default options.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
  companion object {
    @JvmField
    val DEFAULT_OPTIONS = TextRecognizerOptions()
  }
}
