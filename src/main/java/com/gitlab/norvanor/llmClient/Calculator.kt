package com.gitlab.norvanor.llmClient

import dev.langchain4j.agent.tool.Tool
import kotlin.math.sqrt

class Calculator {

    /**
     * a + b is computed as Int, so it can overflow before the conversion to Double.
     */
    @Tool
    fun add(a: Int, b: Int): Double {
        return (a + b).toDouble()
    }

    @Tool
    fun squareRoot(x: Double): Double {
        return sqrt(x)
    }
}
