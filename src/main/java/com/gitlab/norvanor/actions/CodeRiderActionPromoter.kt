/*
 * Reorders competing actions so that every CodeRiderAction comes before the others, but only when
 * at least one of them is also an EditorAction.
 */
package com.gitlab.norvanor.actions

import com.intellij.openapi.actionSystem.ActionPromoter
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.editor.actionSystem.EditorAction

class CodeRiderActionPromoter : ActionPromoter {
    override fun promote(actions: MutableList<out AnAction>, context: DataContext): MutableList<out AnAction>? {
        // Returning null tells the platform to keep its own order unchanged.
        if (actions.none { it is CodeRiderAction && it is EditorAction }) {
            return null
        }

        // A copy is sorted because the incoming list is out-projected; the sort is stable, so [A,
        // R1, B, R2] becomes [R1, R2, A, B].
        return ArrayList(actions).apply {
            sortWith { action1, action2 ->
                when {
                    action1 is CodeRiderAction && action2 !is CodeRiderAction -> -1
                    action2 is CodeRiderAction && action1 !is CodeRiderAction -> 1
                    else -> 0
                }
            }
        }
    }
}
