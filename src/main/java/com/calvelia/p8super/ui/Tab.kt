/*
 * Four top-level navigation tabs: rooms, community, friends and me.
 */
package com.calvelia.p8super.ui

enum class Tab { ROOMS, COMMUNITY, FRIENDS, ME }
