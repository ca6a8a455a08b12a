/*
 * A mutable start and end pair; EditStreamHandler fills it with character offsets.
 */
package com.gitlab.norvanor.common

data class Range(var start: Int, var end: Int)
