/*
 * Open request payload; Gson writes kbProjectId as kb_project_id, whereas ChatMessage keeps the
 * property name.
 */
package com.gitlab.norvanor.common

import com.google.gson.annotations.SerializedName

open class ChatPayload(
    open var parentId: String?=null,
    open var text: String? = null,
    open var displayText: String? = null,
    open var commandType: String? = null,
    @SerializedName("kb_project_id")
    var kbProjectId: String?=null,
    var editorMessageState: String? = null,
    var messageExtra: MessageExtra?=null

)
