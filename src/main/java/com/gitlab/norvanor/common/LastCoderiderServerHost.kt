/*
 * Holds one mutable server host string as an extension message.
 */
package com.gitlab.norvanor.common

data class LastCoderiderServerHost (

    var host: String,
): ExtensionMessage()
