// Stand-in for the IntelliJ Platform's container helpers: a Java stream over an array.
package com.intellij.util.containers

import java.util.Arrays
import java.util.stream.Stream

fun <T> Array<T>.stream(): Stream<T> = Arrays.stream(this)
