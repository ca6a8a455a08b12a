// The start's side of the stand-ins: what the typed commands feed in and what the start prints.
package start

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque

object Host {
    /** Answers for the next dialogs, in order, given by the `answer` command. */
    val dialogAnswers = ConcurrentLinkedDeque<String>()

    /** Instances of plugin.xml's extensions by element name (actionPromoter, fileEditorProvider), for stand-ins that consult them. */
    val extensions = ConcurrentHashMap<String, MutableList<Any>>()

    /** Every line the stand-ins report (dialogs shown, notifications), printed by the start. */
    fun report(line: String) = println(line)

    /** A failure the host caught and went on from: one line on standard output, the stack trace on standard error. */
    fun error(where: String, e: Throwable?) {
        println("error: $where: $e")
        e?.printStackTrace()
    }
}
