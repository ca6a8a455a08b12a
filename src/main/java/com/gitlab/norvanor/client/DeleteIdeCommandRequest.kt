/*
 * Holds one integer id.
 */
package com.gitlab.norvanor.client

data class DeleteIdeCommandRequest (
    val id:Int
){
    /**
     * Id 5 becomes the map "id" to "5", with the value as a string.
     */
    fun toMap(): Map<String, String> = mapOf("id" to id.toString())
}
