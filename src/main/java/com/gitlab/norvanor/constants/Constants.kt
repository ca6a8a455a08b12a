/*
 * Gathers top-level values shared across the plugin, covering logging, web view pages, token
 * budgets, chat language choices and usage limits.
 */
package com.gitlab.norvanor.constants

import com.gitlab.norvanor.common.Logger
import com.gitlab.norvanor.common.getMessage

val logger = Logger.getInstance("Plugin Chat Windows");

val pluginWebViewUrl = "http://coderider/norvanor.html"

// codeRider 工作流地址
val workFlowWebViewUrl = "http://coderider/workflow/webview/norvanor.html"

const val AUTO_COMPLETION_MAX_INPUT_TOKENS = 1024
const val AUTO_COMPLETION_MAX_OUTPUT_TOKENS = 256

/**
 * Each pair holds a localized label, looked up once when this file's values are initialized, and
 * its locale code.
 */
val chatLanguages = listOf<Pair<String, String>>(getMessage("Chinese") to "zh-CN", getMessage("English") to "en-CN")

// 默认的版本号
const val version = "1.8.2"

// 聊天框内嵌码改写的次数限制
const val chatInlineEditLimit = 5

// 上传文件最多的消耗的token数, 1024 * 1024
const val FILE_MAX_TOKENS = 1024 * 1024
