/*
 * Marks a reference as a function or class target.
 */
package com.gitlab.norvanor.psi

enum class ReferenceType {
    METHOD, CLASS
}
