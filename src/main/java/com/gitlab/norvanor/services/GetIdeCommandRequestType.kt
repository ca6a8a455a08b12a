/*
 * Gson type token for PostIdeRequest wrapping CoderiderClient.GetIdeCommandRequest; subclassing
 * keeps the type argument available at runtime.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.client.CoderiderClient
import com.gitlab.norvanor.client.PostIdeRequest
import com.google.gson.reflect.TypeToken

class GetIdeCommandRequestType : TypeToken<PostIdeRequest<CoderiderClient.GetIdeCommandRequest>>()
