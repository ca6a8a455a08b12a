/*
 * A webview command named "loginDiscoverServers", carrying the url it was given.
 */
package com.gitlab.norvanor.common

data class DiscoverServers(val command: String = "loginDiscoverServers", val url: String) : WebviewMessage()
