/*
 * Offers integer addition and square root as langchain4j tools for model calls.
 */
package com.gitlab.norvanor.llmClient

import dev.langchain4j.agent.tool.Tool
import kotlin.math.sqrt

class Calculator {

    @Tool
    fun add(a: Int, b: Int): Double {
        return a.toDouble() + b
    }

    @Tool
    fun squareRoot(x: Double): Double {
        return sqrt(x)
    }
}
