// Stand-in for the IntelliJ Platform's StatusBarWidget: a status bar entry that presents a text.
package com.intellij.openapi.wm;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.ui.popup.JBPopup;

public interface StatusBarWidget extends Disposable {
    String ID();

    default WidgetPresentation getPresentation() {
        return null;
    }

    default void install(StatusBar statusBar) {
    }

    @Override
    default void dispose() {
    }

    interface WidgetPresentation {
        default String getTooltipText() {
            return null;
        }
    }

    interface TextPresentation extends WidgetPresentation {
        String getText();
    }

    interface MultipleTextValuesPresentation extends WidgetPresentation {
        String getSelectedValue();

        default JBPopup getPopup() {
            return null;
        }
    }
}
