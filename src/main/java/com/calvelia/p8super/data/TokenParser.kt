package com.calvelia.p8super.data

/**
 * Pull a token out of whatever a user pastes: a bare token, or a URL
 * carrying it in a `t` query parameter.
 */
object TokenParser {
    /**
     * The token ends at the first character outside the set, such as the next &.
     */
    private val urlRe = Regex("[?&]t=([A-Za-z0-9_\\-]{16,})")
    private val bareRe = Regex("^[A-Za-z0-9_\\-]{16,}$")

    /** Returns the token found, or null if the input doesn't look like one. */
    fun extract(raw: String): String? {
        // Strips quotes around a paste.
        val s = raw.trim().trim('"', '\'', ' ')
        urlRe.find(s)?.let { return it.groupValues[1] }
        if (bareRe.matches(s)) return s
        return null
    }
}
