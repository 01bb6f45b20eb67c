/*
 * Models scan progress: idle, running, finished, or failed with a message.
 */
package com.calvelia.p8super.ui

sealed class ScanState {
    data object Idle : ScanState()
    data object Working : ScanState()
    data object Done : ScanState()
    data class Error(val message: String) : ScanState()
}
