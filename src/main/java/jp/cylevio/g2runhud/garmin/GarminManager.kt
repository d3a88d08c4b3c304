/*
 * Receives run data from a Garmin watch through the Connect IQ SDK and holds it as observable
 * state for the UI. initialize() restores the saved watch and starts the SDK. When the SDK reports
 * ready, register() subscribes to that watch's connection status and to messages from each listed
 * watch app. select() saves a new choice and registers again. SDK callbacks are reposted to the
 * main-looper handler before they change state or call onChange. Each good message is merged into
 * runData, counted and passed to onRunData, while startDemo() instead fills runData with made-up
 * values once per second.
 */
package jp.cylevio.g2runhud.garmin

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log

import com.garmin.android.connectiq.ConnectIQ
import com.garmin.android.connectiq.IQApp
import com.garmin.android.connectiq.IQDevice

import jp.cylevio.g2runhud.core.RunData

/**
 * Garmin ウォッチの Connect IQ アプリから送られてくるランデータを受け取る。
 *
 * 設計:
 *  - 監視は「選択したウォッチ」のみ。
 *  - 複数の watch アプリを同時監視する（App ID ごとにラベルを付けて登録し、
 *    受信時にラベルで送り元を識別）。
 *  - 受信データは既存の RunData にマージする。
 */
class GarminManager(private val context: Context, internal val onChange: () -> Unit) {

    var sdkReady = false
        private set
    var sdkError: String? = null
        private set
    var isConnected = false
        private set
    /**
     * Replaced as a whole by merged() or copy() rather than changed in place, so readers on other
     * threads see a complete value.
     */
    @Volatile var runData = RunData()
        private set

    /** 到達したメッセージ数／最終受信時刻（オーバーレイの生存表示用）。 */
    @Volatile var messageCount = 0
        private set
    @Volatile var lastMessageAt: Long? = null
        private set

    /** 直近の生受信ペイロード（デバッグ用）。 */
    var lastRawMessage: String = ""
        private set

    /** 受信登録に成功した App のラベル一覧（診断用）。 */
    var registeredApps: List<String> = emptyList()
        private set

    /** 受信経路の異常（エラー status、想定外ペイロードなど）。診断用。 */
    var receiveIssue: String? = null
        private set
    var receiveIssueCount = 0
        private set

    /** ウォッチ側 App のインストール状態（診断用）。 */
    var appStatus: String? = null
        private set

    /** ウォッチの接続状態（診断用）。 */
    var deviceStatus: String? = null
        private set

    /**
     * Called only from onMessage; demo ticks update runData without invoking it.
     */
    var onRunData: ((RunData) -> Unit)? = null

    private val prefs = context.getSharedPreferences("garmin", Context.MODE_PRIVATE)
    private val ciq = ConnectIQ.getInstance(context, ConnectIQ.IQConnectType.WIRELESS)
    private var device: IQDevice? = null
    internal val handler = Handler(Looper.getMainLooper())

    /** 監視するウォッチアプリの App ID とラベルの一覧。 */
    private val watchApps = listOf(
        "87eb500f-6f5e-41fe-93fb-3a242b752255" to "store",
        "a3872ef0-1c2d-4f9e-b3d1-2e8f5a6c7b0d" to "beta",
    )

    data class Watch(val id: Long, val name: String)
    var selectedWatch: Watch? = null
        private set

    fun initialize() {
        val savedId = prefs.getLong(KEY_ID, -1L)
        // -1 marks "nothing saved". A null saved name falls back to "Garmin". Registering here
        // would do nothing, because register() returns until sdkReady is true, so onSdkReady
        // registers instead.
        if (savedId >= 0) selectedWatch = Watch(savedId, prefs.getString(KEY_NAME, null) ?: "Garmin")
        try {
            ciq.initialize(context, true, object : ConnectIQ.ConnectIQListener {
                override fun onSdkReady() = post {
                    Log.d(TAG, "SDK 準備完了")
                    sdkReady = true; sdkError = null
                    selectedWatch?.let { register(it) }
                    onChange()
                }

                override fun onInitializeError(status: ConnectIQ.IQSdkErrorStatus) = post {
                    Log.w(TAG, "SDK 初期化エラー: $status")
                    sdkReady = false; sdkError = status.name
                    onChange()
                }

                override fun onSdkShutDown() = post {
                    sdkReady = false; isConnected = false
                    onChange()
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "SDK 初期化に失敗", e)
            // On this path sdkReady stays false, so no watch gets registered and onChange is not
            // called.
            sdkError = e.message ?: e.javaClass.simpleName
        }
    }

    /** Garmin Connect に登録済みのウォッチ一覧（選択画面用）。 */
    fun knownDevices(): List<Watch> =
        try {
            // A null device list becomes empty, and a null friendly name becomes "Garmin".
            ciq.knownDevices.orEmpty().map { Watch(it.deviceIdentifier, it.friendlyName ?: "Garmin") }
        } catch (e: Exception) {
            Log.w(TAG, "knownDevices に失敗", e); emptyList()
        }

    /** 監視対象のウォッチを選び、保持して登録する。 */
    fun select(watch: Watch) {
        // The choice is saved even before the SDK is ready, so onSdkReady can register it later.
        prefs.edit().putLong(KEY_ID, watch.id).putString(KEY_NAME, watch.name).apply()
        selectedWatch = watch
        // Clearing it lets queryAppStatus ask again for the newly chosen watch.
        appStatus = null
        register(watch)
        onChange()
    }

    private fun register(watch: Watch) {
        if (!sdkReady) return
        try {
            // Drops the previous watch's listeners so that switching watches does not leave two
            // sets of subscriptions.
            ciq.unregisterAllForEvents()
            val d = IQDevice(watch.id, watch.name)
            device = d

            // ウォッチの接続状態を監視。
            ciq.registerForDeviceEvents(d) { _, status ->
                post {
                    Log.d(TAG, "ウォッチの状態: $status")
                    deviceStatus = status.name
                    isConnected = status == IQDevice.IQDeviceStatus.CONNECTED
                    if (isConnected) queryAppStatus()
                    onChange()
                }
            }

            // 監視する App ID をすべて登録。
            val registered = mutableListOf<String>()
            // Each app is registered on its own. A failure is recorded through noteIssue, the loop
            // moves on, and registeredApps lists only the apps that succeeded.
            watchApps.forEach { (appId, label) ->
                try {
                    ciq.registerForAppEvents(d, IQApp(appId)) { _, _, msg, st ->
                        post { onMessage(label, msg, st) }
                    }
                    registered += label
                } catch (e: Exception) {
                    Log.w(TAG, "受信登録に失敗: $label", e)
                    noteIssue("register $label: ${e.javaClass.simpleName} ${e.message.orEmpty()}".trim())
                }
            }
            registeredApps = registered

            // Reads the current status now, so deviceStatus and isConnected are set without
            // waiting for a device event.
            val status = ciq.getDeviceStatus(d)
            deviceStatus = status.name
            Log.d(TAG, "登録: ${watch.name} status=$status")
            isConnected = status == IQDevice.IQDeviceStatus.CONNECTED
            if (isConnected) queryAppStatus()
        } catch (e: Exception) {
            Log.w(TAG, "登録に失敗", e)
            // Failures here are reported through sdkError, not receiveIssue.
            sdkError = e.message ?: e.javaClass.simpleName
        }
    }

    /** 先頭の App（store）のインストール状態を一度だけ問い合わせる。 */
    private fun queryAppStatus() {
        val d = device ?: return
        // The query is asked at most once per selection. Later reconnections skip it until
        // select() clears appStatus.
        if (appStatus != null) return
        try {
            // Only the first entry ("store") is checked; its result is reported as the store app's
            // state.
            ciq.getApplicationInfo(watchApps.first().first, d, object : ConnectIQ.IQApplicationInfoListener {
                override fun onApplicationInfoReceived(app: IQApp) = post {
                    appStatus = "store: installed (v${app.version()})"
                    onChange()
                }

                override fun onApplicationNotInstalled(applicationId: String) = post {
                    appStatus = "store: not installed"
                    onChange()
                }
            })
        } catch (e: Exception) {
            Log.w(TAG, "getApplicationInfo に失敗", e)
        }
    }

    private fun onMessage(label: String, msg: List<*>?, status: ConnectIQ.IQMessageStatus) {
        // A failed status counts as an issue and leaves runData, messageCount and lastRawMessage
        // unchanged.
        if (status != ConnectIQ.IQMessageStatus.SUCCESS) {
            Log.w(TAG, "受信エラー: $status")
            noteIssue("[$label] $status")
            return
        }
        // The payload is a list, and only its first element that is a Map is used. For example,
        // [null, {hr=150}] uses {hr=150}.
        val map = msg?.firstNotNullOfOrNull { it as? Map<*, *> }
        if (map == null) {
            Log.w(TAG, "想定外のメッセージ: $msg")
            // Lists each element's type, e.g. "[beta] unexpected: String,null". A null payload
            // gives "unexpected: null".
            noteIssue("[$label] unexpected: ${msg?.joinToString(",") { it?.javaClass?.simpleName ?: "null" } ?: "null"}")
            return
        }
        // どのフィールドが来たかを 1 行にまとめてデバッグ表示。
        lastRawMessage = "[$label]  " + map.keys.map { "$it" }.sorted()
            .joinToString("  ") { k -> "$k=${map[k]}" }
        // 既存値にマージする。
        runData = runData.merged(map)
        messageCount++; lastMessageAt = System.currentTimeMillis()
        onRunData?.invoke(runData)
        onChange()
    }

    private fun noteIssue(issue: String) {
        // Only the latest issue is kept, while the count keeps growing.
        receiveIssue = issue; receiveIssueCount++; onChange()
    }

    fun shutdown() {
        try {
            ciq.unregisterAllForEvents()
            // Errors during shutdown are ignored.
            ciq.shutdown(context)
        } catch (_: Exception) {}
    }

    // --- デモモード ---
    private var demoRunning = false

    /**
     * 1 秒ごとに擬似データを生成するデモモード。
     */
    fun startDemo() {
        // Without this guard, a second call would start another tick chain and double the update
        // rate.
        if (demoRunning) return
        demoRunning = true
        isConnected = true
        // t is a counter captured by the Runnable and increased once per tick.
        var t = 2537
        val tick = object : Runnable {
            override fun run() {
                // ペースなどを周期的に揺らす。
                val paceKm = 5.22 + Math.sin(t / 9.0) * 0.06
                // Runs 0..311 and then wraps. For example, at t=2849 it is 0 again.
                val lapSec = (t - 2537) % 312
                // The distance starts at 8.05 km and grows by 11.49425/3600 per tick, reaching
                // about 19.54 after 3600 ticks.
                runData = runData.copy(
                    paceMinKm = paceKm,
                    heartRate = (3 * Math.sin(t / 13.0)).toInt() + 148,
                    distanceKm = 8.05 + (t - 2537) / 3600.0 * 11.49425287356322,
                    elapsedSec = t + 24,
                    cadence = (2 * Math.sin(t / 5.0)).toInt() + 176,
                    verticalRatio = 7.8,
                    strideLenM = 1.09,
                    speedKmh = 60 / paceKm,
                    totalAscentM = 64,
                    timerSec = t,
                    vertOscMm = 86.0,
                    powerW = 268,
                    altitudeM = 38.0,
                    calories = 612,
                    headingDeg = 42,
                    lapSec = lapSec,
                    lapDistanceKm = lapSec / 60.0 / 5.2,
                    lapSpeedKmh = 11.538461538461538,
                )
                messageCount++; lastMessageAt = System.currentTimeMillis()
                t++
                onChange()
                // The task reschedules itself every 1000 ms on the main looper; nothing stops the
                // chain.
                handler.postDelayed(this, 1000)
            }
        }
        // The first tick runs at once on the caller's thread, and later ticks run on the main
        // thread.
        tick.run()
    }

    private fun post(block: () -> Unit) {
        // Runs SDK callbacks one after another on the main thread, in the order they were posted.
        handler.post { block() }
    }

    companion object {
        private const val TAG = "Garmin"
        private const val KEY_ID = "deviceId"
        private const val KEY_NAME = "deviceName"
    }
}
