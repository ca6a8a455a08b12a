/*
 * Server discovery message, tagged "loginServerDiscovery", carrying one backend server.
 */
package com.gitlab.norvanor.common

data class LoginServerDiscovery(
    var type: String = "loginServerDiscovery",
    var server: BackendServer,
): ExtensionMessage()
