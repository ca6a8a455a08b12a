// Stand-in for the IntelliJ Platform's StatusBar: holds a project's widgets; their text is read when printed and reported when a widget is updated.
package com.intellij.openapi.wm;

import java.util.LinkedHashMap;
import java.util.Map;

public class StatusBar {
    private final Map<String, StatusBarWidget> widgets = new LinkedHashMap<>();

    public synchronized void addWidget(StatusBarWidget widget) {
        widgets.put(widget.ID(), widget);
        widget.install(this);
    }

    public void updateWidget(String id) {
        start.Host.INSTANCE.report("status bar: " + id + " = " + getWidgetTexts().get(id));
    }

    public synchronized StatusBarWidget getWidget(String id) {
        return widgets.get(id);
    }

    /** Stand-in: widget id -> the text the widget presents (text, selected value or tooltip). */
    public synchronized Map<String, String> getWidgetTexts() {
        Map<String, String> texts = new LinkedHashMap<>();
        widgets.forEach((id, widget) -> {
            StatusBarWidget.WidgetPresentation p = widget.getPresentation();
            texts.put(id, p instanceof StatusBarWidget.TextPresentation t ? t.getText()
                    : p instanceof StatusBarWidget.MultipleTextValuesPresentation m ? m.getSelectedValue()
                    : p == null ? null : p.getTooltipText());
        });
        return texts;
    }
}
