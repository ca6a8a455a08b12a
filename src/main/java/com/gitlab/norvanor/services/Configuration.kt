package com.gitlab.norvanor.services

import com.gitlab.norvanor.config.CockpitConfiguration

/**
 * The chat setup the prompts are built with.
 */
data class Configuration(val chat: Chat)

@Volatile
private var configuration: Configuration? = null

/**
 * Taken from the settings after login: a "local/..." default model chats through the local
 * runtime (ollama engine), any other through the CodeRider server (parrot). No custom instruction
 * is set.
 */
fun initConfiguration() {
    val state = CockpitConfiguration.getInstance().state
    val local = CockpitConfiguration.getInstance().defaultModel.startsWith("local")
    configuration = Configuration(
        Chat(
            engine = (if (local) ChatEngine.ollama else ChatEngine.parrot).name,
            serverEndpoint = if (local) state.jettyHost else state.coderiderServerHost,
            instruction = ""
        )
    )
}

/**
 * Initializes on first use when initConfiguration has not run yet.
 */
fun getConfig(): Configuration = configuration ?: run { initConfiguration(); configuration!! }
