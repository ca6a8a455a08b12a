/*
 * Type token that gives Gson the full CustomQuery type for deserialization.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.CustomQuery
import com.google.gson.reflect.TypeToken

class CustomQueryTypeOne : TypeToken<CustomQuery>()
