/*
 * Paging state: whether more pages follow, and an optional cursor ending this page.
 */
package com.gitlab.norvanor.common

data class PageInfo(
    val hasNextPage: Boolean,
    val endCursor: String?
)
