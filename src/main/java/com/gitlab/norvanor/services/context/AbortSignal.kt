package com.gitlab.norvanor.services.context

/**
 * Tells a retrieval that its result is no longer wanted.
 */
class AbortSignal
