/*
 * Picks locales and looks up localized text: UI strings come from one bundle loaded at startup,
 * chat and commit prompts come from the Prompt bundle in languages read from CockpitConfiguration,
 * and known error texts get Chinese renderings.
 */
package com.gitlab.norvanor.common

import com.gitlab.norvanor.config.CockpitConfiguration
import java.util.Locale
import java.util.MissingResourceException
import java.util.ResourceBundle

/**
 * Read once at startup; resourceBundle is built from this value, so reassigning locale later does
 * not reload that bundle.
 */
var locale: Locale = updateLocale()
val resourceBundle: ResourceBundle = ResourceBundle.getBundle("CockpitToolWindowFactory", locale)

/** Default locale, with any simplified-Chinese variant mapped to zh-CN. */
fun updateLocale(): Locale = Locale.getDefault()
    .let { if (it.toString().contains("Hans")) Locale.forLanguageTag("zh-CN") else it }

fun chatLocale(): Locale = Locale.forLanguageTag(CockpitConfiguration.getInstance().state.defaultChatLanguage)

fun commitLocale(): Locale = Locale.forLanguageTag(CockpitConfiguration.getInstance().state.defaultCommitLanguage)

fun getLocaleStr(): String = Locale.getDefault()
    .let { if (it.toString().contains("Hans")) "zh-cn" else it.language }

fun getMessage(key: String): String =
    try {
        resourceBundle.getString(key)
    } catch (e: MissingResourceException) {
        // A missing key yields the key itself rather than an exception.
        key
    }

fun getPrompt(key: String): String {
    // Looked up on each call with the configured chat language; a missing key throws
    // MissingResourceException.
    val promptBundle = ResourceBundle.getBundle("Prompt", chatLocale())
    return promptBundle.getString(key)
}

fun getCommitPrompt(key: String): String {
    val promptBundle = ResourceBundle.getBundle("Prompt", commitLocale())
    return promptBundle.getString(key)
}

fun String.getDirectTranslation(): String = if (locale == Locale.forLanguageTag("zh-CN")) en2zhMap[this] ?: this else this

/** Error texts from the network stack and the client, in Chinese. */
val en2zhMap: Map<String, String> = mapOf(
    "timeout" to "请求超时",
    "connect timed out" to "连接超时",
    "Connection refused" to "连接被拒绝",
    "Empty response body" to "响应内容为空",
)
