package com.gitlab.norvanor.common

/**
 * Payload of ChatConfigReq: the conversation's model, the models to choose from and the selected
 * knowledge bases.
 */
data class ChatConfig(
    val model: String,
    val models: List<String>,
    val availableModels: List<ChatModel>,
    val rags: List<RagSelectItem>?,
)
