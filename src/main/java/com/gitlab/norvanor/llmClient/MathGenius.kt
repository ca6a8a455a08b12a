/*
 * Contract for turning a question string into an answer string.
 */
package com.gitlab.norvanor.llmClient

interface MathGenius {
    fun ask(question:String):String
}
