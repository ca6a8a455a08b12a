/*
 * An ExtensionMessage reporting AuthStatus, with a mutable type defaulting to "coderiderAuth".
 */
package com.gitlab.norvanor.common

data class CoderiderAuth(
    var type: String = "coderiderAuth",
    val auth: AuthStatus,
) : ExtensionMessage()
