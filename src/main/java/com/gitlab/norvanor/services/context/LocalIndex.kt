package com.gitlab.norvanor.services.context

import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.util.elementType

object LocalIndex {

    // Create a set of PSI element names that represent method calls for various languages.
    private val methodCallNameSet = setOf(
        "METHOD_CALL_EXPRESSION",
        "CALL_EXPRESSION",
        "JSCallExpression",
        "Py:CALL_EXPRESSION"
    )

    /**
     * Main function to find method references and definitions in a given file and editor.
     * This function should return a list of PsiElements that are referenced or defined by the method under the cursor.
     */
    fun findMethodReferencesAndDefinitions(editor: Editor, psiFile: PsiFile): List<PsiElement> {
        // Null when no PSI leaf sits at the caret, which yields an empty list.
        val elementAtCaret = getElementAtCaret(editor, psiFile)
        val functionCalls = mutableListOf<PsiElement>()

        // Find the function call at the caret, if any, and add it to the list
        elementAtCaret?.let { element ->
            getFunctionCall(element)?.let {
                // This call can be collected again as a sibling; duplicates are removed only after
                // resolving.
                functionCalls.add(it)
            }
            // Find all the function calls inside the function and add them to the list
            functionCalls.addAll(getSiblingFunctionCalls(element))
        }

        // Resolve the references of the function calls and collect the resolved elements in a list
        val references = functionCalls.mapNotNull {
            // Each call's first child carries the reference; calls that do not resolve are dropped
            // by mapNotNull.
            it.firstChild.reference?.resolve()
        }

        // Remove duplicates by converting the list to a set and then back to a list
        return references.toSet().toList()
    }




    /**
     * Utility function to print the tree of children of a given PsiElement.
     */
    fun printAllChildren(element: PsiElement, indent: String = "") {
        // Each line holds the element's full text, so a parent's text repeats all its children.
        println("${indent}${element.javaClass.simpleName}: ${element.text}")
        element.children.forEach { child ->
            printAllChildren(child, "$indent  ")
        }
    }


    /**
     * Helper function to get the PsiElement at the caret position in the editor.
     * @param editor The IDE editor.
     * @param psiFile The PSI file of the current document.
     * @return The PsiElement at the caret position, or null if not found.
     */
    fun getElementAtCaret(editor: Editor, psiFile: PsiFile): PsiElement? {
        // Only the primary caret's offset is used.
        val caretOffset = editor.caretModel.offset
        return psiFile.findElementAt(caretOffset)
    }

    /**
     * Helper function to find the closest parent PsiElement containing a method call, if any.
     * @param element The initial PsiElement to search from.
     * @return The closest parent PsiElement containing a method call, or null if not found.
     */
    private fun getFunctionCall(element: PsiElement): PsiElement? {
        var currentElement: PsiElement? = element

        // Traverse the PSI tree upwards until we find a method call element or reach the top
        while (currentElement != null) {
            val elementType = currentElement.elementType

            // Types are matched by their string name so one set covers several languages; a null
            // type never matches.
            if (elementType?.toString() in methodCallNameSet) {
                return currentElement
            }

            // Climbs until the parent is null; the nearest enclosing call wins.
            currentElement = currentElement.parent
        }

        // If no parent PsiElement containing a method call is found, return null
        return null
    }

    /**
     * Helper function to find PsiElements containing method calls that are siblings of the initial PsiElement.
     * @param element The initial PsiElement to search from.
     * @return A list of PsiElements containing method calls that are siblings of the initial PsiElement.
     */
    private fun getSiblingFunctionCalls(element: PsiElement): List<PsiElement> {
        // The parent's children include the caret element itself, so calls under it are gathered
        // too.
        val parent = element.parent ?: return emptyList() // Return early if there's no parent
        return parent.children.flatMap {
            getChildFunctionCalls(it)
        } // Flattening the nested lists
    }

    /**
     * Helper function to find PsiElements containing method calls within the initial PsiElement and its descendants.
     * @param element The initial PsiElement to search from.
     * @return A list of PsiElements containing method calls within the initial PsiElement and its descendants.
     */
    private fun getChildFunctionCalls(element: PsiElement): List<PsiElement> {
        val functionCalls = mutableListOf<PsiElement>() // Mutable list to store function calls
        collectFunctionCalls(element, functionCalls) // Recursively collect the function calls
        return functionCalls
    }

    /**
     * Helper function to recursively collect function calls from a PsiElement and its children.
     * @param element The PsiElement to search for function calls.
     * @param functionCalls A mutable list to accumulate function calls.
     */
    private fun collectFunctionCalls(
        element: PsiElement,
        functionCalls: MutableList<PsiElement>
    ) {
        val elementType = element.elementType
        // The element is added before its children, so outer calls precede nested ones.
        if (elementType?.toString() in methodCallNameSet) {
            functionCalls.add(element)
        }
        // Recursion depth equals the subtree depth.
        element.children.forEach {
            collectFunctionCalls(it, functionCalls)
        }
    }


    // It should return the list of PSI elements that are referenced by the method under the cursor, which be not in the same file.
    // The elements are converted to strings and then joined into a single string.
    fun findMethodReferencesAndDefinitionsString(editor: Editor, psiFile: PsiFile): String {
        val elements = findMethodReferencesAndDefinitions(editor, psiFile)

        // Comparison is by reference; an element whose containing file is null passes the filter.
        val relevantElements = elements.filter {
            val elementContainingFile = it.containingFile

            // Keep only elements from other files
            elementContainingFile != psiFile
        }


        // Texts are joined with no separator, and a null text adds nothing.
        return relevantElements.joinToString("") {
            it.text ?: ""

        }
    }



}
