// Stand-in for the IntelliJ Platform's GotItTooltip: a one-time hint; showing it reports its header and text, once per id.
package com.intellij.ui

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.popup.Balloon
import java.awt.Component
import java.awt.Point
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent

class GotItTooltip(private val id: String, private val text: String, parentDisposable: Disposable?) {
    private var header = ""

    fun withHeader(header: String): GotItTooltip = apply { this.header = header }

    fun withPosition(position: Balloon.Position): GotItTooltip = this

    fun show(component: JComponent, pointProvider: (Component, Balloon) -> Point) {
        if (shown.add(id)) start.Host.report("Got it [$header] $text")
    }

    private companion object {
        val shown: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}
