/*
 * Renders call references as XML-like blocks for prompts, with one file_path_info block per
 * reference inside a references_file_list wrapper.
 */
package com.gitlab.norvanor.chat

import com.gitlab.norvanor.psi.CallReference

/**
 * A definition referenced by generated code, as listed in a chat reply.
 */
typealias FileRef = CallReference

val refFormat = """
    <references_file_list>
        %s
    </references_file_list>
""".trimIndent()

val filePathInfoFormat = """
    <file_path_info>
        <file_path>%s</file_path>
        <range_start>%s</range_start>
        <range_end>%s</range_end>
    </file_path_info>
""".trimIndent()

fun formatFileRefInfo(references: List<CallReference>): String =
	refFormat.format(references
		.map { filePathInfoFormat.format(it.definitionFilePath, it.defineStartLine + 1, it.defineEndLine + 1) }
		.joinToString("\n"))
