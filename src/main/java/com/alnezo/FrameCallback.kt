/*
 * Forwards each completed frame's bytes to CameraEngine.processFrame together with the captured
 * slot and index.
 */
package com.alnezo

internal class FrameCallback(private val slot: AppState.CamSlot, private val idx: Int) : (ByteArray) -> Unit {
    override fun invoke(it: ByteArray) {
        CameraEngine.processFrame(slot, it, idx)
    }
}
