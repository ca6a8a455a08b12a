/*
 * Bundles paging, sorting and a name filter, and Gson names map each field to a snake_case key.
 */
package com.gitlab.norvanor.client

import com.google.gson.annotations.SerializedName

data class GetCommandsRequest (
    @SerializedName("page")
    val page:Int,
    @SerializedName("items_per_page")
    val itemsPerPage:Int,
    @SerializedName("sort_by")
    val sortBy: String,
    @SerializedName("sort_order")
    val sortOrder:String,
    @SerializedName("name")
    val name:String
)
