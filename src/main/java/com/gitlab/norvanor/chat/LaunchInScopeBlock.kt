/*
 * Holds a suspend block to run later in a supplied coroutine scope.
 */
package com.gitlab.norvanor.chat

import kotlinx.coroutines.CoroutineScope

class LaunchInScopeBlock(private val block: suspend CoroutineScope.() -> Unit) {
    suspend fun execute(scope: CoroutineScope) = block(scope)
}
