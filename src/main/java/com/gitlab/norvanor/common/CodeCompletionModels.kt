package com.gitlab.norvanor.common

import com.gitlab.norvanor.config.CockpitConfiguration

/**
 * Configuration is read once, on first use of this object, so later setting changes do not reach
 * getModel or chatModelProviderForEngine.
 */
object CodeCompletionModels {
    private val predefinedChatModels = mutableListOf<ChatModel>()
    private val chatModelLookup = mutableMapOf<String, ChatModel>()

    init {
        val configuration = CockpitConfiguration.getInstance().state
        configuration.localCodeModel?.let { localCodeModelKey ->
            val localCodeModel = CockpitConfiguration.getInstance().getLLMParam(localCodeModelKey)

            // Takes the "input" entry of the model's context window, or 16000 when the parameter,
            // window or entry is absent.
            predefinedChatModels += ChatModel(
                key = localCodeModelKey,
                name = getMessage("model.local"),
                contextLength = localCodeModel?.contextWindow?.get("input")?.toInt() ?: 16000,
            )
        }

        configuration.maasCodeModel?.let { maasCodeModelKey ->
            val maasCodeModel = CockpitConfiguration.getInstance().getLLMParam(maasCodeModelKey)

            predefinedChatModels += ChatModel(
                key = maasCodeModelKey,
                name = getMessage("model.maas"),
                contextLength = maasCodeModel?.contextWindow?.get("input")?.toInt() ?: 16000,
            )
        }

        configuration.serverCodeModel?.let { serverCodeModelKey ->
            val serverCodeModel = CockpitConfiguration.getInstance().getLLMParam(serverCodeModelKey)

            predefinedChatModels += ChatModel(
                key = serverCodeModelKey,
                name = getMessage("model.server"),
                contextLength = serverCodeModel?.contextWindow?.get("input")?.toInt() ?: 16000,
            )
        }

        // If two configured keys are equal, the lookup keeps the later one (server over maas over
        // local), but the list keeps both.
        refreshLookup()
    }

    private fun refreshLookup() {
        chatModelLookup.clear()
        predefinedChatModels.forEach { model ->
            chatModelLookup[model.key] = model
        }
    }

    fun getModel(modelKey: String): ChatModel? = chatModelLookup[modelKey]

    /**
     * The engine is the key prefix before the first '/'. For example, key "a/b/c" gives engine
     * "a". A key without '/' matches no engine here.
     */
    fun chatModelProviderForEngine(engine: String): List<ChatModel> = predefinedChatModels
        .filter { it.key.startsWith("$engine/") }

    /**
     * Returns the whole key when it has no '/'.
     */
    fun getEngineForChatModel(modelKey: String): String = modelKey.substringBefore('/')

    /**
     * Builds a new list from the current configuration on each call, with a fixed limit of 100000
     * input tokens.
     */
    fun models(): List<ChatModel> {
        val configuration = CockpitConfiguration.getInstance().state
        val models = mutableListOf<ChatModel>()

        configuration.localCodeModel?.let { localCodeModelKey ->
            models.add(
                ChatModel(
                    key = localCodeModelKey,
                    name = getMessage("model.local"),
                    contextLength = 100000,
                ),
            )
        }

        configuration.maasCodeModel?.let { maasCodeModelKey ->
            models.add(
                ChatModel(
                    key = maasCodeModelKey,
                    name = getMessage("model.maas"),
                    contextLength = 100000,
                ),
            )
        }

        configuration.serverCodeModel?.let { serverCodeModelKey ->
            models.add(
                ChatModel(
                    key = serverCodeModelKey,
                    name = getMessage("model.server"),
                    contextLength = 100000,
                ),
            )
        }

        return models
    }
}
