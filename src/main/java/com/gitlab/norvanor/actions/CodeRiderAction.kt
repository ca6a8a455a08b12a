package com.gitlab.norvanor.actions

/**
 * Used as a marker interface to indicate that an action benefits from increased
 * priority.
 *
 * See [CodeRiderActionPromoter].
 */
interface CodeRiderAction
