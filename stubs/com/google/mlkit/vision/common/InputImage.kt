// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): an NV21 camera image with the clockwise rotation that turns it upright.
package com.google.mlkit.vision.common

class InputImage private constructor(
  private val bytes: ByteArray,
  private val width: Int,
  private val height: Int,
  private val rotationDegrees: Int,
) {
  /** The luminance (NV21's Y plane) turned upright, as the recognizers read it: width, height, one byte a pixel. */
  internal fun uprightLuminance(): Triple<Int, Int, ByteArray> {
    val turned = rotationDegrees == 90 || rotationDegrees == 270
    val ow = if (turned) height else width
    val oh = if (turned) width else height
    val out = ByteArray(ow * oh)
    for (y in 0 until oh) for (x in 0 until ow) {
      out[y * ow + x] = bytes[when (rotationDegrees) {
        90 -> (height - 1 - x) * width + y
        180 -> (height - 1 - y) * width + (width - 1 - x)
        270 -> x * width + (width - 1 - y)
        else -> y * width + x
      }]
    }
    return Triple(ow, oh, out)
  }

  companion object {
    const val IMAGE_FORMAT_NV21 = 17

    @JvmStatic
    fun fromByteArray(byteArray: ByteArray, width: Int, height: Int, rotationDegrees: Int, format: Int): InputImage {
      require(rotationDegrees in setOf(0, 90, 180, 270)) { "Invalid rotation: $rotationDegrees" }
      require(format == IMAGE_FORMAT_NV21) { "Unsupported image format: $format" }
      return InputImage(byteArray, width, height, rotationDegrees)
    }
  }
}
