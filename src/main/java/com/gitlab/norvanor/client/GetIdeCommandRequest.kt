/*
 * Holds one integer id and, unlike the delete request, has no map conversion.
 */
package com.gitlab.norvanor.client

data class GetIdeCommandRequest (
    val id:Int
)
