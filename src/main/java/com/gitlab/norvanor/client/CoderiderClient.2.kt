package com.gitlab.norvanor.client

import com.gitlab.norvanor.actions.mainPanel
import com.gitlab.norvanor.config.CockpitConfiguration
import com.gitlab.norvanor.factories.updateCodeRiderStatus
import com.gitlab.norvanor.services.CodeRiderStatus
import com.gitlab.norvanor.toolWindow.cockpitToolWindowFactory
import com.gitlab.norvanor.toolWindow.projects
import com.intellij.util.containers.stream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import javax.swing.SwingUtilities
import okhttp3.MediaType.Companion.toMediaType

val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
var coderiderClient: CoderiderClient = CoderiderClient()

fun logout() {
    // Runs later on the Swing event thread, since it disposes a window and updates UI status.
    SwingUtilities.invokeLater {
        logUserOut()
        val window = SwingUtilities.getWindowAncestor(mainPanel)
        window?.dispose()
        updateCodeRiderStatus(CodeRiderStatus.NEEDS_LOGIN)
    }
}

fun logUserOut() {
    projects.stream().forEach { project ->
        cockpitToolWindowFactory?.needLogin(project)
    }

    with(CockpitConfiguration.instance.state) {
        gitlabAccessToken = null
        gitlabRefreshToken = null
        wingsToken = null
        userName = null
        userId = null
        gitlabAccessTokenExpiredAt = null
        wingsTokenExpiredAt = null
        coderiderAuthToken = null
        coderiderAuthTokenExpiredAt = null
        // The personal access token survives logout only when savePAT is set.
        if (!savePAT) {
            gitlabPAT = null
        }
    }
}


/**
 * Returns null when login is needed; refreshes when no token is stored or its expiry has passed.
 */
fun getCoderiderAuthToken(): String? {
    val currentDateTime = LocalDateTime.now()
    val formatter = DateTimeFormatter.ISO_DATE_TIME
    if (CockpitConfiguration.instance.needLogin()) {
        return null
    }
    if (CockpitConfiguration.instance.state.coderiderAuthToken == null) {
        coderiderClient.refreshMetaData()
    } else {
        // A null expiry never triggers a refresh; stored text must parse as an ISO date-time.
        val tokenExpiry = CockpitConfiguration.instance.state.coderiderAuthTokenExpiredAt?.let {
            LocalDateTime.parse(it, formatter)
        }
        if (tokenExpiry != null && currentDateTime.isAfter(tokenExpiry)) {
            coderiderClient.refreshMetaData()
        }
    }
    return CockpitConfiguration.instance.state.coderiderAuthToken
}
