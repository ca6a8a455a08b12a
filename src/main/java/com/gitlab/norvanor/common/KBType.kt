/*
 * Two kinds, filebase and codebase; toString gives localized text via getMessage, and toLowerCase
 * gives the constant name.
 */
package com.gitlab.norvanor.common

import java.util.Locale

enum class KBType {

    filebase, codebase;

    override fun toString(): String = when (this) {
        filebase -> getMessage("filebase")
        codebase -> getMessage("codebase")
    }

    fun toLowerCase(): String = this.name.lowercase(Locale.getDefault())
}
