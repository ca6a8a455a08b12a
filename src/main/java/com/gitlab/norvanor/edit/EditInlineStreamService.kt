package com.gitlab.norvanor.edit

import com.gitlab.norvanor.edit.common.ProtocolCodeLens
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap

/**
 * Knows the inline edit stream of each editor; one per editor.
 */
@Service(Service.Level.PROJECT)
class EditInlineStreamService {
    private val handlers = ConcurrentHashMap<Editor, EditStreamHandler>()

    fun isOnBusy(editor: Editor): Boolean = handlers[editor]?.busy == true

    /**
     * Makes handler the editor's stream. A result of the editor's previous stream that still
     * waits for the user is kept, as if accepted.
     */
    fun register(handler: EditStreamHandler, editor: Editor) {
        handlers.put(editor, handler)?.takeIf { it !== handler }?.accept()
    }

    /**
     * Runs a lens clicked in editor on the editor's stream.
     */
    fun onLens(editor: Editor, lens: ProtocolCodeLens) {
        handlers[editor]?.onLens(lens.command)
    }
}
