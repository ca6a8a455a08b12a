/*
 * Declares one callback that implementers use to receive updated code lenses.
 */
package com.gitlab.norvanor.edit

import com.gitlab.norvanor.edit.common.ProtocolCodeLens
import com.gitlab.norvanor.edit.widget.LensWidgetGroup

interface LensListener {
    /**
     * The widget group may be null, but the lens list never is.
     */
    fun onLensesUpdate(lensWidgetGroup: LensWidgetGroup?, codeLenses: List<ProtocolCodeLens>)
}
