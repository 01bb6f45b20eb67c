package com.calvelia.p8super.data

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class VoiceCipherTest {
    private val secret = ByteArray(32) { it.toByte() }

    @Test fun framesRoundTripOnceWithinTheWindow() {
        val caller = VoiceCipher("call-1", true, secret, 1)
        val callee = VoiceCipher("call-1", false, secret, 2)
        val frames = (0..64).map { caller.encrypt(byteArrayOf(it.toByte(), 9))!! }
        assertArrayEquals(byteArrayOf(64, 9), callee.decrypt(frames[64]))
        assertNull(callee.decrypt(frames[64]))          // replay
        assertNull(callee.decrypt(frames[0]))           // 64 below the highest: outside the window
        assertNotNull(callee.decrypt(frames[1]))        // 63 below: still inside
        // A frame whose header was altered fails its tag and must not move the window.
        val forged = frames[5].copyOf().also { it[20] = 0x7f }
        assertNull(callee.decrypt(forged))
        assertNotNull(callee.decrypt(frames[5]))
        // The other direction uses the other key: a frame cannot be read back by its sender.
        assertNull(caller.decrypt(frames[6]))
    }
}
