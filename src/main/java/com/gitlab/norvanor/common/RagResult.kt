/*
 * A question with its RAG context text; either field may be null.
 */
package com.gitlab.norvanor.common

data class RagResult(val question: String?, val ragContext: String?)
