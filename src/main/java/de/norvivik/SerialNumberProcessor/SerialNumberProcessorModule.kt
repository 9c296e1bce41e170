/*
 * Registers a frame processor plugin named "serialProcessor" when the module is created; its
 * recognition callback forwards each serial number and detection type to JavaScript as the
 * "onSerialNumberRecognized" event declared in the module definition.
 */
package de.norvivik.SerialNumberProcessor

import com.mrousavy.camera.frameprocessors.FrameProcessorPluginRegistry
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class SerialNumberProcessorModule : Module() {

  init {
    FrameProcessorPluginRegistry.addFrameProcessorPlugin("serialProcessor") { proxy, options ->
      SerialNumberProcessor { serialNumber, type ->
        this.emitSerialNumberRecognized(serialNumber, type)
      }
    }
  }

  override fun definition() = ModuleDefinition {
    Name("SerialNumberProcessor")

    // This name must match the event name passed to sendEvent below.
    Events("onSerialNumberRecognized")

  }

  private fun emitSerialNumberRecognized(serialNumber: String, type: String) {
    sendEvent("onSerialNumberRecognized", mapOf(
      "serialNumber" to serialNumber,
      "type" to type,
    ))
  }
}
