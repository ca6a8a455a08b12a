package com.gitlab.norvanor.common

/**
 * An issueMrGetIssue / issueMrGetDiff request from the webview.
 */
typealias CustomQuery = CommandRequest<IssueDiffParams>
