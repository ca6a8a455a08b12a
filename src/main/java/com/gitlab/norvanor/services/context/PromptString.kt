/*
 * Wraps prompt text together with a set of reference strings, such as display paths or URIs, that
 * record where the text came from. Companion factories create instances seeded with those
 * references. Single-input transformations (slice, trim, split, lowercase) return new instances
 * carrying the same references. Concat, join and replace merge the references of every input.
 * Every method here builds its result through internalCreatePromptString, which copies the
 * references into the new instance's own private set, so no two instances share a mutable set.
 */
package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Document

class PromptString(val value: String) {
    /**
     * Only filled by internalCreatePromptString; no public method mutates an existing instance's
     * references.
     */
    private val _references = mutableSetOf<String>()
    /**
     * Returns a fresh copy, so changes made by a caller never reach the internal set.
     */
    val references: Set<String>
        get() = _references.toMutableSet()

    fun toStringValue(): String {
        return this.value
    }

    fun length(): Int {
        return value.length
    }

    /**
     * End is exclusive: "hello".slice(1, 3) gives "el". Indices outside the string make
     * String.slice throw.
     */
    fun slice(start: Int, end: Int): PromptString {
        return internalCreatePromptString(value.slice(start until end), _references)
    }

    fun trim(): PromptString {
        return internalCreatePromptString(value.trim(), _references)
    }

    fun trimEnd(): PromptString {
        return internalCreatePromptString(value.trimEnd(), _references)
    }

    fun indexOf(searchString: String, start: Int = 0): Int {
        return value.indexOf(searchString, start)
    }

    /**
     * Each part inherits all of the original's references, even parts that never contained the
     * referenced text.
     */
    fun split(separator: String): List<PromptString> {
        return value.split(separator).map { internalCreatePromptString(it, _references) }
    }

    /**
     * Uses Kotlin's lowercase(), which ignores the default locale.
     */
    fun toLocaleLowerCase(): PromptString {
        return internalCreatePromptString(value.lowercase(), _references)
    }

    /**
     * True when searchString occurs at or after position.
     */
    fun includes(searchString: String, position: Int = 0): Boolean {
        return this.value.indexOf(searchString, position) >= 0
    }

    fun concat(vararg promptStrings: PromptString): PromptString {
        val combinedValue = promptStrings.joinToString("") { it.toStringValue() }
        // The result's references are the union of this string's and the appended strings'.
        return internalCreatePromptString(this.value + combinedValue, (this._references + promptStrings.flatMap { it._references }).toMutableSet())
    }

    /**
     * Replaces every occurrence and adds the replacement's references, even if searchValue never
     * occurs.
     */
    fun replace(searchValue: String, replaceValue: PromptString): PromptString {
        return internalCreatePromptString(
            value.replace(searchValue, replaceValue.toStringValue()),
            (_references + replaceValue.references).toMutableSet()
        )
    }

    companion object {
        /**
         * The path itself becomes the only reference.
         */
        fun fromDisplayPath(file: String): PromptString {
            return internalCreatePromptString(file, mutableSetOf(file))
        }

        fun fromDocumentText(document: Document): PromptString {
            return internalCreatePromptString(document.text, mutableSetOf())
        }

        /**
         * The default applies only when the key is absent; an empty configured value is kept as
         * is.
         */
        fun fromConfig(config: Map<String, String>, path: String, defaultValue: String): PromptString {
            val value = config[path] ?: defaultValue
            return internalCreatePromptString(value, mutableSetOf())
        }

        fun join(promptStrings: List<PromptString>, boundary: PromptString): PromptString {
            val joinedValue = promptStrings.joinToString(boundary.toStringValue()) { it.toStringValue() }
            // The result's references are the union of the boundary's and the joined parts'.
            return internalCreatePromptString(joinedValue, (boundary._references + promptStrings.flatMap { it._references }).toMutableSet())
        }

        /**
         * Prefix, suffix and injectedPrefix all reference the same uri; a null injectedPrefix
         * stays null.
         */
        fun fromAutocompleteDocumentContext(
            docContext: DocumentContext,
            uri: String
        ): AutocompleteDocumentContextResult {
            val references = mutableSetOf(uri)
            return AutocompleteDocumentContextResult(
                prefix = internalCreatePromptString(docContext.prefix, references),
                suffix = internalCreatePromptString(docContext.suffix, references),
                injectedPrefix = docContext.injectedPrefix
                    ?.let { internalCreatePromptString(it, references) }
            )
        }

        /**
         * Content and the optional symbol both reference the snippet's uri.
         */
        fun fromAutocompleteContextSnippet(
            contextSnippet: AutocompleteContextSnippet
        ): AutocompleteContextSnippetResult {
            val references = mutableSetOf(contextSnippet.uri)
            return AutocompleteContextSnippetResult(
                content = internalCreatePromptString(contextSnippet.content, references),
                symbol = contextSnippet.symbol
                    ?.let { internalCreatePromptString(it, references) }
            )
        }

        /**
         * Copies each reference rather than storing the given set, so callers may pass one set to
         * several instances.
         */
        private fun internalCreatePromptString(value: String, references: MutableSet<String>): PromptString {
            return PromptString(value).apply {
                references.forEach { this._references.add(it) }
            }
        }
    }
}
