/*
 * Manages the Bluetooth LE link to one pair of G2 glasses, from scanning through authentication to
 * driving the display. Scan results are grouped by serial into left/right pairs, and connect()
 * opens one GattSide per side. When both sides report ready, a timed authentication sequence runs
 * and the state moves to READY. After that, text and image updates are queued and sent through
 * send() on repeating timers, alongside a heartbeat. Every timer and every posted scan result runs
 * on one main-looper handler. closeLink() cancels all of it, and onLinkLost() re-enters a scan
 * loop when a reconnect target is known.
 */
package jp.cylevio.g2runhud.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.text.format.DateFormat
import android.util.Log
import java.util.TimeZone
import jp.cylevio.g2runhud.protocol.Bmp4
import jp.cylevio.g2runhud.protocol.DevCfgCmd
import jp.cylevio.g2runhud.protocol.DevSettingsProto
import jp.cylevio.g2runhud.protocol.EvenHubProto
import jp.cylevio.g2runhud.protocol.EvenHubResponseParser
import jp.cylevio.g2runhud.protocol.G2Advertisement
import jp.cylevio.g2runhud.protocol.G2SettingProto
import jp.cylevio.g2runhud.protocol.ImageContainer
import jp.cylevio.g2runhud.protocol.InitProto
import jp.cylevio.g2runhud.protocol.PacketReassembler
import jp.cylevio.g2runhud.protocol.PhoneType
import jp.cylevio.g2runhud.protocol.SendCounter
import jp.cylevio.g2runhud.protocol.ServiceId
import jp.cylevio.g2runhud.protocol.TextContainer
import jp.cylevio.g2runhud.protocol.parseProtobuf
import jp.cylevio.g2runhud.protocol.toHex

/**
 * G2 グラス 1 セットの BLE 接続状態機械。
 *
 * ペアリング（スキャン → 左右接続 → 認証シーケンス → EvenHub ページ作成）から
 * 表示制御までを一手に担う。処理はすべてメインハンドラ上で行う。
 */
class G2Connection(
    private val context: Context,
    private val listener: Listener,
) : GattSide.Listener {

    /**
     * RECONNECTING covers both the pause before a scan and the filtered scan itself. It only ends
     * when both saved sides are seen again, or when disconnect() or startScan() is called.
     */
    enum class State { IDLE, SCANNING, CONNECTING, AUTHENTICATING, READY, RECONNECTING }

    /**
     * Holds the devices seen for one serial. Each side keeps the first device advertised for it
     * during the current scan.
     */
    data class FoundGlasses(val serialNumber: String, val left: BluetoothDevice?, val right: BluetoothDevice?) {
        /**
         * connect() refuses any serial whose entry is not complete.
         */
        val complete: Boolean get() = left != null && right != null
    }

    /** EvenHub の矩形。[matches] 判定用の値型。 */
    data class Rect(val x: Int, val y: Int, val width: Int, val height: Int)

    /**
     * onGlassesFound always receives the full current list, and receives an empty list whenever a
     * new scan begins.
     */
    interface Listener {
        fun onStateChanged(state: State)
        fun onGlassesFound(glasses: List<FoundGlasses>)
        fun onBattery(level: Int?, charging: Boolean?)
        fun onLog(line: String)
    }

    /**
     * All delayed work is posted here, so the maps, queues and flags below are only touched from
     * the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the device has no Bluetooth adapter, so every use is null-checked.
     */
    private val adapter: BluetoothAdapter? =
        (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter

    /**
     * Assigning the current value is ignored, so the listener only hears real transitions.
     */
    var state: State = State.IDLE
        private set(value) {
            if (field == value) return
            field = value
            log("状態: $value")
            listener.onStateChanged(value)
        }

    /**
     * Every display entry point returns silently unless this is true.
     */
    val isReady: Boolean get() = state == State.READY
    /** 接続中（再接続待ち含む）のグラス SN。 */
    var connectedSerial: String? = null
        private set

    // --- スキャン ---
    private val found = mutableMapOf<String, FoundGlasses>()

    /**
     * Runs on the scanner's callback thread and only filters. The accepted result is posted to the
     * handler so that the found map is only changed on the main thread.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
            val record = scanResult.scanRecord ?: return
            val name = record.deviceName ?: return
            if (!name.contains("G2")) return
            val side = G2Advertisement.side(name) ?: return
            val mfg = record.manufacturerSpecificData ?: return
            if (mfg.size() == 0) return
            // Only the first manufacturer-specific entry is used to derive the serial.
            val adv = G2Advertisement.fromAndroid(mfg.keyAt(0), mfg.valueAt(0))
            val sn = G2Advertisement.serialNumber(adv) ?: return
            handler.post { onGlassesSeen(sn, side, scanResult.device, name) }
        }

        // Only a SCANNING failure drops back to IDLE. A failed reconnect scan leaves RECONNECTING
        // in place.
        override fun onScanFailed(errorCode: Int) {
            handler.post {
                log("スキャン失敗 errorCode=$errorCode")
                if (state == State.SCANNING) state = State.IDLE
            }
        }
    }

    /**
     * A manual scan always starts unfiltered and in low-latency mode.
     */
    fun startScan() {
        if (adapter == null || !adapter.isEnabled) {
            log("Bluetooth がオフ")
            return
        }
        // disconnect() clears the reconnect target and takes the state out of RECONNECTING before
        // beginScan() reads it, so a manual scan never auto-connects.
        disconnect()
        beginScan()
        state = State.SCANNING
    }

    /** スキャンを開始する。再接続中は保存済みアドレスで絞ったバランスモード、それ以外は低遅延モードで探す。 */
    private fun beginScan() {
        // Clearing here means that after any new scan, both sides must be seen again before
        // connect() accepts the serial.
        found.clear()
        listener.onGlassesFound(emptyList())
        // The filter list and scan mode are chosen from the state at call time, so callers must
        // set RECONNECTING first.
        val savedFilters = if (state == State.RECONNECTING) savedAddressFilters() else null
        val mode = if (state == State.RECONNECTING) ScanSettings.SCAN_MODE_BALANCED else ScanSettings.SCAN_MODE_LOW_LATENCY
        val settings = ScanSettings.Builder().setScanMode(mode).build()
        try {
            adapter?.bluetoothLeScanner?.startScan(savedFilters, settings, scanCallback)
        } catch (e: SecurityException) {
            // Returns before the timeout is posted, so no scan timeout runs for this attempt. As in
            // onScanFailed(), a manual scan drops back to IDLE once startScan() has set SCANNING.
            log("スキャンの権限がない: ${e.message}")
            handler.post { if (state == State.SCANNING) state = State.IDLE }; return
        }
        // Removing before posting keeps at most one pending timeout, however often beginScan() is
        // called.
        handler.removeCallbacks(scanTimeout)
        handler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS)
    }

    /** 保存済みの左右アドレスだけに絞ったフィルタ。まだ揃っていなければ null（フィルタなし）にフォールバックする。 */
    private fun savedAddressFilters(): List<ScanFilter>? {
        // Only syntactically valid addresses survive the filter.
        val addresses = listOfNotNull(prefs.getString(KEY_LEFT, null), prefs.getString(KEY_RIGHT, null))
            .filter { BluetoothAdapter.checkBluetoothAddress(it) }
        // With fewer than two valid addresses the scan is unfiltered. For example, if only the
        // left address is stored, this returns null.
        if (addresses.size < 2) return null
        return addresses.map { ScanFilter.Builder().setDeviceAddress(it).build() }
    }

    // --- 直前に接続した眼鏡の永続化（再接続用） ---
    private val prefs: SharedPreferences = context.getSharedPreferences("g2", Context.MODE_PRIVATE)

    val savedSerial: String? get() = prefs.getString(KEY_SERIAL, null)

    /** 直前の眼鏡が保存されていれば再接続スキャンを開始する。 */
    fun reconnectSaved(): Boolean {
        val serial = savedSerial ?: return false
        if (adapter == null || !adapter.isEnabled) return false
        // While busy, this reports success without touching the current connection.
        if (state != State.IDLE) return true
        reconnectTarget = serial
        connectedSerial = serial
        // The state must be RECONNECTING before beginScan() so the saved-address filter and the
        // balanced mode are used.
        state = State.RECONNECTING
        beginScan()
        return true
    }

    /**
     * Only the stored values are removed. An in-memory reconnect target keeps working until
     * disconnect().
     */
    fun forgetSaved() {
        prefs.edit().remove(KEY_SERIAL).remove(KEY_LEFT).remove(KEY_RIGHT).apply()
    }

    /**
     * Only SCANNING becomes IDLE. A stop during CONNECTING or RECONNECTING leaves the state
     * unchanged.
     */
    fun stopScan() {
        handler.removeCallbacks(scanTimeout)
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: SecurityException) {
        } catch (_: IllegalStateException) {
        }
        if (state == State.SCANNING) state = State.IDLE
    }

    /**
     * While reconnecting, this cycles forever: a 20 s scan, a stop, a 10 s pause, then a fresh
     * scan. That is roughly one attempt every 30 s until the glasses are seen or the state
     * changes.
     */
    private val scanTimeout = Runnable {
        if (state == State.RECONNECTING) {
            // 再接続中はスキャンを一旦止め、少し待ってからまた探しにいく
            try { adapter?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
            // The state is rechecked when the pause ends, because connect() or disconnect() may
            // have run in between.
            handler.postDelayed({ if (state == State.RECONNECTING) beginScan() }, RECONNECT_PAUSE_MS)
        } else {
            log("スキャン終了（タイムアウト）")
            stopScan()
        }
    }
    /**
     * Set by connect() and reconnectSaved(), and cleared only by disconnect(). onLinkLost() uses
     * it to choose between RECONNECTING and IDLE.
     */
    private var reconnectTarget: String? = null

    /**
     * A repeat advertisement for a side that is already known returns early. Listeners and the log
     * therefore see each side of a serial at most once per scan.
     */
    private fun onGlassesSeen(sn: String, side: G2Advertisement.Side, device: BluetoothDevice, name: String) {
        val current = found[sn] ?: FoundGlasses(sn, null, null)
        val next = when (side) {
            G2Advertisement.Side.LEFT -> if (current.left == null) current.copy(left = device) else return
            G2Advertisement.Side.RIGHT -> if (current.right == null) current.copy(right = device) else return
        }
        log("検出: $name (SN: $sn)")
        found[sn] = next
        listener.onGlassesFound(found.values.toList())
        // 自動再接続: 切断後に左右が再び揃ったら勝手につなぎ直す
        if (state == State.RECONNECTING && sn == reconnectTarget && next.complete) {
            log("再接続: $sn")
            // connect() reads the entry just stored, which is complete at this point.
            connect(sn)
        }
    }

    // --- 接続 ---
    private var left: GattSide? = null
    /**
     * Both fields are non-null from connect() until closeLink(). Side callbacks are compared by
     * identity against them.
     */
    private var right: GattSide? = null

    /**
     * Stops scanning, tears down any previous link, saves the pair and opens both sides. A single
     * 30 s timeout then guards both CONNECTING and AUTHENTICATING.
     */
    fun connect(serialNumber: String) {
        val glasses = found[serialNumber]
        if (glasses == null || glasses.left == null || glasses.right == null) {
            log("左右両方がまだ見つかっていない: $serialNumber")
            return
        }
        handler.removeCallbacks(scanTimeout)
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {
        }
        // closeLink() runs first so that timers and tagged posts from a previous session cannot
        // act on the new sides.
        closeLink()
        connectedSerial = serialNumber
        reconnectTarget = serialNumber
        // The pair is saved before the attempt, so reconnectSaved() can retry it even if this
        // connection never reaches READY.
        prefs.edit().putString(KEY_SERIAL, serialNumber)
            .putString(KEY_LEFT, glasses.left.address)
            .putString(KEY_RIGHT, glasses.right.address).apply()
        state = State.CONNECTING
        left = GattSide(G2Advertisement.Side.LEFT, glasses.left, context, handler, this).also { it.connect() }
        right = GattSide(G2Advertisement.Side.RIGHT, glasses.right, context, handler, this).also { it.connect() }
        // Removed when authentication completes or in closeLink(). Otherwise it fires
        // onLinkLost().
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS)
    }

    /** 手動切断。自動再接続もしない（対して [onLinkLost] は再接続を試みる）。 */
    fun disconnect() {
        reconnectTarget = null
        connectedSerial = null
        handler.removeCallbacks(scanTimeout)
        try {
            adapter?.bluetoothLeScanner?.stopScan(scanCallback)
        } catch (_: Exception) {
        }
        closeLink()
        state = State.IDLE
    }

    /** GATT を閉じて接続側の状態をまっさらに戻す。自動再接続は走らせない。 */
    private fun closeLink() {
        handler.removeCallbacks(heartbeat)
        handler.removeCallbacks(textDrain)
        handler.removeCallbacks(connectTimeout)
        // Removes every authentication step and image fragment posted with these tokens that has
        // not run yet.
        handler.removeCallbacksAndMessages(AUTH_TOKEN)
        handler.removeCallbacksAndMessages(IMAGE_TOKEN)
        left?.close(); right?.close()
        left = null; right = null
        textContainers.clear()
        imageSlots.clear()
        pageCreated = false
        recoveryScheduled = false
        pendingTextMsgs.clear(); lastTextMsg = null
        pendingImages.clear(); imageSending = false
        // The battery poll cadence restarts from zero on each connection.
        heartbeatCount = 0
    }

    /** 想定外の切断。眼鏡が既知なら自動再接続のスキャンに入る。 */
    private fun onLinkLost() {
        // Shared by side disconnects and the connect timeout.
        closeLink()
        if (reconnectTarget == null) { state = State.IDLE; return }
        state = State.RECONNECTING
        // The first reconnect scan starts 3 s later, and only if nothing changed the state
        // meanwhile.
        handler.postDelayed({ if (state == State.RECONNECTING) beginScan() }, RECONNECT_DELAY_MS)
    }

    /**
     * Fires only if READY was never reached, and then treats the attempt as a lost link.
     */
    private val connectTimeout = Runnable {
        if (state == State.CONNECTING || state == State.AUTHENTICATING) {
            log("接続がタイムアウト")
            onLinkLost()
        }
    }

    override fun onSideReady(side: GattSide) {
        log("${side.side} 準備完了")
        // The second side to report ready starts authentication. The CONNECTING check keeps a late
        // ready report from running the sequence twice.
        if (left?.ready == true && right?.ready == true && state == State.CONNECTING) {
            state = State.AUTHENTICATING
            runAuthSequence()
        }
    }

    override fun onSideDisconnected(side: GattSide, status: Int) {
        // Callbacks from sides that were already closed and replaced fail the identity check and
        // are ignored.
        if (side == left || side == right) {
            log("${side.side} が切断された (status=$status)")
            onLinkLost()
        }
    }

    // --- 認証シーケンス ---
    private fun runAuthSequence() {
        log("認証シーケンス開始")
        // The five steps run 200 ms apart: left auth at 0 ms, right auth at 200, pipe role change
        // at 400, time sync at 600, and the init burst plus READY at 800 ms. Each step draws its
        // own value from the shared counter.
        val steps: List<() -> Unit> = listOf(
            { sendDevSettings(DevSettingsProto.auth(counter.nextMagicRandom(), PHONE_TYPE), toLeft = true, toRight = false) }, // left
            { sendDevSettings(DevSettingsProto.auth(counter.nextMagicRandom(), PHONE_TYPE), toLeft = false, toRight = true) }, // right
            { sendDevSettings(DevSettingsProto.pipeRoleChange(counter.nextMagicRandom())) },
            {
                val now = System.currentTimeMillis()
                // getOffset returns milliseconds including daylight saving. For example, UTC+9
                // gives 32,400,000 / 1000 = 32,400 seconds.
                val offset = TimeZone.getDefault().getOffset(now) / 1000
                sendDevSettings(DevSettingsProto.timeSync(counter.nextMagicRandom(), now / 1000, offset))
            },
            {
                send(ServiceId.ONBOARDING, InitProto.skipOnboarding(counter.nextMagicRandom()))
                send(ServiceId.GESTURE_CTRL, InitProto.gestureCtrlInit(counter.nextMagicRandom()))
                send(ServiceId.UI_SETTING, InitProto.uiSettingQuery(counter.nextMagicRandom()))
                // The first flag is the inverse of the 24-hour setting, so it is true when the
                // phone uses a 12-hour clock.
                send(ServiceId.DASHBOARD, InitProto.dashboardDisplaySettings(counter.nextMagicRandom(), !DateFormat.is24HourFormat(context), true))
                send(ServiceId.EVEN_AI, InitProto.setHeyEven(counter.nextMagicRandom(), false))
                log("認証シーケンス完了")
                // Cancelling here keeps the connect timeout from tearing down a link that has
                // already reached READY.
                handler.removeCallbacks(connectTimeout)
                state = State.READY
                requestDeviceInfo()
                // The first heartbeat goes out 10 s after READY, and the text drain loop starts
                // 100 ms after READY.
                handler.postDelayed(heartbeat, HEARTBEAT_MS)
                handler.postDelayed(textDrain, TEXT_DRAIN_MS)
            },
        )
        // Posted with AUTH_TOKEN, so closeLink() cancels any steps that have not run yet.
        steps.forEachIndexed { i, step -> handler.postAtTime(step, AUTH_TOKEN, SystemClock.uptimeMillis() + i * AUTH_STEP_MS) }
    }

    // --- 画面状態 ---
    // 各コンテナは位置で同定する。
    private var textContainers = mutableListOf<TextContainer>()
    /**
     * At most six text containers exist at once; addTextContainer() evicts the oldest to stay
     * within this.
     */
    private val textIds = listOf(1, 2, 3, 4, 5, 6)
    private var imageSlots = mutableListOf<ImageSlot>()
    /**
     * At most four image slots exist at once.
     */
    private val imageIds = listOf(10, 11, 12, 13)
    /**
     * True once a page message has been sent. It is cleared by rebuilds, closeLink() and a
     * page-lost reply. While false, updates go through recoverPage().
     */
    private var pageCreated = false

    /**
     * 画面に必要なコンテナを事前登録する。
     * 新しいコンテナを追加したか、ページがまだ無ければページごと作り直す。
     */
    fun prepareContainers(textRects: List<Rect>, imageRects: List<Rect>) {
        // Matching is exact on x, y, width and height. Text containers start with a single space.
        // New image slots hold no bitmap, so they are left out of the page until one arrives, yet
        // they still force a rebuild. Calling again with the same rects sends nothing once a page
        // exists.
        if (!isReady) return
        var changed = false
        for (rect in textRects) if (textContainers.none { it.matches(rect) }) {
            addTextContainer(rect, " "); changed = true
        }
        for (rect in imageRects) if (imageSlots.none { it.container.matches(rect) }) {
            addImageSlot(rect, null); changed = true
        }
        if (changed || !pageCreated) {
            log("コンテナを登録してページを作成")
            rebuildPage()
        }
    }

    /** 指定位置のテキストコンテナに文字を出す。その位置のコンテナが無ければ追加してページを作り直す。 */
    fun sendTextAt(text: String, r: Rect) {
        if (!isReady) return
        val content = text.ifEmpty { " " }  // 空文字は空白に置き換える
        // No container at this rect means a new container plus a full rebuild, which already
        // carries the text.
        val index = textContainers.indexOfFirst { it.matches(r) }
        if (index < 0) {
            addTextContainer(r, content)
            rebuildPage()
            return
        }
        // The list holds immutable copies, so the updated one replaces the old entry at the same
        // index.
        val container = textContainers[index].copy(content = content)
        textContainers[index] = container
        // The new content stays in the list, and the scheduled page creation sends it.
        if (!pageCreated) { recoverPage(); return }
        // Queued updates are sent in order by the next drain tick, within about 100 ms.
        pendingTextMsgs += EvenHubProto.updateText(container.id, content)
    }

    /** 指定エリアに画像を出す。
     *  既に画像を出しているエリアは同じコンテナへ差し替えを送り、それ以外はコンテナを用意してページを作り直す。 */
    fun displayBitmap(bmp: ByteArray, r: Rect) {
        if (!isReady) return
        val existingSlot = imageSlots.firstOrNull { it.container.matches(r) }
        // Only a slot that already shows a bitmap can take the fragment-only replace path.
        if (existingSlot?.bmp != null) {
            // 既に画像を出しているエリアは差し替えだけ送る（ページが無ければ作り直しを予約する）
            existingSlot.bmp = bmp
            if (!pageCreated) { recoverPage(); return }
            queueImage(existingSlot)
            return
        }
        // まだ画像を出していないエリアはページごと作り直す。
        if (existingSlot == null) addImageSlot(r, bmp) else existingSlot.bmp = bmp
        rebuildPage()
    }

    /** 画像を出しているエリアを黒い画像で塗りつぶす。 */
    fun clearBitmap(r: Rect) {
        // Does nothing for an unknown or never-imaged rect. The black bitmap keeps the slot marked
        // as imaged, so later calls take the replace path.
        val slot = imageSlots.firstOrNull { it.container.matches(r) } ?: return
        if (slot.bmp == null) return
        displayBitmap(Bmp4.black(r.width, r.height), r)
    }

    private fun addTextContainer(r: Rect, content: String) {
        // When all six ids are in use, the earliest remaining container is dropped. For example,
        // with ids 1 to 6 in use, removing the first entry (id 1) frees id 1 for the newcomer.
        if (textContainers.size >= textIds.size) textContainers.removeAt(0)
        val used = textContainers.map { it.id }.toSet()
        // After eviction at most five ids are used, so first() always finds a free one.
        val id = textIds.first { it !in used }
        textContainers += TextContainer(id, r.x, r.y, r.width, r.height, content)
    }

    private fun addImageSlot(r: Rect, bmp: ByteArray?) {
        // Same eviction rule, with four image ids.
        if (imageSlots.size >= imageIds.size) imageSlots.removeAt(0)
        val used = imageSlots.map { it.container.id }.toSet()
        val id = imageIds.first { it !in used }
        imageSlots += ImageSlot(ImageContainer(id, r.x, r.y, r.width, r.height), bmp)
    }

    /**
     * bmp keeps the last bitmap sent to the slot, so it can be sent again after the page is
     * recreated.
     */
    private class ImageSlot(val container: ImageContainer, var bmp: ByteArray?)

    /**
     * Clearing pageCreated makes the next step send a createPage message after the shutdown.
     */
    private fun rebuildPage() {
        sendEvenHub(EvenHubProto.shutdown())
        pageCreated = false
        createPageAndResendImages()
    }

    private fun createPageAndResendImages() {
        // The page message carries every container's current content, so queued text updates and
        // resends of an older one would only repeat or overwrite it.
        pendingTextMsgs.clear(); lastTextMsg = null
        val imgs = imageSlots.filter { it.bmp != null }  // 画像を持たないコンテナはそもそも登録しない
        val containers = imgs.map { it.container }
        // The rebuildPage message is sent only when a page was already marked as present, for
        // example when a recovery fires after another path has created one.
        val page = if (pageCreated) {
            EvenHubProto.rebuildPage(textContainers, counter.nextMagicRandom(), containers)
        } else {
            EvenHubProto.createPage(textContainers, counter.nextMagicRandom(), containers)
        }
        sendEvenHub(page)
        // Images are queued 300 ms later without waiting for any reply from the glasses.
        pageCreated = true
        // ページ作成を少し待ってから（応答は待たない）画像を送り直す
        handler.postDelayed({ for (s in imgs) queueImage(s) }, PAGE_SETTLE_MS)
    }

    /** ページが無い状態で表示更新が来た時に、ページ作成をやり直す。 */
    private var recoveryScheduled = false
    private var lastRecoveryAt = 0L
    /**
     * Keeps at most one recovery pending, and starts runs at least 1.5 s apart. For example, with
     * the last run at 10,000 ms and now at 10,600 ms, the delay is 900 ms; at 12,000 ms the
     * negative result is clamped to 0.
     */
    private fun recoverPage() {
        if (recoveryScheduled) return
        // 直近の復旧から RECOVERY_DEBOUNCE_MS 以上あける
        val delayMs = (lastRecoveryAt + RECOVERY_DEBOUNCE_MS - SystemClock.uptimeMillis()).coerceAtLeast(0)
        recoveryScheduled = true
        handler.postDelayed({
            recoveryScheduled = false
            // The link may have dropped while waiting, so readiness is checked when the recovery
            // runs.
            if (!isReady) return@postDelayed
            lastRecoveryAt = SystemClock.uptimeMillis()
            log("ページを再作成")
            createPageAndResendImages()
        }, delayMs)
    }

    // 画像はコンテナごとに最新 1 枚をキューに溜め、1 枚ずつ断片に分けて一定間隔で送る。
    private val pendingImages = LinkedHashMap<Int, ByteArray>()
    /**
     * True while one bitmap's fragments are being paced out, which keeps a single image in flight.
     */
    private var imageSending = false
    /**
     * A newer bitmap for a queued container overwrites the old one but keeps its original queue
     * position.
     */
    private fun queueImage(slot: ImageSlot) {
        val bmp = slot.bmp ?: return
        pendingImages[slot.container.id] = bmp
        if (!imageSending) sendNextImage()
    }

    /**
     * Takes the oldest queued bitmap and schedules its fragments 200 ms apart, then schedules
     * itself after the last one. For example, three fragments go out at t, t+200 and t+400, and
     * the next image starts at t+600.
     */
    private fun sendNextImage() {
        if (!isReady) return
        val entry = pendingImages.entries.firstOrNull()
        if (entry == null) { imageSending = false; return }
        pendingImages.remove(entry.key)
        val slot = imageSlots.firstOrNull { it.container.id == entry.key }
        // A slot evicted while queued is skipped, and the next entry is tried at once.
        if (slot == null) { sendNextImage(); return }
        imageSending = true
        val bmp = entry.value
        val frames = EvenHubProto.imageFragments(bmp)
        // Each bitmap gets a new session number, starting at 1. It is not reset by closeLink().
        val sessionId = ++imageSessionCounter
        frames.forEachIndexed { i, f ->
            handler.postAtTime(
                { sendEvenHub(EvenHubProto.updateImageRawData(slot.container.id, slot.container.name,
                    sessionId, bmp.size, i, f)) },
                IMAGE_TOKEN, SystemClock.uptimeMillis() + i * IMAGE_FRAGMENT_INTERVAL_MS,
            )
        }
        handler.postAtTime({ sendNextImage() }, IMAGE_TOKEN,
            SystemClock.uptimeMillis() + frames.size * IMAGE_FRAGMENT_INTERVAL_MS)
    }

    private var imageSessionCounter = 0

    // テキスト更新は溜めておき、TEXT_DRAIN_MS ごとにまとめて送る。
    private val pendingTextMsgs = mutableListOf<ByteArray>()
    private var lastTextMsg: ByteArray? = null
    private var resendsRemaining = 0
    /**
     * Runs every 100 ms and sends a whole batch at once. The last message of a batch is then sent
     * TEXT_RESEND_COUNT more times on idle ticks. For example, one tick sends [a, b], the next
     * resends b, and the one after sends nothing.
     */
    private val textDrain = object : Runnable {
        override fun run() {
            // 溜まったメッセージをすべて送る。無ければ最後のメッセージを残り回数ぶんだけ再送する
            when {
                pendingTextMsgs.isNotEmpty() -> {
                    val msgs = pendingTextMsgs.toList()
                    pendingTextMsgs.clear()
                    lastTextMsg = msgs.last()
                    resendsRemaining = TEXT_RESEND_COUNT
                    msgs.forEach { sendEvenHub(it) }
                }
                resendsRemaining > 0 && lastTextMsg != null -> {
                    resendsRemaining--
                    sendEvenHub(lastTextMsg!!)
                }
            }
            // Reschedules itself unconditionally, so only closeLink() stops this loop.
            handler.postDelayed(this, TEXT_DRAIN_MS)
        }
    }

    // --- ハートビート（10 秒毎） ---
    private var heartbeatCount = 0
    /**
     * Both messages go to both sides. The counter triggers a device info request every fifth beat.
     */
    private val heartbeat = object : Runnable {
        override fun run() {
            sendEvenHub(EvenHubProto.heartbeat(), toLeft = true)
            sendDevSettings(DevSettingsProto.baseHeartbeat(counter.nextMagicRandom()), toLeft = true, toRight = true)
            heartbeatCount++
            if (heartbeatCount % BATTERY_POLL_HEARTBEATS == 0) requestDeviceInfo()
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    /**
     * Goes to the right side only. Replies on service 0x09 are parsed for battery in onNotify().
     */
    private fun requestDeviceInfo() {
        send(ServiceId.G2_SETTING, G2SettingProto.requestInfo(counter.nextMagicRandom()))
    }

    // --- 送信 ---
    private val counter = SendCounter()

    /**
     * Packets are built once, and the same list is written to each selected side. By default only
     * the right side gets them.
     */
    private fun send(serviceId: Int, payload: ByteArray, needsResponse: Boolean = true, toLeft: Boolean = false, toRight: Boolean = true) {
        val packets = counter.buildPackets(serviceId, payload, needsResponse)
        if (toLeft) left?.write(packets)
        if (toRight) right?.write(packets)
    }

    /**
     * Service 0xE0 always reaches the right side; the left side is added on request.
     */
    private fun sendEvenHub(payload: ByteArray, toLeft: Boolean = false) = send(ServiceId.EVEN_HUB, payload, toLeft = toLeft)

    /**
     * Service 0x80 messages are sent without asking for a response.
     */
    private fun sendDevSettings(payload: ByteArray, toLeft: Boolean = false, toRight: Boolean = true) {
        send(ServiceId.DEVICE_SETTINGS, payload, needsResponse = false, toLeft = toLeft, toRight = toRight)
    }

    // --- GattSide.Listener ---
    private val reassembler = PacketReassembler()

    override fun onNotify(side: GattSide, value: ByteArray) {
        // Packets from each side are passed through one reassembler along with the side name. A
        // null result is ignored.
        val msg = reassembler.handlePacket(value, side.side.name) ?: return
        when (msg.serviceId) {
            ServiceId.G2_SETTING -> {
                val battery = G2SettingProto.parseBattery(msg.payload)
                if (battery != null) listener.onBattery(battery.level, battery.charging)
            }
            ServiceId.DEVICE_SETTINGS -> {
                // Field 1 of the payload is read as the command. Any value that is not an Int
                // becomes null and is logged.
                val cmd = msg.payload.parseProtobuf()[1] as? Int
                // cmd 0x0E 以外の応答だけログに出す
                if (cmd != DevCfgCmd.BASE_CONN_HEARTBEAT) log("[${side.side.name.first()}] devSettings 応答 cmd=$cmd")
            }
            ServiceId.EVEN_HUB -> {
                val resp = EvenHubResponseParser.parse(msg.payload)
                // A page-lost reply only clears the flag. The next display update then goes
                // through recoverPage().
                if (resp?.pageLost == true && pageCreated) {
                    log("グラス側でページが閉じられた (cmd=${resp.cmd})")
                    pageCreated = false
                }
            }
            else -> log("[${side.side.name.first()}] service 0x%02X: ${msg.payload.toHex().take(64)}".format(msg.serviceId))
        }
    }

    /**
     * Also serves GattSide through its listener, so both classes log through the same path.
     */
    override fun log(message: String) {
        Log.d(TAG, message)
        listener.onLog(message)
    }

    // --- ヘルパ ---
    private fun TextContainer.matches(r: Rect) =
        x == r.x && y == r.y && width == r.width && height == r.height
    /**
     * Equality is exact, so a rect that differs by one pixel counts as a different container.
     */
    private fun ImageContainer.matches(r: Rect) =
        x == r.x && y == r.y && width == r.width && height == r.height

    private companion object {
        const val TAG = "G2Connection"
        val PHONE_TYPE = PhoneType.ANDROID
        const val CONNECT_TIMEOUT_MS = 30_000L
        /**
         * With five steps, READY is reached 800 ms after authentication starts.
         */
        const val AUTH_STEP_MS = 200L
        const val HEARTBEAT_MS = 10_000L
        /**
         * At a 10 s heartbeat this means every 50 s, in addition to the request made on reaching
         * READY.
         */
        const val BATTERY_POLL_HEARTBEATS = 5     // この回数のハートビートごとにデバイス情報を取りにいく
        const val RECONNECT_DELAY_MS = 3_000L      // 切断後の再スキャン着手までの待ち
        const val RECONNECT_PAUSE_MS = 10_000L     // 再接続中のスキャンタイムアウト後、次のスキャンまでの間隔
        const val SCAN_TIMEOUT_MS = 20_000L
        const val PAGE_SETTLE_MS = 300L

        const val TEXT_DRAIN_MS = 100L
        const val TEXT_RESEND_COUNT = 1            // 最後のテキストを再送する回数
        /**
         * Limits image traffic to one fragment every 200 ms, for the one image in flight.
         */
        const val IMAGE_FRAGMENT_INTERVAL_MS = 200L
        const val RECOVERY_DEBOUNCE_MS = 1_500L
        /**
         * These keys live in the private "g2" preferences and are written together by connect().
         */
        const val KEY_SERIAL = "lastSerial"
        const val KEY_LEFT = "lastLeft"
        const val KEY_RIGHT = "lastRight"
        // 認証シーケンスと画像送信の遅延は token 付きで投げ、closeLink でまとめて取り消す
        val AUTH_TOKEN = Any()
        val IMAGE_TOKEN = Any()
    }
}
