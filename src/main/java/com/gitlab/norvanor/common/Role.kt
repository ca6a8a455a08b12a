package com.gitlab.norvanor.common

/**
 * Role of a message sent to the model; the names are the JSON "role" values.
 */
enum class Role {
    system, user, assistant
}

fun speakerToRole(speaker: Speaker): Role = when (speaker) {
    Speaker.human -> Role.user
    Speaker.assistant -> Role.assistant
    Speaker.system -> Role.system
}
