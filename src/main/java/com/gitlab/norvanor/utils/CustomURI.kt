package com.gitlab.norvanor.utils

class CustomURI(
    private val scheme: String,
    private val authority: String? = null, // 这可以包括用户信息、主机和端口
    private val path: String? = null,
    private val query: Map<String, String>? = null,
    private val fragment: String? = null
){
    // Getter for `path`
    fun getPath(): String? = path

    // Assembles the URI string; query parameters are sorted by key
    fun build(): String {
        val stringBuilder = StringBuilder()
        stringBuilder.append(scheme).append(":")

        if (authority != null) {
            stringBuilder.append("//").append(authority)
        }

        if (path != null) {
            // Ensure that the path is separated from the authority by a slash unless it starts immediately with one
            if (!path.startsWith("/")) {
                stringBuilder.append("/")
            }
            stringBuilder.append(path)
        }

        if (query != null) {
            val sortedQuery =
                query.entries.sortedBy { it.key }.joinToString("&") { entry -> "${entry.key}=${entry.value}" }
            stringBuilder.append("?").append(sortedQuery)
        }

        if (fragment != null) {
            stringBuilder.append("#").append(fragment)
        }

        return stringBuilder.toString()
    }

    override fun toString(): String {
        return this.build()
    }

}
