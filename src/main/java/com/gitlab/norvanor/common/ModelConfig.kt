/*
 * Holds the model and service settings read from JSON, with each Kotlin property mapped to its
 * snake_case key through Gson's SerializedName annotations.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

/**
 * Only dashboardOpen and llmModelParams have defaults, so Kotlin callers may omit them, and a
 * config without model parameters holds null there.
 */
data class ModelConfig(
    @SerializedName(value = "registry_host")
    val modelRegistryHost: String,
    @SerializedName("chat_models")
    val chatModels: List<String>,
    @SerializedName("code_completion_models")
    val codeCompletionModels: List<String>,
    @SerializedName("default_chat_model")
    val defaultChatModel: String,
    @SerializedName("default_code_model")
    val defaultCodeModel: String,
    @SerializedName("gitlab_project_path")
    val gitlabProjectPath: String,
    @SerializedName("rag_server_endpoint")
    val ragServerEndpoint: String,
    @SerializedName(value = "gitlab_instance_host")
    val gitlabInstanceHost: String,
    @SerializedName("dashboard_open")
    val dashboardOpen: Boolean = false,
    @SerializedName("llm_models_params")
    val llmModelParams: List<LLMParam>? = null
)
