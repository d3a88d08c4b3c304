/*
 * Garmin Connect Mobile と、それにペアリングされたウォッチのスタンドイン（ホストアプリとデバイスの代わり:
 * 実物ではない、素朴な代役）。
 * A plain stand-in for the Garmin Connect Mobile app with paired watches, under Robolectric. It
 * installs the package com.garmin.android.apps.connectmobile through the package manager shadow and
 * answers the service the Connect IQ SDK binds to with the SDK's own IConnectIQService stub. The
 * watches come from the system property garmin.watches ("name=id,name=id"); each has a connection
 * status and the installed version of the watch app (garmin.app, garmin.appVersion). The watch side
 * reaches the app only through the SDK's INCOMING_MESSAGE / DEVICE_STATUS / APPLICATION_INFO
 * broadcasts, the payload serialised with the SDK's own monkeybrains serializer.
 */
package jp.cylevio.g2runhud.stubs

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import com.garmin.android.apps.connectmobile.connectiq.IConnectIQService
import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice
import com.garmin.android.connectiq.IQDevice.IQDeviceStatus
import com.garmin.android.connectiq.IQMessage
import com.garmin.monkeybrains.serialization.Serializer
import org.robolectric.Shadows.shadowOf

class GarminConnectStandIn(private val context: Context) {
    /** ペアリング済みのウォッチ。 */
    val watches: List<IQDevice> = System.getProperty("garmin.watches", "Forerunner 965=3001000001,Venu 3=3001000002")
        .split(',').filter { it.isNotBlank() }.map { it.split('=') }.map { (name, id) -> IQDevice(id.trim().toLong(), name.trim()) }
    private val status = watches.associate { it.deviceIdentifier to IQDeviceStatus.CONNECTED }.toMutableMap()
    /** ウォッチに入っている watch アプリの ID と版。 */
    private val watchApp = IQApp(System.getProperty("garmin.app", "87eb500f-6f5e-41fe-93fb-3a242b752255"),
        "run", Integer.getInteger("garmin.appVersion", 12))
    /** registerApp された App ID → 受信先 (action, package)。 */
    private val registered = mutableMapOf<String, Pair<String, String>>()

    private val service = object : IConnectIQService.Stub() {
        override fun getKnownDevices(): List<IQDevice> = watches.onEach { it.setStatus(status.getValue(it.deviceIdentifier)) }
        override fun getConnectedDevices(): List<IQDevice> = getKnownDevices().filter { it.status == IQDeviceStatus.CONNECTED }
        override fun getLinkedCompanionDevices(): List<IQDevice> = emptyList()
        override fun getStatus(device: IQDevice): Int = (status[device.deviceIdentifier] ?: IQDeviceStatus.NOT_PAIRED).ordinal

        override fun registerApp(app: IQApp, action: String, pkg: String) {
            registered[app.applicationId] = action to pkg
        }
        override fun unregisterApp(app: IQApp, pkg: String) {
            registered.remove(app.applicationId)
        }

        override fun getApplicationInfo(pkg: String, action: String, device: IQDevice, appId: String) {
            val installed = status[device.deviceIdentifier] == IQDeviceStatus.CONNECTED && normalized(watchApp.applicationId) == appId
            context.sendBroadcast(Intent(action).setPackage(pkg)
                .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device)
                .putExtra(ConnectIQ.EXTRA_APPLICATION_ID, appId)
                .putExtra(ConnectIQ.EXTRA_APPLICATION_VERSION, if (installed) watchApp.version() else 65535))
        }

        // GarminManager はウォッチへ送らず、ストアやバインドサービスも使わない。
        override fun openStore(appId: String): Boolean = false
        override fun openApplication(pkg: String, action: String, device: IQDevice, app: IQApp) {}
        override fun sendMessage(message: IQMessage, device: IQDevice, app: IQApp) {}
        override fun sendTransientMessage(message: IQMessage, device: IQDevice, app: IQApp) {}
        override fun sendImage(message: IQMessage, device: IQDevice, app: IQApp) {}
        override fun getPartNumber(device: IQDevice): String? = null
        override fun registerAppWithBindingService(appId: String, pkg: String, action: String) {}
        override fun unregisterAppWithBindingService(appId: String, pkg: String) {}
    }

    /** パッケージを入れ、SDK が bind するサービスとして応答する。 */
    fun install() {
        shadowOf(context.packageManager).installPackage(PackageInfo().apply {
            packageName = GCM_PACKAGE
            @Suppress("DEPRECATION")
            versionCode = 10617
        })
        shadowOf(context.applicationContext as Application).setComponentNameAndServiceForBindService(
            ComponentName(GCM_PACKAGE, "$GCM_PACKAGE.connectiq.ConnectIQService"), service)
    }

    /** ウォッチの接続状態を変え、DEVICE_STATUS を送る。 */
    fun setStatus(watchId: Long, newStatus: IQDeviceStatus) {
        status[watchId] = newStatus
        val device = watches.first { it.deviceIdentifier == watchId }
        context.sendBroadcast(Intent(ConnectIQ.DEVICE_STATUS).setPackage(context.packageName)
            .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, device)
            .putExtra(ConnectIQ.EXTRA_STATUS, newStatus.ordinal))
    }

    /** watch アプリが RunData のキーのマップを 1 件送る。 */
    fun sendRun(watchId: Long, values: Map<String, Any>): Boolean = sendPayload(watchId, Serializer.serialize(HashMap(values)))

    /**
     * watch アプリのメッセージを届ける。ウォッチが接続中で、アプリがその App ID を登録している時だけ届く。
     * A payload the SDK cannot read reaches the app as a failed message.
     */
    fun sendPayload(watchId: Long, payload: ByteArray): Boolean {
        val (action, pkg) = registered[watchApp.applicationId] ?: return false
        if (status[watchId] != IQDeviceStatus.CONNECTED) return false
        context.sendBroadcast(Intent(action).setPackage(pkg)
            .putExtra(ConnectIQ.EXTRA_REMOTE_DEVICE, watches.first { it.deviceIdentifier == watchId })
            .putExtra(ConnectIQ.EXTRA_REMOTE_APPLICATION, IQApp(watchApp.applicationId))
            .putExtra(ConnectIQ.EXTRA_PAYLOAD, payload))
        return true
    }

    private fun normalized(appId: String) = appId.uppercase().replace(Regex("[\\s\\-]"), "")

    private companion object {
        const val GCM_PACKAGE = "com.garmin.android.apps.connectmobile"
    }
}
