/*
 * Gson type token for PostIdeRequest<PutIdeCommandUpdateRequest>, keeping the generic argument for
 * deserialization.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.client.PostIdeRequest
import com.gitlab.norvanor.client.PutIdeCommandUpdateRequest
import com.google.gson.reflect.TypeToken

class PutIdeCommandUpdateRequestType : TypeToken<PostIdeRequest<PutIdeCommandUpdateRequest>>()
