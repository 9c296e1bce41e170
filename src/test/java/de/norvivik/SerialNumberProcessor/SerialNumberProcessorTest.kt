/*
 * Robolectric tests of the serial number frame processor: each test loads
 * SerialNumberProcessorModule into the Expo module host, takes the "serialProcessor" plugin from
 * the registry and feeds it camera frames, collecting the onSerialNumberRecognized events. process
 * returns a status string at once, while events arrive only after the main looper runs. The
 * private rules of SerialNumberProcessor (serial pattern, ROI mapping, YUV crop) are called by
 * reflection.
 */
package de.norvivik.SerialNumberProcessor

import android.graphics.Rect
import android.graphics.RectF
import android.media.Image
import android.os.Looper
import android.os.SystemClock
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin
import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import com.mrousavy.camera.frameprocessors.VisionCameraProxy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SerialNumberProcessorTest {
  private val events = mutableListOf<Pair<Any?, Any?>>()
  /**
   * The serial line has spaces and a letter O among the digits, which the OCR result must turn
   * into 0 (1O5538 gives 105538).
   */
  private val label = textPicture("Serial: WUE PR8B X4CD 1O5538", "Model: Runner 2", "Made in Germany")

  /** The module as the host loads it, and "serialProcessor" as the camera side gets it. */
  private fun plugin(): FrameProcessorPlugin {
    // Each call loads a new module, and an event under any other name fails the test.
    SerialNumberProcessorModule().load(RuntimeEnvironment.getApplication()) { name, body ->
      assertEquals("onSerialNumberRecognized", name)
      events += body!!["serialNumber"] to body["type"]
    }
    return FrameProcessorPluginRegistry.getPlugin("serialProcessor", VisionCameraProxy(), null)!!
  }

  /** Runs the recognizers' listeners (on the main thread) and lets the throttle interval pass. */
  private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))

  /**
   * Runs one frame through a freshly loaded plugin and returns only that frame's events, after
   * checking that the image was closed exactly once.
   */
  private fun recognize(image: CameraImageProxy, params: Map<String, Any>? = null): List<Pair<Any?, Any?>> {
    events.clear()
    assertTrue(plugin().process(Frame(image), params).toString().startsWith("started "))
    settle()
    assertEquals(1, image.closeCount)
    return events.toList()
  }

  @Test
  fun barcodeFrameGivesItsSerialAsBarcode() {
    // Lower case is raised and the letter O becomes 0, and the type says the barcode reader found
    // it.
    assertEquals(listOf("WUEKS27A7FT403921" to "barcode"), recognize(cameraImage(barcodePicture("wueks27a7ft4o3921"))))
  }

  @Test
  fun textFrameGivesItsSerialAsOcr() {
    assertEquals(listOf("WUEPR8BX4CD105538" to "ocr"), recognize(cameraImage(label, chromaPixelStride = 1)))
  }

  @Test
  fun roiThatLeavesTheSerialOutGivesNothing() {
    // ROI values are fractions of the upright frame; starting at 0.4 they skip the serial's line
    // at the top.
    val belowSerial = mapOf<String, Any>("x" to 0.0, "y" to 0.4, "width" to 1.0, "height" to 0.6)
    assertEquals(emptyList<Any>(), recognize(cameraImage(label), belowSerial))
  }

  @Test
  fun rotationIsHonoured() {
    // The upright ROI holds only the serial's line, whichever way the sensor is turned.
    val serialLine = mapOf<String, Any>("y" to 0.0, "height" to 0.4)
    for (rotation in listOf(90, 180, 270)) {
      assertEquals("$rotation", listOf("WUEPR8BX4CD105538" to "ocr"), recognize(cameraImage(label, rotation), serialLine))
    }
  }

  @Test
  fun checkedCasesAnswerAndReleaseEachFrameOnce() {
    // One plugin serves all the calls, so its throttle and busy state carry from frame to frame.
    val plugin = plugin()
    val images = List(6) { cameraImage(barcodePicture("WUEKS27A7FT403921")) }
    assertTrue(plugin.process(Frame(images[0])).toString().startsWith("started "))
    // This frame arrives within the throttle interval, so it is refused but still closed.
    assertEquals("throttled", plugin.process(Frame(images[1])))
    SystemClock.sleep(20)
    // The interval has passed, but the first frame's recognizers have not run yet, so the plugin
    // is busy and counts one dropped frame.
    assertEquals("busy (dropped:1)", plugin.process(Frame(images[2])))
    settle()
    SystemClock.sleep(20)
    assertEquals("no mediaImage", plugin.process(Frame(CameraImageProxy(null, 640, 480, 0))))
    SystemClock.sleep(20)
    assertTrue(plugin.process(Frame(images[4])).toString().startsWith("started "))
    settle()
    // Frames 0, 1, 2 and 4 were each closed once; frames 3 and 5 were never handed to the plugin.
    assertEquals(listOf(1, 1, 1, 0, 1, 0), images.map { it.closeCount })
  }

  /**
   * Calls a private method of a new SerialNumberProcessor by reflection, taking the first declared
   * method with that name and argument count.
   */
  private fun <T> rule(name: String, vararg args: Any?): T {
    val method = SerialNumberProcessor::class.java.declaredMethods.first { it.name == name && it.parameterCount == args.size }
    @Suppress("UNCHECKED_CAST")
    return method.apply { isAccessible = true }.invoke(SerialNumberProcessor(), *args) as T
  }

  @Test
  fun serialPatternsAndCleanup() {
    val strict = { text: String -> rule<String?>("extractSerialNumber", text, false) }
    // true selects the loose rule, which reads a serial spread over spaced groups and punctuation.
    val loose = { text: String -> rule<String?>("extractSerialNumber", text, true) }
    assertEquals("WUEKS27A7FT403921", strict("WUEKS27A7FT403921"))
    assertEquals("WUEKS27A7FT403921", strict("s/n wueks27a7ft4o3921;")) // O -> 0, upper case
    // Strict needs the 17 characters as one run: a space inside, an extra character on either
    // side, or a digit in place of the A gives null.
    assertNull(strict("WUE KS27A7FT403921"))
    assertNull(strict("XWUEKS27A7FT403921"))
    assertNull(strict("WUEKS27A7FT4039215"))
    assertNull(strict("WUEKS2757FT403921"))
    assertEquals("WUEKS27A7FT403921", loose("Serial: W U E KS 27 A7 FT 4o3 921."))
    assertEquals("WUEKS27A7FT403921", loose("WUEKS27A7FT40\u00b739\u00a021")) // non-ASCII dropped
    assertNull(loose("WUE KS 27 A7 FT 403 92"))
    assertNull(loose("AWUE KS 27 A7 FT 403 921"))
  }

  @Test
  fun roiMapsToSensorPixelsAtEachRotation() {
    val roi = RectF(0.125f, 0.5f, 0.625f, 0.75f)
    val map = { r: RectF, w: Int, h: Int, rotation: Int -> rule<Rect>("roiNormToImageRect", r, w, h, rotation) }
    // At 0 degrees the fractions scale straight: 80 is 0.125 of 640 and 240 is 0.5 of 480.
    assertEquals(Rect(80, 240, 400, 360), map(roi, 640, 480, 0))
    // At 90 degrees the upright frame is 480 by 640 and the ROI there spans x 60..300 and y
    // 320..480. Its y becomes sensor x, and 480 minus its x becomes sensor y.
    assertEquals(Rect(320, 180, 480, 420), map(roi, 640, 480, 90))
    assertEquals(Rect(240, 120, 560, 240), map(roi, 640, 480, 180))
    assertEquals(Rect(160, 60, 320, 300), map(roi, 640, 480, 270))
    assertEquals(Rect(160, 60, 320, 300), map(roi, 640, 480, -90))
    // Even bounds: left 1 -> 0, top 3 -> 2, odd sizes widen right and bottom; the crop stays inside the image.
    assertEquals(Rect(0, 2, 6, 12), map(RectF(0.0625f, 0.1875f, 0.3125f, 0.6875f), 16, 16, 0))
    // Bounds past 1.0 are clamped to the image edge.
    assertEquals(Rect(480, 360, 640, 480), map(RectF(0.75f, 0.75f, 1.25f, 1.25f), 640, 480, 0))
  }

  @Test
  fun nv21CropHonoursRowAndPixelStrides() {
    // A 6x4 frame: Y(x, y) = 10y + x, U = 100 + 10y + x, V = 200 + 10y + x at half resolution.
    fun samples(w: Int, h: Int, rowStride: Int, pixelStride: Int, offset: Int, value: (Int, Int) -> Int) =
      ByteArray(rowStride * (h - 1) + (w - 1) * pixelStride + 1 + offset).also {
        for (y in 0 until h) for (x in 0 until w) it[y * rowStride + x * pixelStride + offset] = value(x, y).toByte()
      }
    val y = { x: Int, r: Int -> 10 * r + x }
    val u = { x: Int, r: Int -> 100 + 10 * r + x }
    val v = { x: Int, r: Int -> 200 + 10 * r + x }
    // V fills the odd positions and U the even ones, so the two chroma planes below are views of
    // one interleaved array, starting one byte apart.
    val uv = samples(3, 2, 8, 2, 1, v).also { for (r in 0 until 2) for (x in 0 until 3) it[r * 8 + 2 * x] = u(x, r).toByte() }
    val layouts = mapOf(
      "planar, padded rows" to arrayOf<Image.Plane>(
        YuvPlane(ByteBuffer.wrap(samples(6, 4, 8, 1, 0, y)), 8, 1),
        YuvPlane(ByteBuffer.wrap(samples(3, 2, 4, 1, 0, u)), 4, 1),
        YuvPlane(ByteBuffer.wrap(samples(3, 2, 4, 1, 0, v)), 4, 1),
      ),
      "pixel stride 2, interleaved chroma" to arrayOf<Image.Plane>(
        YuvPlane(ByteBuffer.wrap(samples(6, 4, 13, 2, 0, y)), 13, 2),
        YuvPlane(ByteBuffer.wrap(uv, 0, uv.size - 1).slice(), 8, 2),
        YuvPlane(ByteBuffer.wrap(uv, 1, uv.size - 1).slice(), 8, 2),
      ),
    )
    for ((layout, planes) in layouts) {
      // The crop covers x 2..5 and y 2..3, a 4 by 2 result.
      val (w, h, nv21) = rule<Triple<Int, Int, ByteArray>>("yuv420ToNv21Cropped", planes, 6, 4, Rect(2, 2, 6, 4))
      assertEquals(layout, 4 to 2, w to h)
      // Eight Y bytes come from rows 2 and 3, then one chroma row at half resolution from column
      // 1, with V before U as NV21 stores it.
      assertEquals(layout, listOf(22, 23, 24, 25, 32, 33, 34, 35, 211, 111, 212, 112), nv21.take(12).map { it.toInt() and 0xFF })
    }
  }
}
