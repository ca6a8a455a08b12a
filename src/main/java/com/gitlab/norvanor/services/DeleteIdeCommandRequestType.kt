/*
 * Gson type token for PostIdeRequest of DeleteIdeCommandRequest, so the generic argument survives
 * type erasure.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.client.DeleteIdeCommandRequest
import com.gitlab.norvanor.client.PostIdeRequest
import com.google.gson.reflect.TypeToken

class DeleteIdeCommandRequestType : TypeToken<PostIdeRequest<DeleteIdeCommandRequest>>()
