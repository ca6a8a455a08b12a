/*
 * Login notification message whose type tag defaults to "loginNotify".
 */
package com.gitlab.norvanor.common

data class LoginNotify(
    var type: String = "loginNotify",
    var level: String,
    var message: String,
): ExtensionMessage()
