/*
 * Captures PostIdeRequest<GetCommandsRequest> as a full generic type so Gson can deserialize its
 * inner payload.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.client.GetCommandsRequest
import com.gitlab.norvanor.client.PostIdeRequest
import com.google.gson.reflect.TypeToken

class GetCommandsRequestType : TypeToken<PostIdeRequest<GetCommandsRequest>>()
