package com.gitlab.norvanor.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the block in a new coroutine launched in this scope
fun CoroutineScope.launchInIOScope(block: suspend CoroutineScope.() -> Unit) {
    // Runs on this scope's own dispatcher; nothing here switches to Dispatchers.IO.
    launch {
        block()
    }
}
