/*
 * Checks that AppLanguage.detect maps Chinese locales to traditional or simplified script by
 * region and every other language to English, and that fromTag matches only the exact-case tag.
 */
package com.calvelia.p8super.i18n

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.util.Locale

class AppLanguageTest {
    @Test
    fun detectPicksScriptByRegionAndFallsBackToEnglish() {
        assertEquals(AppLanguage.ZH_HANT, AppLanguage.detect(Locale("zh", "TW")))
        assertEquals(AppLanguage.ZH_HANT, AppLanguage.detect(Locale("zh", "HK")))
        assertEquals(AppLanguage.ZH_HANS, AppLanguage.detect(Locale("zh", "CN")))
        assertEquals(AppLanguage.EN, AppLanguage.detect(Locale("fr", "FR")))
        assertEquals(AppLanguage.ZH_HANT, AppLanguage.fromTag("zh-Hant"))
        assertNull(AppLanguage.fromTag("zh-hant"))
    }
}
