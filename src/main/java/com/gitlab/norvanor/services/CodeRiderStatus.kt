package com.gitlab.norvanor.services

/**
 * What the status bar widget shows: login needed, idle and logged in, or waiting for a model.
 */
enum class CodeRiderStatus {
    NEEDS_LOGIN, LOGGED_IN, THINKING
}
