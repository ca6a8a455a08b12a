package com.gitlab.norvanor.services

/**
 * The page's window.initialData: where its assets are and who is signed in.
 */
data class WebviewData(val webviewsAssetsUri: String, val loggedInUser: String?)
