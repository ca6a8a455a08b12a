package com.gitlab.norvanor.common

/**
 * Base of the messages the plugin posts to the webview. It has no fields, so Gson writes only the
 * subclass's own fields.
 */
abstract class ExtensionMessage
