// Stand-in for Android's bonding of a BluetoothDevice (bond state and its broadcast), as a Robolectric shadow.
package scooter.standin

import android.bluetooth.BluetoothDevice
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothDevice

/**
 * Registered with `shadows=scooter.standin.StandInBluetoothDevice` in robolectric.properties. For
 * a StandInScooter's device, createBond goes to BOND_BONDING and then, on the main looper, to
 * BOND_BONDED, or back to BOND_NONE when the scooter refuses; each change is broadcast with
 * ACTION_BOND_STATE_CHANGED as Android does. Other devices keep Robolectric's behaviour.
 */
@Implements(BluetoothDevice::class)
class StandInBluetoothDevice : ShadowBluetoothDevice() {
    @RealObject
    private lateinit var device: BluetoothDevice

    /** Set by StandInScooter; null for devices that aren't a stand-in scooter. */
    internal var acceptsBond: Boolean? = null

    @Implementation
    override fun createBond(): Boolean {
        val accepts = acceptsBond ?: return super.createBond()
        changeBondState(BluetoothDevice.BOND_BONDING)
        Handler(Looper.getMainLooper()).post {
            changeBondState(if (accepts) BluetoothDevice.BOND_BONDED else BluetoothDevice.BOND_NONE)
        }
        return true
    }

    private fun changeBondState(state: Int) {
        val previous = getBondState()
        setBondState(state)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device)
            .putExtra(BluetoothDevice.EXTRA_BOND_STATE, state)
            .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, previous))
    }
}
