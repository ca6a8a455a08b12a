package com.gitlab.norvanor.services

import com.gitlab.norvanor.common.GetResponse
import com.gitlab.norvanor.utils.sendToWebview
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import com.intellij.ui.jcef.JBCefBrowser
import java.io.File

/**
 * The page's key/value storage, kept in one JSON file in the config directory so it outlives
 * reloads and restarts. Each setItem, getItem or removeItem is answered with "<command>Response"
 * carrying the key's value (null when absent) and the requestId.
 */
object StorageService {
    private val file = File(PathManager.getConfigPath(), "webview-storage.json")
    private val items: JsonObject by lazy {
        if (file.isFile) JsonParser.parseString(file.readText()).asJsonObject else JsonObject()
    }

    fun handleWebviewMessage(msg: String, webView: JBCefBrowser, project: Project) {
        val message = JsonParser.parseString(msg).asJsonObject
        val command = message["command"].asString
        val payload = message["payload"].asJsonObject
        val key = payload["key"].asString
        val value: JsonElement? = synchronized(items) {
            when (command) {
                "setItem" -> items.add(key, payload["value"])
                "removeItem" -> items.remove(key)
            }
            if (command != "getItem") {
                file.parentFile.mkdirs()
                file.writeText(Gson().toJson(items))
            }
            items[key]
        }
        sendToWebview(GetResponse("${command}Response", value, message["requestId"]?.asString), webView)
    }
}
