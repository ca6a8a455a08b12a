// Stand-in for the analytics sink the plugin's Sensors Analytics SDK sends to: it takes the SDK's
// batches (a form with `data_list`, base64 of the JSON array, gzipped when `gzip=1`) and keeps the events.
package servers

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URLDecoder
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class AnalyticsSink {
    val events = CopyOnWriteArrayList<JsonObject>()

    private fun receive(call: Call): Answer {
        val form = call.text.split("&").associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bytes = Base64.getDecoder().decode(form.getValue("data_list"))
        val json = if (form["gzip"] == "1") GZIPInputStream(bytes.inputStream()).readBytes().decodeToString() else bytes.decodeToString()
        for (event in JsonParser.parseString(json).asJsonArray.map { it.asJsonObject }) {
            events += event
            println("analytics: event ${event.get("event")?.asString} of ${event.get("distinct_id")?.asString} ${event.getAsJsonObject("properties")}")
        }
        return ok("")
    }

    fun routes(): Map<String, (Call) -> Answer?> = mapOf("POST /sa" to ::receive)
}
