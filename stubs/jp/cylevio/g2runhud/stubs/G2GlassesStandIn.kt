/*
 * G2 グラスのスタンドイン（デバイスの代わり: 実機ではない、素朴な代役）。
 * A plain stand-in for the Even Realities G2 glasses, built on Robolectric's Bluetooth shadows. It
 * advertises a left and a right side (name with "G2" and "_L_"/"_R_", manufacturer data with the
 * serial from the system property g2.serial), accepts the GATT link, the service, the MTU and the
 * CCCD write, reassembles what G2Connection writes with the project's own PacketReassembler, answers
 * device-info requests on service 0x09 with the battery it holds, and keeps what the glasses would
 * show: the text containers' contents and the size of the last image.
 */
package jp.cylevio.g2runhud.stubs

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.io.ByteArrayOutputStream
import java.util.UUID
import jp.cylevio.g2runhud.protocol.EvenHubCmd
import jp.cylevio.g2runhud.protocol.EvenTransport
import jp.cylevio.g2runhud.protocol.G2Advertisement.Side
import jp.cylevio.g2runhud.protocol.G2Ble
import jp.cylevio.g2runhud.protocol.PacketReassembler
import jp.cylevio.g2runhud.protocol.ProtobufReader
import jp.cylevio.g2runhud.protocol.ServiceId
import jp.cylevio.g2runhud.protocol.parseProtobuf
import jp.cylevio.g2runhud.protocol.protobuf
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothGatt
import org.robolectric.shadows.ShadowBluetoothLeScanner

class G2GlassesStandIn(context: Context, val serial: String = System.getProperty("g2.serial", "G2SN0000012345")) {
    var batteryLevel = 80
        private set
    var charging = false
        private set
    /** 表示中のテキストコンテナ（id → 内容）。 */
    val texts = sortedMapOf<Int, String>()
    /** 最後に受け取りきった画像のバイト数。 */
    var lastImageSize: Int? = null
        private set

    private class Link(val side: Side, val gatt: BluetoothGatt, val notify: BluetoothGattCharacteristic, val app: BluetoothGattCallback) {
        var notifying = false
    }

    private val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
    private val handler = Handler(Looper.getMainLooper())
    private val links = mutableListOf<Link>()
    private val reassembler = PacketReassembler()
    private val imageReceived = mutableMapOf<Int, Int>()
    private var syncId = 0

    /** 電話の Bluetooth を入れ、指定した側のアドバタイズをスキャナに載せる。 */
    fun advertise(vararg sides: Side = Side.values()) {
        shadowOf(adapter).setEnabled(true)
        val scanner = Shadow.extract<ShadowBluetoothLeScanner>(adapter.bluetoothLeScanner)
        for (side in sides) {
            val device = adapter.getRemoteDevice("E0:00:00:00:00:0${side.ordinal + 1}")
            shadowOf(device).setGattConnectionInterceptor { gatt -> accept(side, gatt) }
            val record = ScanRecord.parseFromBytes(advertisement("G2_${side.name.first()}_$serial"))
            // The signal strength is fixed at -50 for every advert, where a real radio reports a
            // value that varies with distance and time.
            scanner.addScanResult(ScanResult(device, record, -50, SystemClock.elapsedRealtimeNanos()))
        }
    }

    /** 両側のリンクを落とす（グラスの電源断や圏外）。 */
    fun dropLinks() {
        val dropped = links.toList()
        links.clear()
        texts.clear()
        for (link in dropped) link.app.onConnectionStateChange(link.gatt, 8, BluetoothProfile.STATE_DISCONNECTED)
    }

    /** 電池残量を変え、右側から通知する。 */
    fun setBattery(level: Int, isCharging: Boolean = charging) {
        batteryLevel = level
        charging = isCharging
        links.firstOrNull { it.side == Side.RIGHT }?.let { notify(it, ServiceId.G2_SETTING, batteryReport()) }
    }

    fun shown(): String =
        "G2 glasses: " + (if (links.isEmpty()) "no link" else "${links.size} side(s) linked") +
            ", battery $batteryLevel%" + (lastImageSize?.let { ", last image $it bytes" } ?: "") +
            texts.entries.joinToString("") { "\n  [${it.key}] ${it.value.replace("\n", "\n      ")}" }

    private fun advertisement(name: String): ByteArray = ByteArrayOutputStream().apply {
        write(byteArrayOf(2, 0x01, 0x06))
        val nameBytes = name.toByteArray(Charsets.US_ASCII)
        write(nameBytes.size + 1); write(0x09); write(nameBytes)
        val sn = serial.padEnd(14, '\u0000').take(14).toByteArray(Charsets.US_ASCII)
        write(sn.size + 3); write(0xFF); write(COMPANY_ID and 0xFF); write(COMPANY_ID ushr 8); write(sn)
    }.toByteArray()

    private fun accept(side: Side, gatt: BluetoothGatt) {
        val shadow = Shadow.extract<ShadowBluetoothGatt>(gatt)
        val notify = BluetoothGattCharacteristic(UUID.fromString(G2Ble.CHAR_NOTIFY), BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0)
        notify.addDescriptor(BluetoothGattDescriptor(UUID.fromString(G2Ble.CCCD), BluetoothGattDescriptor.PERMISSION_WRITE))
        val write = BluetoothGattCharacteristic(UUID.fromString(G2Ble.CHAR_WRITE),
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE)
        val service = BluetoothGattService(UUID.fromString(G2Ble.SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(notify); service.addCharacteristic(write)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(notify)
        val link = Link(side, gatt, notify, shadow.gattCallback)
        shadow.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                link.app.onConnectionStateChange(g, status, newState)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) = link.app.onMtuChanged(g, mtu, status)
            override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = link.app.onServicesDiscovered(g, status)
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) {
                link.notifying = d.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                link.app.onDescriptorWrite(g, d, status)
            }
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                val packet = c.value.copyOf()
                link.app.onCharacteristicWrite(g, c, status)
                if (link in links) receive(link, packet)
            }
        })
        links.removeAll { it.side == side }
        links += link
        handler.post { if (link in links) shadow.notifyConnection(gatt.device.address) }
    }

    private fun receive(link: Link, packet: ByteArray) {
        val msg = reassembler.handlePacket(packet, link.side.name) ?: return
        when (msg.serviceId) {
            ServiceId.EVEN_HUB -> onEvenHub(msg.payload.parseProtobuf())
            ServiceId.G2_SETTING -> if (msg.payload.parseProtobuf()[1] == 2) notify(link, ServiceId.G2_SETTING, batteryReport())
        }
    }

    private fun onEvenHub(f: Map<Int, Any>) {
        when (f[1] as? Int) {
            EvenHubCmd.CREATE_STARTUP_PAGE -> showPage(f[3] as? ByteArray)
            EvenHubCmd.REBUILD_PAGE -> showPage(f[7] as? ByteArray)
            EvenHubCmd.SHUTDOWN_PAGE -> texts.clear()
            EvenHubCmd.UPDATE_TEXT_DATA -> (f[9] as? ByteArray)?.parseProtobuf()?.let { t ->
                val id = t[1] as? Int
                if (id != null && id in texts) texts[id] = String(t[5] as? ByteArray ?: ByteArray(0))
            }
            EvenHubCmd.UPDATE_IMAGE_RAW_DATA -> (f[5] as? ByteArray)?.parseProtobuf()?.let { img ->
                val id = img[1] as? Int ?: return
                val got = (if (img[6] == 0) 0 else imageReceived[id] ?: 0) + ((img[8] as? ByteArray)?.size ?: 0)
                imageReceived[id] = got
                if (got == img[4]) lastImageSize = got
            }
        }
    }

    /** ページの繰り返しフィールドを順に読む（parseFields は最後の 1 件しか残さないため）。 */
    private fun showPage(page: ByteArray?) {
        texts.clear()
        val r = ProtobufReader(page ?: return)
        while (r.hasMore) {
            val tag = r.readVarint() ?: return
            if ((tag and 7L) != 2L) { r.readVarint(); continue }
            val props = r.readBytes()?.parseProtobuf() ?: return
            val id = props[9] as? Int
            if ((tag ushr 3) == 3L && id != null) texts[id] = String(props[12] as? ByteArray ?: ByteArray(0))
        }
    }

    private fun batteryReport(): ByteArray = protobuf {
        writeInt32Field(1, 3)
        writeMessageField(4, protobuf { writeInt32Field(12, batteryLevel); writeBoolField(13, charging) })
    }

    private fun notify(link: Link, serviceId: Int, payload: ByteArray) {
        if (!link.notifying) return
        for (packet in EvenTransport.buildPackets(++syncId, serviceId, payload)) handler.post {
            if (link in links) link.app.onCharacteristicChanged(link.gatt, link.notify, packet)
        }
    }

    private companion object {
        /** Bluetooth SIG の試験用会社 ID。 */
        const val COMPANY_ID = 0xFFFF
    }
}
