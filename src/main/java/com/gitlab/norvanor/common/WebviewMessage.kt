/*
 * Sealed root type for webview messages, declaring no members of its own.
 */
package com.gitlab.norvanor.common

sealed class WebviewMessage {
}
