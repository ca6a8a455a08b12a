/*
 * Builds code-completion model entries from the local, MaaS and server model keys in
 * CockpitConfiguration state, in that order, skipping any key that is null. The init block fills
 * predefinedCodeModels once, taking each model's context length from its configured LLM
 * parameters, then indexes the list by key for getModel. codeModelProviderForEngine filters the
 * same cached list by engine prefix. models() instead rereads the current state on every call and
 * builds fresh entries with a fixed context length of 100000, so its result can differ from the
 * cached list.
 */
package com.gitlab.norvanor.common

import com.gitlab.norvanor.config.CockpitConfiguration

/**
 * Configuration is read once, on first use of this object, so later setting changes do not reach
 * getModel or codeModelProviderForEngine.
 */
object CodeCompletionModels {
    private val predefinedCodeModels = mutableListOf<ChatModel>()
    private val codeModelLookup = mutableMapOf<String, ChatModel>()

    init {
        val state = CockpitConfiguration.getInstance().state
        state.localCodeModel?.let { localCodeModelKey ->
            val llmParam = CockpitConfiguration.getInstance().getLLMParam(localCodeModelKey)

            // Context length is the "input" entry of the model's context window, converted with
            // toInt; a missing parameter, map or entry gives 16000.
            predefinedCodeModels += ChatModel(
                key = localCodeModelKey,
                name = getMessage("model.local"),
                contextLength = llmParam?.contextWindow?.get("input")?.toInt() ?: 16000,
            )
        }

        state.maasCodeModel?.let { maasCodeModelKey ->
            val llmParam = CockpitConfiguration.getInstance().getLLMParam(maasCodeModelKey)

            predefinedCodeModels += ChatModel(
                key = maasCodeModelKey,
                name = getMessage("model.maas"),
                contextLength = llmParam?.contextWindow?.get("input")?.toInt() ?: 16000,
            )
        }

        state.serverCodeModel?.let { serverCodeModelKey ->
            val llmParam = CockpitConfiguration.getInstance().getLLMParam(serverCodeModelKey)

            predefinedCodeModels += ChatModel(
                key = serverCodeModelKey,
                name = getMessage("model.server"),
                contextLength = llmParam?.contextWindow?.get("input")?.toInt() ?: 16000,
            )
        }

        refreshLookup()
    }

    private fun refreshLookup() {
        // Clearing first keeps the map an exact index of predefinedCodeModels.
        codeModelLookup.clear()
        // If two settings hold the same key, the later model wins the map slot.
        predefinedCodeModels.forEach { model ->
            codeModelLookup[model.key] = model
        }
    }

    fun getModel(modelKey: String): ChatModel? = codeModelLookup[modelKey]

    /**
     * The slash in the prefix makes engine "foo" match "foo/bar" but not "foobar/x".
     */
    fun codeModelProviderForEngine(engine: String): List<ChatModel> = predefinedCodeModels
        .filter { it.key.startsWith("$engine/") }

    /**
     * A key with no slash is returned whole as its engine.
     */
    fun getEngineForCodeModel(modelKey: String): String = modelKey.substringBefore('/')

    fun models(): List<ChatModel> {
        val state = CockpitConfiguration.getInstance().state
        val models = mutableListOf<ChatModel>()

        state.localCodeModel?.let { localCodeModelKey ->
            models.add(
                ChatModel(
                    key = localCodeModelKey,
                    name = getMessage("model.local"),
                    contextLength = 100000,
                ),
            )
        }

        state.maasCodeModel?.let { maasCodeModelKey ->
            models.add(
                ChatModel(
                    key = maasCodeModelKey,
                    name = getMessage("model.maas"),
                    contextLength = 100000,
                ),
            )
        }

        state.serverCodeModel?.let { serverCodeModelKey ->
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
