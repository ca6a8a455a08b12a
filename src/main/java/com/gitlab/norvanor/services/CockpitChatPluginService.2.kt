package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.CRApiModelConfig
import com.gitlab.norvanor.common.ModelConfigReq
import com.gitlab.norvanor.common.UserModelConfig
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.utils.sendToWebview
import com.intellij.ui.jcef.JBCefBrowser

fun getModelConfigReq(): ModelConfigReq {
    val state = CockpitConfiguration.getInstance().state
    val selectedRags = CockpitConfiguration.getInstance().selectedRags
    val coderiderServerHost = state.coderiderServerHost
    // Null models are dropped, so the list keeps the order local, maas, server and is empty when
    // none is set.
    val chatModels = listOfNotNull(state.localChatModel, state.maasChatModel, state.serverChatModel)
    val codeModels = listOfNotNull(state.localCodeModel, state.maasCodeModel, state.serverCodeModel)
    val defaultModel = CockpitConfiguration.getInstance().defaultModel
    val defaultCodeCompletionModel = CockpitConfiguration.getInstance().defaultCodeCompletionModel
    val gitlabProjectPath = state.gitlabProjectPath
    val gitlabHost = state.gitlabHost
    val ragServerEndpoint = state.ragServerEndpoint
    // A null selection becomes an empty list rather than null.
    val selectedRAGIds = selectedRags?.map { it.path } ?: listOf()


    val llmParams = CockpitConfiguration.getInstance().getLLMParams()

    val model = CRApiModelConfig(
        coderiderServerHost,
        chatModels,
        codeModels,
        defaultModel,
        defaultCodeCompletionModel,
        gitlabProjectPath,
        gitlabHost,
        ragServerEndpoint,
        selectedRAGIds,
        llmParams
    )

    val userModelConfig = UserModelConfig(
        CockpitConfiguration.getInstance().defaultModel,
        state.chatLocalModelDownloadEnabled,
        CockpitConfiguration.getInstance().defaultCodeCompletionModel,
        state.codeCompletionLocalModelDownloadEnabled
    )

    return ModelConfigReq(modelConfig = model, userModelConfig = userModelConfig)
}

fun handleError(
    browser: JBCefBrowser, command: String, requestId: String, code: String? = null,
    errMsg: String? = null,
    status: String? = null
) {
    val message = mapOf<String, Any?>(
        "type" to "${command}Error",
        "requestId" to requestId,
        "message" to "RequestError: ${command}\nStatus Code: $code\nMessage: $errMsg",
        "status" to status,
    )
    sendToWebview(message, browser)
}



fun getActiveFileSelectionMock(): ActiveFileSelection {
    // Zero positions and empty strings throughout.
    return ActiveFileSelection(0, 0, "", "", "")
}
