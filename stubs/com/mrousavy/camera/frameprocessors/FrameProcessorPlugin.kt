// Stand-in for VisionCamera's FrameProcessorPlugin (react-native-vision-camera): a native plugin that the camera side calls with each frame.
package com.mrousavy.camera.frameprocessors

abstract class FrameProcessorPlugin {
  abstract fun callback(frame: Frame, params: Map<String, Any>?): Any?
}
