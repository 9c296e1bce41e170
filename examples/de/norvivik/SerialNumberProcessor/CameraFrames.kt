package de.norvivik.SerialNumberProcessor

import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.mrousavy.camera.frameprocessors.Frame
import com.mrousavy.camera.frameprocessors.FrameProcessorPlugin
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.nio.ByteBuffer

// The camera's part for the SerialNumberProcessor example and tests: pictures made for the run and the
// YUV_420_888 frames that a camera would deliver of them.

/** A Code 128 barcode of [value], drawn by ZXing's writer on a white picture. */
fun barcodePicture(value: String, width: Int = 480, height: Int = 240): BufferedImage {
  val bits = MultiFormatWriter().encode(value, BarcodeFormat.CODE_128, width - 40, height / 2)
  val picture = blankPicture(width, height)
  for (y in 0 until bits.height) for (x in 0 until bits.width) {
    if (bits[x, y]) picture.setRGB(20 + x, height / 4 + y, Color.BLACK.rgb)
  }
  return picture
}

/** Printed text, one line per entry of [lines], black on white. */
fun textPicture(vararg lines: String, width: Int = 640, height: Int = 48 * lines.size + 32): BufferedImage {
  val picture = blankPicture(width, height)
  picture.createGraphics().apply {
    setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON)
    color = Color.BLACK
    font = Font(Font.SANS_SERIF, Font.PLAIN, 28)
    lines.forEachIndexed { i, line -> drawString(line, 20, 48 + 48 * i) }
    dispose()
  }
  return picture
}

private fun blankPicture(width: Int, height: Int) = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY).apply {
  createGraphics().apply { color = Color.WHITE; fillRect(0, 0, width, height); dispose() }
}

/**
 * The camera image of the upright [picture] with the sensor turned so that [rotation] degrees clockwise
 * make it upright again, as YUV_420_888 planes: rows padded by [rowPadding] bytes, chroma
 * interleaved (pixel stride 2) or planar (pixel stride 1), neutral grey.
 */
fun cameraImage(picture: BufferedImage, rotation: Int = 0, rowPadding: Int = 16, chromaPixelStride: Int = 2): CameraImageProxy {
  val turned = rotation == 90 || rotation == 270
  val w = if (turned) picture.height else picture.width
  val h = if (turned) picture.width else picture.height
  val yRowStride = w + rowPadding
  val y = ByteArray(yRowStride * h)
  for (sy in 0 until h) for (sx in 0 until w) {
    val (px, py) = when (rotation) {
      90 -> h - 1 - sy to sx
      180 -> w - 1 - sx to h - 1 - sy
      270 -> sy to w - 1 - sx
      else -> sx to sy
    }
    y[sy * yRowStride + sx] = (picture.raster.getSample(px, py, 0)).toByte()
  }
  val cRowStride = if (chromaPixelStride == 2) yRowStride else w / 2
  val chroma = ByteArray(cRowStride * h / 2 * (3 - chromaPixelStride)) { 128.toByte() }
  val (u, v) = if (chromaPixelStride == 2) {
    ByteBuffer.wrap(chroma, 0, chroma.size - 1).slice() to ByteBuffer.wrap(chroma, 1, chroma.size - 1).slice()
  } else {
    ByteBuffer.wrap(chroma, 0, chroma.size / 2).slice() to ByteBuffer.wrap(chroma, chroma.size / 2, chroma.size / 2).slice()
  }
  val planes = arrayOf<Image.Plane>(
    YuvPlane(ByteBuffer.wrap(y), yRowStride, 1),
    YuvPlane(u, cRowStride, chromaPixelStride),
    YuvPlane(v, cRowStride, chromaPixelStride),
  )
  return CameraImageProxy(YuvImage(w, h, planes), w, h, rotation)
}

class YuvPlane(private val buffer: ByteBuffer, private val rowStride: Int, private val pixelStride: Int) : Image.Plane() {
  override fun getRowStride() = rowStride
  override fun getPixelStride() = pixelStride
  override fun getBuffer(): ByteBuffer = buffer
}

class YuvImage(private val width: Int, private val height: Int, private val planes: Array<Image.Plane>) : Image() {
  override fun getFormat() = ImageFormat.YUV_420_888
  override fun getWidth() = width
  override fun getHeight() = height
  override fun getTimestamp() = 0L
  override fun getTransform() = 0
  override fun getScalingMode() = 0
  override fun getPlanes() = planes
  override fun close() {}
}

/** CameraX's frame around an [Image] (or none); counts how often it is closed. */
class CameraImageProxy(private val image: Image?, private val width: Int, private val height: Int, rotation: Int) : ImageProxy {
  var closeCount = 0
    private set

  private val info = object : ImageInfo {
    override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
    override fun getTimestamp() = 0L
    override fun getRotationDegrees() = rotation
    override fun populateExifData(exifBuilder: ExifData.Builder) {}
  }

  override fun close() { closeCount++ }
  override fun getCropRect() = Rect(0, 0, width, height)
  override fun setCropRect(rect: Rect?) {}
  override fun getFormat() = ImageFormat.YUV_420_888
  override fun getHeight() = height
  override fun getWidth() = width
  override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
  override fun getImageInfo(): ImageInfo = info
  override fun getImage(): Image? = image
}

/** The camera side's call of a frame processor plugin: it holds a reference on the frame during the call. */
fun FrameProcessorPlugin.process(frame: Frame, params: Map<String, Any>? = null): Any? {
  frame.incrementRefCount()
  try {
    return callback(frame, params)
  } finally {
    frame.decrementRefCount()
  }
}
