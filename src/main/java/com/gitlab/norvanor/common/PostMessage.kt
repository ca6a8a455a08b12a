/*
 * An ExtensionMessage variant pairing a type string with a Config.
 */
package com.gitlab.norvanor.common

data class PostMessage(val type: String, val config: Config) : ExtensionMessage()
