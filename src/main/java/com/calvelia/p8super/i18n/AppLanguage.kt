package com.calvelia.p8super.i18n

import java.util.Locale

/** The three supported UI languages. */
enum class AppLanguage(val tag: String, val endonym: String) {
    /**
     * tag is stored in preferences, so changing one makes saved choices fall back to detection.
     */
    EN("en", "English"),
    ZH_HANT("zh-Hant", "繁體中文"),
    ZH_HANS("zh-Hans", "简体中文");

    companion object {
        /**
         * Exact, case-sensitive match on tag; a null or unknown tag gives null.
         */
        fun fromTag(tag: String?): AppLanguage? = entries.firstOrNull { it.tag == tag }

        /** Default from the device locale: English unless the language is
         *  Chinese; then traditional for Hong Kong / Macau / Taiwan and
         *  simplified otherwise. */
        fun detect(locale: Locale = Locale.getDefault()): AppLanguage = when (locale.language.lowercase()) {
            "en" -> EN
            "zh" -> when (locale.country.uppercase()) {
                "HK", "MO", "TW" -> ZH_HANT
                else -> ZH_HANS
            }
            else -> EN
        }
    }
}
