/*
 * Mutable Gson-serialized record of one chat message, linked to others through parentId and
 * children id lists.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName
import com.intellij.util.io.Ksuid

/**
 * Default arguments run on each construction, so every instance gets a new Ksuid unless msgId is
 * passed; speaker and status have no default.
 */
open class ChatMessage(
    var msgId: String? = Ksuid.generate(), // ui msg id
    var children: MutableList<String>? = null,
    var createdAt: Long = 0,
    var updatedAt: Long = 0,
    var speaker: Speaker,
    var status: Status,
    var error: String? = null,
    var text: String? = "",
    var displayText: String? = null,
    var parentId: String? = null,
    var commandType: String? = null,
    var editorMessageState: String? = null,
    @SerializedName("reasoning_text")
    var reasoningText: String? = "",

    var kbProjectId: String? = null

)
