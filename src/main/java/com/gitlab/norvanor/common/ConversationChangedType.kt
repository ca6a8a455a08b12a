/*
 * Kinds of conversation change; Gson writes the lower-case names as the JSON event values.
 */
package com.gitlab.norvanor.common

enum class ConversationChangedType {
    set, delete, clearAll
}
