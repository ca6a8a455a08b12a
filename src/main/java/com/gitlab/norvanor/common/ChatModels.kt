/*
 * Builds a registry of chat models from the configuration's local, MaaS and server model keys and
 * answers lookups by key. The init block fills an ordered list and a lookup map whose keys are cut
 * at the first colon. model() matches loosely against those map keys, while the engine helpers use
 * the part before a slash. refreshLookup runs only from init, so cached lookups keep the
 * configuration seen on first access. models() instead rebuilds from the current configuration on
 * every call.
 */
package com.gitlab.norvanor.common

import com.gitlab.norvanor.config.CockpitConfiguration

object ChatModels {

    private val predefinedChatModels:MutableList<ChatModel> = mutableListOf()
    /**
     * Keys drop everything from the first ':', so "eng/m:7b" is stored as "eng/m"; a later model
     * with the same prefix replaces the earlier one.
     */
    private val chatModelLookup:MutableMap<String, ChatModel> = mutableMapOf()
    init {

        refreshLookup()
    }


    private fun refreshLookup(){
        val state = CockpitConfiguration.getInstance().state
        state.localChatModel?.let {
            val llmParam = CockpitConfiguration.getInstance().getLLMParam(it)
            val displayName = getMessage("model.local")
            val inputContextLength = llmParam?.contextWindow?.get("input")
            // Falls back to 16000 when there is no LLM param or no "input" window entry.
            val modelLen = inputContextLength?.toInt() ?: 16000
            predefinedChatModels.add(ChatModel(it, displayName, modelLen))

        }
        state.maasChatModel?.let {
            val llmParam = CockpitConfiguration.getInstance().getLLMParam(it)
            val displayName = getMessage("model.maas")
            val inputContextLength = llmParam?.contextWindow?.get("input")
            val modelLen = inputContextLength?.toInt() ?: 16000

             predefinedChatModels.add(ChatModel(it, displayName, modelLen))

        }
        state.serverChatModel?.let {
            val llmParam = CockpitConfiguration.getInstance().getLLMParam(it)
            val displayName = getMessage("model.server")
            val inputContextLength = llmParam?.contextWindow?.get("input")
            val modelLen = inputContextLength?.toInt() ?: 16000

             predefinedChatModels.add(ChatModel(it, displayName, modelLen))

        }


        chatModelLookup.clear()
        predefinedChatModels.forEach {
            var key = it.key
            if(it.key.contains(":")){
                key = it.key.substringBefore(":")
            }
            chatModelLookup[key] = it
        }
    }
    fun model(modelKey: String): ChatModel?{
        // only the part of the key before the first ":" is matched
        var key = modelKey
        if(key.contains(":")){
            key = modelKey.substringBefore(":")
        }
        // mutableMapOf keeps insertion order, so with several substring matches the local model
        // wins over MaaS, then server; an empty key matches the first entry.
        chatModelLookup.keys.forEach {
            if(it.contains(key)) {
                return chatModelLookup[it]
            }
        }

        // If nothing matches, the first model is returned; null when no model is configured.
        return chatModelLookup.values.firstOrNull()
    }

    /**
     * Reads the cached list; engine "eng" selects "eng/m" but not "engx/m".
     */
    fun chatModelProviderForEngine(engine: String): List<ChatModel>{
        return predefinedChatModels.filter { it.key.startsWith("$engine/") }
    }

    fun getEngineForChatModel(modelKey:String): String{
        // A key without '/' is returned whole.
        return modelKey.substringBefore('/')
    }

    /**
     * The context length here is a fixed 100000 rather than the configured input window.
     */
    fun models(): List<ChatModel>{
        val state = CockpitConfiguration.getInstance().state
        val models = mutableListOf<ChatModel>()
        state.localChatModel?.let {
            models.add(ChatModel(it, getMessage("model.local"), 100000))
        }
        state.maasChatModel?.let {
            models.add(ChatModel(it, getMessage("model.maas"), 100000))
        }
        state.serverChatModel?.let {
            models.add(ChatModel(it, getMessage("model.server"), 100000))
        }
        return models
    }
}
