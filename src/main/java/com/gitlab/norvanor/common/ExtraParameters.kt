/*
 * The extra field of ChatRequest is written with the RaccoonCodeSnippet shape.
 */
package com.gitlab.norvanor.common

typealias ExtraParameters = RaccoonCodeSnippet
