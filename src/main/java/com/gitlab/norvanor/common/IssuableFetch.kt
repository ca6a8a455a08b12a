/*
 * Extension message carrying an issuable and its discussions, tagged issuableFetch by default.
 */
package com.gitlab.norvanor.common

data class IssuableFetch(val type: String = "issuableFetch", val issuable: Any, val discussions: Any) : ExtensionMessage()
