/*
 * A second Gson type token capturing the same CustomQuery type.
 */
package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.CustomQuery
import com.google.gson.reflect.TypeToken

class CustomQueryTypeTwo : TypeToken<CustomQuery>()
