package com.gitlab.norvanor.client

/**
 * GET /api/v1/instruction/get answers one item of the instruction list.
 */
typealias GetIdeCommandResponse = GetIdeCommandListResponseItem
