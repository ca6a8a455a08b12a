/*
 * Defines three fixed platform choices, ordered local, maas, server by ordinal.
 */
package com.gitlab.norvanor.common

enum class PLATFORM {
    local,
    maas,
    server;
}
