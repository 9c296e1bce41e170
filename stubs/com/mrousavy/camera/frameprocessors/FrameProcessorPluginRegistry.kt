// Stand-in for VisionCamera's FrameProcessorPluginRegistry and VisionCameraProxy (react-native-vision-camera): plugin initializers kept by name for the camera side.
package com.mrousavy.camera.frameprocessors

/** What the camera side hands a plugin initializer; nothing in it is used here. */
class VisionCameraProxy

object FrameProcessorPluginRegistry {
  fun interface PluginInitializer {
    fun initializePlugin(proxy: VisionCameraProxy, options: Map<String, Any>?): FrameProcessorPlugin
  }

  private val plugins = mutableMapOf<String, PluginInitializer>()

  @JvmStatic
  fun addFrameProcessorPlugin(name: String, pluginInitializer: PluginInitializer) {
    plugins[name] = pluginInitializer
  }

  /** The camera side: creates the plugin registered under [name], or null if there is none. */
  @JvmStatic
  fun getPlugin(name: String, proxy: VisionCameraProxy, options: Map<String, Any>?): FrameProcessorPlugin? =
    plugins[name]?.initializePlugin(proxy, options)
}
