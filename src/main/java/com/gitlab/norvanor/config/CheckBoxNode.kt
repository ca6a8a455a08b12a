/*
 * Checkbox state with a label and optional Rag; toString yields only the label, so printing the
 * node shows just its text.
 */
package com.gitlab.norvanor.config

import com.gitlab.norvanor.common.Rag

class CheckBoxNode(val text: String, var selected: Boolean, var rag: Rag? = null) {
    override fun toString(): String {
        return text
    }
}
