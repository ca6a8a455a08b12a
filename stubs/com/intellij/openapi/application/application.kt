// Stand-in for the IntelliJ Platform's Kotlin helpers for the application: invokeLater, runReadAction and the EDT dispatcher.
package com.intellij.openapi.application

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlin.coroutines.CoroutineContext

fun invokeLater(runnable: () -> Unit) = ApplicationManager.getApplication().invokeLater(runnable)

fun <T> runReadAction(runnable: () -> T): T = runnable()

val Dispatchers.EDT: CoroutineContext
    get() = Dispatchers.Swing
