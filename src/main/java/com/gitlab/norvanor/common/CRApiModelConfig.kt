package com.gitlab.norvanor.common

/**
 * The server's model settings as the webview reads them (ModelConfigReq.defaultModelConfig).
 */
data class CRApiModelConfig(
    val coderiderServerHost: String,
    val chatModels: List<String>,
    val codeModels: List<String>,
    val defaultModel: String,
    val defaultCodeCompletionModel: String,
    val gitlabProjectPath: String?,
    val gitlabHost: String,
    val ragServerEndpoint: String?,
    val selectedRAGIds: List<String>,
    val llmParams: List<LLMParam>,
)
