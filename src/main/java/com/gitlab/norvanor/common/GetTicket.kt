/*
 * Wraps one non-null ticket string so that it can be passed around as a value.
 */
package com.gitlab.norvanor.common

data class GetTicket(
    val ticket: String
)
