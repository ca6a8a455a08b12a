/*
 * Gson type token for PostIdeRequest<PostIdeCommandCreateRequest>, keeping the generic argument
 * for deserialization.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.client.PostIdeCommandCreateRequest
import com.gitlab.norvanor.client.PostIdeRequest
import com.google.gson.reflect.TypeToken

class PostIdeCommandCreateRequestType : TypeToken<PostIdeRequest<PostIdeCommandCreateRequest>>()
