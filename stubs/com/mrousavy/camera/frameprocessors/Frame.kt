// Stand-in for VisionCamera's Frame (react-native-vision-camera): a camera frame around its ImageProxy, closed when its reference count drops to zero.
package com.mrousavy.camera.frameprocessors

import androidx.camera.core.ImageProxy

class Frame(private val image: ImageProxy) {
  private var refCount = 0
  private var closed = false

  val imageProxy: ImageProxy
    @Synchronized get() = if (closed) throw IllegalStateException("Frame is already closed") else image

  @Synchronized
  fun incrementRefCount() {
    refCount++
  }

  @Synchronized
  fun decrementRefCount() {
    refCount--
    if (refCount <= 0) {
      closed = true
      image.close()
    }
  }
}
