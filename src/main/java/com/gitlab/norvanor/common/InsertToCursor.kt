package com.gitlab.norvanor.common

/**
 * 向光标处插入代码
 *
 * @param text 要插入的代码字符串
 */
data class InsertToCursor(val command: String, val text: String, val msgId: String? = null) :
    WebviewMessage()
