/*
 * A webview login command carrying a host, a personal access token and the savePAT flag.
 */
package com.gitlab.norvanor.common

data class LoginViaPAT(
    val command: String = "loginViaPAT",
    val coderiderHost: String,
    val token: String,
    val savePAT: Boolean,
) : WebviewMessage()
