/*
 * One GATT link to one side of the G2 glasses. connect() opens the link over LE, then the MTU
 * request, service discovery and the CCCD write follow one after another before onSideReady.
 * write() queues packets and keeps one write in flight on CHAR_WRITE. Every callback is reposted
 * to the handler that G2Connection gives.
 */
package jp.cylevio.g2runhud.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context
import android.os.Handler
import java.util.UUID
import jp.cylevio.g2runhud.protocol.G2Advertisement
import jp.cylevio.g2runhud.protocol.G2Ble

/** G2 の片側（左 or 右）との GATT 接続。 */
class GattSide(
    val side: G2Advertisement.Side,
    private val device: BluetoothDevice,
    private val context: Context,
    private val handler: Handler,
    private val listener: Listener,
) {

    /**
     * Every method is called on the handler given to the constructor, because all callbacks pass
     * through post().
     */
    interface Listener {
        fun onSideReady(side: GattSide)
        fun onSideDisconnected(side: GattSide, status: Int)
        fun onNotify(side: GattSide, value: ByteArray)
        fun log(message: String)
    }

    /** 通知の有効化まで済んで書き込める状態か。 */
    var ready = false
        private set

    /**
     * Null before connect() and after close().
     */
    private var gatt: BluetoothGatt? = null
    /**
     * Set during service discovery. While it is null, writeNext sends nothing.
     */
    private var writeChar: BluetoothGattCharacteristic? = null
    /**
     * Packets waiting to be sent. Packets queued before ready are held until the descriptor write
     * completes.
     */
    private val queue = ArrayDeque<ByteArray>()
    /**
     * True from an accepted write until its onCharacteristicWrite, so only one write is ever in
     * flight.
     */
    private var writing = false
    /**
     * Set by close(). After that, post() drops every callback, including ones already queued on
     * the handler.
     */
    private var closed = false

    private val callback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) = post {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    listener.log("$side 接続、MTU を要求")
                    // If requestMtu returns false, no onMtuChanged will arrive, so service
                    // discovery starts directly.
                    if (!g.requestMtu(G2Ble.REQUIRED_MTU)) g.discoverServices()
                }
                BluetoothProfile.STATE_DISCONNECTED -> {
                    // Writes stop here. The queue is kept.
                    ready = false
                    listener.onSideDisconnected(this@GattSide, status)
                }
            }
        }

        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = post {
            listener.log("$side MTU=$mtu")
            // Discovery starts after any MTU result, whatever the status.
            g.discoverServices()
        }

        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = post {
            val service = g.getService(UUID.fromString(G2Ble.SERVICE_UUID))
            val notify = service?.getCharacteristic(UUID.fromString(G2Ble.CHAR_NOTIFY))
            writeChar = service?.getCharacteristic(UUID.fromString(G2Ble.CHAR_WRITE))
            val cccd = notify?.getDescriptor(UUID.fromString(G2Ble.CCCD))
            // Without the write characteristic or the CCCD, the setup stops here. ready stays
            // false and onSideReady never fires.
            if (writeChar == null || cccd == null) {
                listener.log("$side サービスが見つからない (status=$status)")
                return@post
            }
            // setCharacteristicNotification only enables local delivery. The CCCD write tells the
            // glasses to start sending notifications.
            g.setCharacteristicNotification(notify, true)
            g.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
        }

        override fun onDescriptorWrite(g: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = post {
            // ready is set when the CCCD write completes, whatever the status. writeNext then
            // sends the packets queued while connecting.
            ready = true
            listener.onSideReady(this@GattSide)
            writeNext()
        }

        override fun onCharacteristicWrite(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) = post {
            // The write in flight is done, so the next queued packet may go.
            writing = false
            writeNext()
        }

        override fun onCharacteristicChanged(g: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
            // Posted, so onNotify runs on the handler like every other callback.
            post { listener.onNotify(this@GattSide, value) }
        }
    }

    fun connect() {
        listener.log("$side へ接続: ${device.address}")
        // autoConnect is false and the LE transport is forced, so the link is opened directly over
        // LE.
        gatt = device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE)
    }

    fun close() {
        closed = true
        ready = false
        queue.clear()
        gatt?.close()
        gatt = null
    }

    /** パケットを順に書き込む（同時に 1 件だけ）。 */
    fun write(packets: List<ByteArray>) {
        queue.addAll(packets)
        writeNext()
    }

    private fun writeNext() {
        if (writing || !ready) return
        val g = gatt ?: return
        val c = writeChar ?: return
        val packet = queue.removeFirstOrNull() ?: return
        // writeCharacteristic with a byte array returns a status code. Anything other than
        // GATT_SUCCESS drops that packet: with [A, B] queued and A rejected, writing stays false
        // and the recursive call sends B.
        writing = g.writeCharacteristic(c, packet, BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) ==
            BluetoothGatt.GATT_SUCCESS
        if (!writing) writeNext()
    }

    /** 閉じた後に届いたコールバックは捨てる。 */
    private fun post(block: () -> Unit) {
        // The check on closed is made when the block runs, not when it is posted.
        handler.post { if (!closed) block() }
    }
}
