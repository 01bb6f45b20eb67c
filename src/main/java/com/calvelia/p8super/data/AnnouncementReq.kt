package com.calvelia.p8super.data

import kotlinx.serialization.Serializable

/**
 * Serialized body holds the text under one announcement field.
 */
@Serializable private data class AnnouncementReq(val announcement: String)
