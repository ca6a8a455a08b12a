/*
 * Lists the two chat engine kinds, named in lowercase.
 */
package com.gitlab.norvanor.services

enum class ChatEngine {
    ollama,
    parrot
}
