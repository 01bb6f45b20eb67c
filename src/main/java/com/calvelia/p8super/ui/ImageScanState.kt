/*
 * Idle and Working carry no data. Error and Decoded are data classes, so two instances with equal
 * text compare equal.
 */
package com.calvelia.p8super.ui

/**
 * Recognising a login QR code in a picked image: Error carries the message shown, Decoded the
 * text found in the image.
 */
sealed class ImageScanState {
    data object Idle : ImageScanState()
    data object Working : ImageScanState()
    data class Error(val message: String) : ImageScanState()
    data class Decoded(val text: String) : ImageScanState()
}
