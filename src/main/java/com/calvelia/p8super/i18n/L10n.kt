package com.calvelia.p8super.i18n

import android.content.Context
import android.content.res.Configuration
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * Process-wide localization engine.
 *
 * Maps Chinese UI literals to English and Traditional Chinese via the bundled
 * `i18n.json` dictionary.
 *
 *  - Exact static strings are looked up directly.
 *  - Otherwise the regex [templates] are tried in order.
 *
 * Unknown strings fall back to the Chinese original.
 */
object L10n {

    data class Template(val regex: Regex, val replacement: String)

    private var loaded = false
    private var currentLang: AppLanguage = AppLanguage.EN

    private var staticEn: Map<String, String> = emptyMap()
    private var staticHant: Map<String, String> = emptyMap()
    private var templatesEn: List<Template> = emptyList()
    private var templatesHant: List<Template> = emptyList()

    val language: AppLanguage get() = currentLang

    /** BCP-47 tag of the active language, e.g. "zh-Hant". */
    val languageTag: String get() = currentLang.tag

    /** Endonym of the active language, e.g. "繁體中文". */
    val languageLabel: String get() = currentLang.endonym

    /** Load the dictionary, restore the saved language, and apply the locale.
     *  Safe to call more than once. */
    fun init(context: Context) {
        val prefs = context.getSharedPreferences("p8super", Context.MODE_PRIVATE)
        val saved = AppLanguage.fromTag(prefs.getString("app_language", null))
        // A saved, recognised tag wins; otherwise the device locale decides.
        currentLang = saved ?: AppLanguage.detect()
        // Read at most once per process; later calls only restore the language and locale.
        if (!loaded) loadDictionary(context)
        applyLocale(context, currentLang)
    }

    /** Switch the active language, persist it, and re-apply the locale. */
    fun setLanguage(context: Context, lang: AppLanguage) {
        currentLang = lang
        context.getSharedPreferences("p8super", Context.MODE_PRIVATE)
            .edit().putString("app_language", lang.tag).apply()
        applyLocale(context, lang)
    }

    private fun applyLocale(context: Context, lang: AppLanguage) {
        val target = when (lang) {
            AppLanguage.EN -> Locale.ENGLISH
            AppLanguage.ZH_HANT -> Locale.forLanguageTag("zh-Hant-TW")
            AppLanguage.ZH_HANS -> Locale.SIMPLIFIED_CHINESE
        }
        Locale.setDefault(target)
        // Work on a copy of the current configuration rather than editing it in place.
        val config = Configuration(context.resources.configuration)
        config.setLocale(target)
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    private fun loadDictionary(context: Context) {
        // Set before reading, so a failed or partial read is not retried and unmatched strings
        // stay Chinese.
        loaded = true
        runCatching {
            val raw = context.assets.open("i18n.json").bufferedReader().use { it.readText() }
            val root = JSONObject(raw)
            val en = root.optJSONObject("en")
            val hant = root.optJSONObject("zh-Hant")
            staticEn = readStatic(en)
            staticHant = readStatic(hant)
            templatesEn = readTemplates(en)
            templatesHant = readTemplates(hant)
        }
    }

    private fun readStatic(o: JSONObject?): Map<String, String> {
        if (o == null) return emptyMap()
        val static = o.optJSONObject("static") ?: return emptyMap()
        val map = HashMap<String, String>()
        val keys = static.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            map[k] = static.optString(k)
        }
        return map
    }

    private fun readTemplates(o: JSONObject?): List<Template> {
        if (o == null) return emptyList()
        val arr: JSONArray = o.optJSONArray("templates") ?: return emptyList()
        val out = ArrayList<Template>()
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            val pattern = item.optString("pattern")
            val replacement = item.optString("replacement")
            if (pattern.isBlank()) continue
            // A pattern that fails to compile is dropped without affecting the others.
            runCatching { out.add(Template(Regex(pattern), replacement)) }
        }
        return out
    }

    /**
     * Translate a Chinese UI string to the active language. Returns [zh]
     * unchanged when the active language is Simplified Chinese or when no
     * mapping exists.
     */
    fun t(zh: String): String {
        // Simplified Chinese and blank strings skip all lookups.
        if (zh.isBlank() || currentLang == AppLanguage.ZH_HANS) return zh
        (if (currentLang == AppLanguage.EN) staticEn else staticHant)[zh]?.let { return it }
        // Templates are tried in file order; the first full match wins.
        for (tpl in (if (currentLang == AppLanguage.EN) templatesEn else templatesHant)) {
            // Only a match of the whole string counts.
            val match = tpl.regex.matchEntire(zh) ?: continue
            // Patterns without capture groups map to a fixed replacement.
            if (match.groupValues.size < 2) return tpl.replacement
            // Group references in replacement, such as $1, are filled from the match; a bad
            // reference returns the original.
            return try { tpl.regex.replace(zh, tpl.replacement) } catch (_: Exception) { zh }
        }
        return zh
    }

    /** Convenience: format a printf-style Chinese format string, then translate the result. */
    fun t(zh: String, vararg args: Any?): String {
        // Locale.ROOT keeps digits and separators fixed whatever locale is active, so the
        // formatted text matches the dictionary; "%.1f" with 1.5 gives "1.5".
        val tpl = String.format(Locale.ROOT, zh, *args)
        return t(tpl)
    }
}
