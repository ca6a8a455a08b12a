/*
 * Extension message pairing default and user model configs, typed "modelConfig".
 */
package com.gitlab.norvanor.common

data class ModelConfigReq(
    var type: String = "modelConfig",
    val defaultModelConfig: CRApiModelConfig,
    val userModelConfig: UserModelConfig,
): ExtensionMessage()
