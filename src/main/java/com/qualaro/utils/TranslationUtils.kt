package com.qualaro.utils

import java.util.Locale

/** The store's label translations; a key without one falls back to the given text. */
object TranslationUtils {
    var translations: Map<String, String> = emptyMap()

    fun translate(key: String, fallback: String): String = translations[key]?.takeIf { it.isNotBlank() } ?: fallback

    fun fetchTranslation(key: String, fallback: String) = translate(key, fallback)

    fun getTranslation(key: String, fallback: String) = translate(key, fallback)

    fun getTranslatedText(key: String, fallback: String) = translate(key, fallback)

    fun currentLocale(): String = Locale.getDefault().language
}
