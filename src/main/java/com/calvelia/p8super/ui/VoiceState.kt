/*
 * Phases of a voice call, including outgoing, incoming and error states.
 */
package com.calvelia.p8super.ui

enum class VoiceState { IDLE, OUTGOING, INCOMING, CONNECTING, CONNECTED, ERROR }
