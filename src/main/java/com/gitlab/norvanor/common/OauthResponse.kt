/*
 * Groups three nullable values, a continue-poll flag, a status string and a Payload, as one
 * value-compared data object.
 */
package com.gitlab.norvanor.common

data class OauthResponse(val shouldContinuePoll: Boolean?,
                         val status: String?,
                         val payload: Payload?) {
}
