// Stand-in for the IntelliJ Platform's StatusBarEditorBasedWidgetFactory: a widget factory for widgets that follow the editor.
package com.intellij.openapi.wm.impl.status.widget;

import com.intellij.openapi.wm.StatusBarWidgetFactory;

public abstract class StatusBarEditorBasedWidgetFactory implements StatusBarWidgetFactory {
}
