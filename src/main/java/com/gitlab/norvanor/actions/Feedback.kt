package com.gitlab.norvanor.actions

import com.gitlab.norvanor.common.getMessage
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.ide.BrowserUtil

class Feedback : AnAction(), CodeRiderAction {
    override fun actionPerformed(e: AnActionEvent) {
        BrowserUtil.browse("https://forum.vendor.example/forum.php?mod=forumdisplay&fid=17")
    }

    override fun update(e: AnActionEvent) {
        e.presentation.text = getMessage("feedback")
    }

    override fun getActionUpdateThread(): ActionUpdateThread {
        return ActionUpdateThread.EDT
    }
}
