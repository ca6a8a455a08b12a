package com.gitlab.norvanor.autocomplete

import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.config.CockpitProjectSettings
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch

/**
 * Collects autocompletion requests, debounces them and hands the
 * latest one to the AutocompleteService of the editor's project.
 */
object AutocompleteTrigger {
    /**
     * SupervisorJob keeps the scope alive when one launched coroutine fails.
     */
    private val codeCompletionCoroutineScope =
        CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * The replayed request reaches the collector even when emitted before it started; the
     * one-slot buffer lets emit return before collection.
     */
    private val autoCompletionFlow = MutableSharedFlow<AutoCompletionRequest>(
        replay = 1,
        extraBufferCapacity = 1
    )

    init {
        startAutoCompletionListener()
    }

    fun startAutoCompletionListener() {
        codeCompletionCoroutineScope.launch {
            // Only a request followed by a quiet interval gets through, and a newer one cancels
            // the completion still running. The interval is read once, here.
            autoCompletionFlow
                .debounce(CockpitConfiguration.getInstance().state.codeCompletionDebounceInterval)
                .collectLatest { request ->
                    triggerAutoCompletion(request)
                }
        }
    }
    // queues a completion request; unset options come from the settings
    fun launchAutoCompletion(
        editor: Editor,
        psiFile: PsiFile,
        shouldDoMultiline: Boolean = CockpitConfiguration.getInstance().state.shouldDoMultiline,
        shouldDoEnhance: Boolean = editor.project?.let {
            CockpitProjectSettings.getInstance(it).state.useCodeRagEnhanceCodeCompletion
        } ?: false
    ) {
        val request =
            AutoCompletionRequest(editor, psiFile, shouldDoMultiline = shouldDoMultiline, shouldDoEnhance = shouldDoEnhance)
        codeCompletionCoroutineScope.launch {
            autoCompletionFlow.emit(request)
        }
    }
}
