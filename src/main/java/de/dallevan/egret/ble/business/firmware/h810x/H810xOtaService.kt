/*
 * Runs a firmware update over a request/response link as a state machine. It asks for a storage
 * base address, erases 4096-byte pages from that base, writes the image in 235-byte chunks, then
 * sends the image length and CRC32 to finalize. Each outgoing command arms a ten-second watchdog.
 * Each known response, fed in through onResponse, disarms its watchdog and launches the next step
 * on an IO coroutine scope. Progress, errors and completion go to stateStream, and reset rebuilds
 * all session state; start, cleanup and abort each call reset.
 */
package de.dallevan.egret.ble.business.firmware.h810x

import android.util.Log
import de.dallevan.egret.ble.utils.TimeoutWatchdog
import io.reactivex.subjects.PublishSubject
import java.io.File
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class H810xOtaService(private val sender: Sender) {
  companion object {
    private const val TAG = "H810xOtaService"
  }

  /**
   * Send calls only push commands out; the device's replies arrive separately through onResponse,
   * so returning from a send does not mean the step succeeded.
   */
  interface Sender {
    suspend fun sendGetStorageBase()

    suspend fun sendErasePage(address: Int)

    suspend fun sendWriteData(address: Int, chunk: ByteArray)

    suspend fun sendFinalize(imageLength: Int, crc32: Int)
  }

  /**
   * Being a PublishSubject, it gives subscribers only states emitted after they subscribe; it is
   * fed from IO coroutines and from watchdog timeouts.
   */
  val stateStream = PublishSubject.create<H810xOtaState>()

  /**
   * Replaced on every reset, so cancelling it stops every handler coroutine launched during the
   * old session.
   */
  private var sessionJob: CompletableJob = SupervisorJob()
  private var scope = CoroutineScope(Dispatchers.IO + sessionJob)

  private var firmware: H810xFirmwareFile? = null
  private var storageBase: Int? = null
  /**
   * Counts acknowledged pages; the next erase address is base + eraseIndex * 4096, e.g. base
   * 0x10000 and index 2 give 0x12000.
   */
  private var eraseIndex: Int = 0
  /**
   * Next write address is base + chunkIndex * 235, e.g. index 3 gives base + 705.
   */
  private var chunkIndex: Int = 0
  /**
   * Shared by all phases and cleared after every successful ack, so the retry budget applies per
   * step, not per session.
   */
  private var retryCount: Int = 0

  /**
   * Built with the current scope, so these must follow scope's declaration; reset rebuilds them
   * after replacing the scope.
   */
  private var requestWatchdog = newRequestWatchdog()
  private var eraseWatchdog = newEraseWatchdog()
  private var writeWatchdog = newWriteWatchdog()
  private var finalizeWatchdog = newFinalizeWatchdog()

  fun start(filePath: String) {
    Log.d(TAG, "Starting OTA with firmware file: $filePath")
    // Clears any earlier session first, so its coroutines and armed watchdogs cannot act on the
    // new one.
    reset()

    val file = File(filePath)
    if (!file.exists()) {
      abort("Firmware file does not exist")
      return
    }

    firmware = H810xFirmwareFile.create(file)
    if (firmware == null) {
      abort("Failed to read firmware file")
      return
    }

    scope.launch {
      emitProgress(
        phase = H810xOtaState.Phase.REQUEST_BASE,
        progress = 0,
        message = "Requesting storage base",
      )

      // Armed before the send, so the timeout also covers a send that stalls.
      requestWatchdog.arm()
      sender.sendGetStorageBase()
    }
  }

  fun cleanup() {
    reset()
  }

  fun onResponse(response: H810xOtaResponse) {
    when (response) {
      is H810xOtaResponse.StorageBase -> handleStorageBase(response)
      is H810xOtaResponse.ErasePage -> handleErase(response)
      is H810xOtaResponse.WriteData -> handleWrite(response)
      is H810xOtaResponse.Finalize -> {
        Log.d(TAG, "Received finalize response: success=${response.success}")
        finalizeWatchdog.disarm()
        // On success the session state stays in place until cleanup or the next start.
        if (response.success) stateStream.onNext(H810xOtaState.Finished) else abort("Finalize failed")
      }
      is H810xOtaResponse.Unknown -> Log.w(TAG, "Unknown OTA response")
    }
  }

  private fun handleStorageBase(response: H810xOtaResponse.StorageBase) {
    Log.d(
      TAG,
      "Received storage base response: success=${response.success}, base=0x${response.baseAddress.toUInt().toString(16)}"
    )

    // Disarmed synchronously, before the handler coroutine starts, so the timeout cannot fire
    // while the reply is being processed.
    requestWatchdog.disarm()

    scope.launch {
      if (!response.success) {
        // A retry re-arms the watchdog and resends the same request.
        retryOrAbort(message = "Get storage base failed") {
          requestWatchdog.arm()
          sender.sendGetStorageBase()
        }
      } else {
        storageBase = response.baseAddress
        eraseIndex = 0
        retryCount = 0

        Log.d(TAG, "Storage base set to 0x${response.baseAddress.toUInt().toString(16)}")

        sendNextErase()
      }
    }
  }

  private fun handleErase(response: H810xOtaResponse.ErasePage) {
    eraseWatchdog.disarm()

    scope.launch {
      val base = storageBase ?: run {
        abort("Storage base is null")
        return@launch
      }
      // eraseIndex only advances on a matching ack, so this is the address of the page last sent.
      val expectedAddress = base + eraseIndex * PAGE_SIZE

      when {
        !response.success ->
          retryOrAbort(message = "Erase failed at 0x${expectedAddress.toUInt().toString(16)}") {
            // eraseIndex is unchanged here, so the same page is erased again.
            sendNextErase()
          }
        response.address != expectedAddress -> {
          abort(
            "Erase ack mismatch, expected=0x${expectedAddress.toUInt().toString(16)}, actual=0x${response.address.toUInt().toString(16)}"
          )
        }
        else -> {
          eraseIndex++
          retryCount = 0

          val totalPages = firmware?.getNumberOfPagesToErase(PAGE_SIZE) ?: run {
            abort("Total pages is null")
            return@launch
          }
          // Integer percentage, e.g. 3 of 8 pages gives 300 / 8 = 37.
          val progress = (eraseIndex * 100 / totalPages).coerceIn(0, 100)

          emitProgress(
            phase = H810xOtaState.Phase.ERASING,
            progress = progress,
            message = "Erased $eraseIndex/$totalPages pages",
          )

          if (eraseIndex >= totalPages) {
            // Writing starts at chunk 0 once every page has been acknowledged.
            chunkIndex = 0
            sendNextChunk()
          } else {
            sendNextErase()
          }
        }
      }
    }
  }

  private fun handleWrite(response: H810xOtaResponse.WriteData) {
    writeWatchdog.disarm()

    scope.launch {
      val base = storageBase ?: run {
        abort("Storage base is null")
        return@launch
      }
      // Read before chunkIndex is incremented, so this is the chunk that the ack refers to and
      // whose size is checked.
      val chunk = currentChunk() ?: run {
        abort("Missing current chunk")
        return@launch
      }
      val expectedAddress = base + chunkIndex * CHUNK_SIZE

      when {
        !response.success ->
          retryOrAbort(message = "Write failed at 0x${expectedAddress.toUInt().toString(16)}") {
            sendNextChunk()
          }
        response.address != expectedAddress -> {
          abort(
            "Write ack address mismatch, expected=0x${expectedAddress.toUInt().toString(16)}, actual=0x${response.address.toUInt().toString(16)}"
          )
        }
        response.length != chunk.size -> {
          abort("Write ack length mismatch, expected=${chunk.size}, actual=${response.length}")
        }
        else -> {
          chunkIndex++
          retryCount = 0

          val totalChunks = firmware?.getChunkCount(CHUNK_SIZE) ?: run {
            abort("Total chunks is null")
            return@launch
          }
          // E.g. 10 of 40 chunks gives 25.
          val progress = (chunkIndex * 100 / totalChunks).coerceIn(0, 100)

          emitProgress(
            phase = H810xOtaState.Phase.WRITING,
            progress = progress,
            message = "Written $chunkIndex/$totalChunks chunks",
          )

          if (chunkIndex >= totalChunks) {
            sendFinalize()
          } else {
            sendNextChunk()
          }
        }
      }
    }
  }

  /**
   * Builds the page address from the current eraseIndex; handleErase checks the ack against the
   * same formula.
   */
  private suspend fun sendNextErase() {
    val base = storageBase ?: run {
      abort("Storage base is null")
      return
    }
    val address = base + eraseIndex * PAGE_SIZE

    eraseWatchdog.arm()

    Log.d(TAG, "Sending erase command for address 0x${address.toUInt().toString(16)}")
    sender.sendErasePage(address)
  }

  /**
   * The address and chunk both come from chunkIndex, so a retry resends identical data to the
   * identical address.
   */
  private suspend fun sendNextChunk() {
    val base = storageBase ?: run {
      abort("Storage base is null")
      return
    }
    val chunk = currentChunk() ?: run {
      abort("Chunk missing at index $chunkIndex")
      return
    }
    val address = base + chunkIndex * CHUNK_SIZE

    writeWatchdog.arm()

    Log.d(
      TAG,
      "Sending write command for address 0x${address.toUInt().toString(16)} and chunk size ${chunk.size}"
    )
    sender.sendWriteData(address, chunk)
  }

  private suspend fun sendFinalize() {
    emitProgress(
      phase = H810xOtaState.Phase.FINALIZING,
      progress = 100,
      message = "Finalizing",
    )

    // If firmware was cleared, returns without arming the watchdog or sending.
    val firmware = this.firmware ?: return

    Log.d(TAG, "Finalizing with image length ${firmware.bytes.size} and CRC32 ${firmware.crc.toString(16)}")
    Log.d(
      TAG,
      "Sending finalize command with size=${firmware.bytes.size} and crc=0x${firmware.crc.toUInt().toString(16)}"
    )
    // Length is the full image byte count, not the chunk count.
    finalizeWatchdog.arm()
    // Finished is emitted only when the Finalize response reports success.
    sender.sendFinalize(firmware.bytes.size, firmware.crc)
  }

  /**
   * Null when no firmware is loaded or the file has no chunk at this index.
   */
  private fun currentChunk(): ByteArray? {
    return firmware?.getChunk(chunkIndex, CHUNK_SIZE)
  }

  // Retries up to three times with a short delay before aborting the update.
  private suspend fun retryOrAbort(message: String, retry: suspend () -> Unit) {
    // With MAX_RETRIES at 3, the fourth consecutive failure of one step aborts.
    if (retryCount >= MAX_RETRIES) {
      abort("$message. Retry limit reached")
      return
    }

    retryCount++
    delay(500)
    retry()
  }

  private fun emitProgress(phase: H810xOtaState.Phase, progress: Int, message: String? = null) {
    Log.d(TAG, "OTA progress: phase=$phase, progress=$progress%, message=$message")
    stateStream.onNext(
      H810xOtaState.Progress(
        phase = phase,
        progress = progress,
        message = message,
      )
    )
  }

  /**
   * Also called from every watchdog timeout, so a timeout ends the session the same way as a
   * protocol failure.
   */
  private fun abort(message: String) {
    Log.e(TAG, message)
    stateStream.onNext(H810xOtaState.Error(message))
    reset()
  }

  /**
   * Order matters: watchdogs are disarmed and the old job is cancelled before the fields are
   * cleared, and the new watchdogs are built only after the new scope exists.
   */
  private fun reset() {
    requestWatchdog.disarm()
    eraseWatchdog.disarm()
    writeWatchdog.disarm()
    finalizeWatchdog.disarm()

    // Cancelling from inside a handler coroutine also cancels that coroutine, which is why each
    // abort call is followed by a return.
    sessionJob.cancel()
    sessionJob = SupervisorJob()
    scope = CoroutineScope(Dispatchers.IO + sessionJob)

    firmware = null
    storageBase = null
    eraseIndex = 0
    chunkIndex = 0
    retryCount = 0

    requestWatchdog = newRequestWatchdog()
    eraseWatchdog = newEraseWatchdog()
    writeWatchdog = newWriteWatchdog()
    finalizeWatchdog = newFinalizeWatchdog()
  }

  /**
   * All four watchdogs share a 10-second timeout and differ only in their abort message and debug
   * id.
   */
  private fun newRequestWatchdog() = TimeoutWatchdog(
    scope = scope,
    timeoutMs = 10_000,
    onTimeout = { abort("Get storage base timed out") },
    debugId = "H810xRequestWatchdog",
  )

  private fun newEraseWatchdog() = TimeoutWatchdog(
    scope = scope,
    timeoutMs = 10_000,
    onTimeout = { abort("Erase timed out") },
    debugId = "H810xEraseWatchdog",
  )

  private fun newWriteWatchdog() = TimeoutWatchdog(
    scope = scope,
    timeoutMs = 10_000,
    onTimeout = { abort("Write timed out") },
    debugId = "H810xWriteWatchdog",
  )

  private fun newFinalizeWatchdog() = TimeoutWatchdog(
    scope = scope,
    timeoutMs = 10_000,
    onTimeout = { abort("Finalize timed out") },
    debugId = "H810xFinalizeWatchdog",
  )
}

/**
 * Retries allowed per step before aborting.
 */
private const val MAX_RETRIES = 3

/**
 * Bytes per write command; the last chunk is whatever getChunk returns for the final index.
 */
private const val CHUNK_SIZE = 235

/**
 * Erase granularity, also used to step page addresses.
 */
private const val PAGE_SIZE = 4096
