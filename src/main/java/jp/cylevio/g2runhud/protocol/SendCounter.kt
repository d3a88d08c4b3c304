package jp.cylevio.g2runhud.protocol

class SendCounter {
    private var syncId = 0
    private var magicRandom = 0

    @Synchronized
    fun nextSyncId(): Int = syncId.also { syncId = (syncId + 1) and 0xFF }

    @Synchronized
    fun nextMagicRandom(): Int = magicRandom.also { magicRandom = (magicRandom + 1) and 0xFF }

    fun buildPackets(
        serviceId: Int,
        payload: ByteArray,
        reserveFlag: Boolean = false,
    ): List<ByteArray> = EvenTransport.buildPackets(nextSyncId(), serviceId, payload, reserveFlag)
}
