package de.norvivik.SerialNumberProcessor

import android.os.Looper
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start of the Expo module "SerialNumberProcessor": the host loads the module, the camera side gets
 * the frame processor "serialProcessor" and hands it frames of a barcode and of a printed label; the
 * serial numbers recognized come back as events.
 */
@RunWith(RobolectricTestRunner::class)
class SerialNumberExample {
  @Test
  fun run() {
    val module = SerialNumberProcessorModule()
    module.load(RuntimeEnvironment.getApplication()) { name, body -> println("event $name $body") }
    val plugin = FrameProcessorPluginRegistry.getPlugin("serialProcessor", VisionCameraProxy(), null)!!

    val frames = listOf(
      "barcode" to cameraImage(barcodePicture("WUEKS27A7FT403921")),
      "label, turned 90 degrees" to cameraImage(textPicture("Model: Runner 2", "Serial: WUEPR8BX4CD105538", "Made in Germany"), rotation = 90),
    )
    for ((what, image) in frames) {
      println("frame ($what): ${plugin.process(Frame(image))}")
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
    }
  }
}
