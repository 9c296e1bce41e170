/*
 * Keeps the selected Scooter in ScooterStorage and publishes each change on a BehaviorSubject, so
 * a new subscriber immediately receives the current selection. Selecting, updating and clearing
 * all go through selectScooter, which writes storage before emitting.
 */
package de.dallevan.egret.ble.business.scooter

import de.dallevan.egret.ble.ReactLogger
import de.dallevan.egret.ble.business.storage.ScooterStorage
import io.reactivex.subjects.BehaviorSubject
import java.util.Optional

class ScooterRepository(private val storage: ScooterStorage, private val reactLogger: ReactLogger) {

    /**
     * Starts empty. The init block replaces that with the stored scooter, if one exists.
     */
    val selectedScooterStream: BehaviorSubject<Optional<Scooter>> = BehaviorSubject.createDefault(Optional.empty())

    val selectedScooter: Scooter?
        get() {
            reactLogger.log(TAG, "Getting selected scooter ${storage.scooter}")
            return storage.scooter
        }

    init {
        storage.scooter?.let { selectScooter(it) }
    }

    fun updateScooter(scooter: Scooter) {
        reactLogger.log(TAG, "Updating scooter $scooter, isSelected: ${scooter.isSelected()}")

        // An update is applied only when its identifier matches the stored scooter's identifier.
        // Updates for any other scooter are logged and dropped.
        if (scooter.isSelected()) {
            updateSelectedScooter(scooter)
        }
    }

    fun selectScooter(scooter: Scooter?) {
        reactLogger.log(TAG, "Selecting scooter $scooter")
        storage.scooter = scooter
        selectedScooterStream.onNext(Optional.ofNullable(scooter))
    }

    fun clearData() {
        clearSelectedScooter()
    }

    private fun clearSelectedScooter() {
        selectScooter(null)
    }

    private fun updateSelectedScooter(scooter: Scooter) {
        selectScooter(scooter)
    }

    /**
     * Reads the selection through the selectedScooter getter, which reads storage and logs on each
     * call.
     */
    private fun Scooter.isSelected() =
        identifier == selectedScooter?.identifier

    companion object {
        private const val TAG = "ScooterRepository"
    }
}
