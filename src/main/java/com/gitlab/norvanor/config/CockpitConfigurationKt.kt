@file:JvmName("CockpitConfigurationKt")

package com.gitlab.norvanor.config

import com.gitlab.norvanor.common.Rag
import com.gitlab.norvanor.common.RagSelectItem

/**
 * path fills both path and filePath, and the item is always marked as in the plugin list.
 */
fun Rag.toRagSelectItem(): RagSelectItem {
    return RagSelectItem(
        path = this.path,
        filePath = this.path,
        inPluginList = true,
        status = this.status,
        projectId = this.projectId,
        name = this.name,
        kbType = this.kbType
    )
}

/**
 * Only these five fields are copied; any other Rag field takes the constructor's value.
 */
fun Rag.toRagStatus(): Rag {
    return Rag(
        projectId = this.projectId,
        status = this.status,
        path = this.path,
        name = this.name,
        kbType = this.kbType
    )
}
