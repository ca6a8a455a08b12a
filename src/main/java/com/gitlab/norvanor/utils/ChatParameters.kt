/*
 * Bundles the model names, message list and sampling settings into a data class; only
 * maxTokensToSample (4000) and stream (true) default to non-null values.
 */
package com.gitlab.norvanor.utils

import com.gitlab.norvanor.common.Message

data class ChatParameters(
    val model: String,
    val messages: List<Message>,
    val maxTokensToSample: Int = 4000,
    val temperature: Double? = null,
    val stopSequences: List<String>? = null,
    val topK: Int? = null,
    val topP: Double? = null,
    val modelWithModelType: String,
    val kbId: String?=null,
    val stream: Boolean?=true
)
