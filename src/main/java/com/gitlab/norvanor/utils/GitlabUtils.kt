package com.gitlab.norvanor.utils

import com.google.gson.JsonObject

/**
 * Wraps text in a Markdown code block, tagged with lang when given, e.g. packCode(diff, "diff").
 */
fun packCode(text: String, lang: String = ""): String = "```$lang\n$text\n```"

/**
 * Cache key of a merge request in its REST form: project id and iid, e.g. "12!3".
 */
fun restMrKey(issuable: JsonObject): String = "${issuable.get("project_id").asString}!${issuable.get("iid").asString}"
