/*
 * An ExtensionMessage whose two URLs are mutable, and both start as null.
 */
package com.gitlab.norvanor.common

data class BackendServer(var wingsUrl: String? = null, var gitlabUrl: String? = null) : ExtensionMessage()
