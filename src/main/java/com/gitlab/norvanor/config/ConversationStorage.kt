/*
 * Stores chat conversations as one JSON file each under the IDE config directory, while the
 * platform persists only the set of conversation ids as this component's state. putConversation
 * writes the file first and then records the id. Reads walk that id set and parse each file, so
 * the set decides which conversations are listed and the files hold their content. Removal deletes
 * files and then drops ids.
 */
package com.gitlab.norvanor.config

import com.gitlab.norvanor.common.Conversation
import com.google.gson.Gson
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import java.io.File

@State(
    name = "com.gitlab.norvanor.storage.ConversationStorage",
    storages = [Storage("conversations/index.xml")]
)
class ConversationStorage: PersistentStateComponent<ConversationStorage.ConversationIndex> {

    private val conversationDir = PathManager.getConfigPath() + "/conversations"

    class ConversationIndex {
        @Volatile
        var conversationIds: MutableSet<String> = mutableSetOf()
    }

    private var index = ConversationIndex()
    private val gson = Gson()

    override fun getState(): ConversationIndex = index

    override fun loadState(state: ConversationIndex) {
        index = state
    }

    /**
     * Creates the directory on demand, so reads and deletes can create it too; the file name is
     * the id followed by .json.
     */
    private fun getConversationFile(id: String): File {
        val dir = File(conversationDir)
        if (!dir.exists()) dir.mkdirs()
        return File(dir, "$id.json")
    }

    /**
     * Ids whose file is missing or fails to parse are skipped, so the map can hold fewer entries
     * than the index has ids.
     */
    fun getConversations(): Map<String, Conversation> {
        val result = mutableMapOf<String, Conversation>()
        for (id in index.conversationIds) {
            getConversation(id)?.let { result[id] = it }
        }
        return result
    }

    fun getConversation(id: String): Conversation? {
        val file = getConversationFile(id)
        if (!file.exists()) return null
        return try {
            gson.fromJson(file.readText(), Conversation::class.java)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Looks only at the index, so it can report false even when getConversations would return an
     * empty map.
     */
    fun conversationsEmpty(): Boolean = index.conversationIds.isEmpty()

    fun putConversation(conversation: Conversation) {
        val id = conversation.conversationId
        val file = getConversationFile(id)
        file.parentFile.mkdirs()
        file.writeText(gson.toJson(conversation))
        index.conversationIds.add(id)
    }

    fun containsConversation(id: String): Boolean = index.conversationIds.contains(id)

    fun removeConversation(id: String) {
        getConversationFile(id).let { if (it.exists()) it.delete() }
        index.conversationIds.remove(id)
    }

    /**
     * Deletes the file for each indexed id before clearing the set; files whose ids are not in the
     * index stay on disk.
     */
    fun removeAll() {
        index.conversationIds.forEach { id ->
            getConversationFile(id).let { if (it.exists()) it.delete() }
        }
        index.conversationIds.clear()
    }

    companion object {
        fun getInstance(): ConversationStorage = service<ConversationStorage>()
    }
}
