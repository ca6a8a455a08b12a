// Stand-in for the IntelliJ Platform's JBPopupFactory: makes balloons and action popups; choosing an action performs it.
package com.intellij.openapi.ui.popup;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.MessageType;

import javax.swing.JComponent;
import javax.swing.event.HyperlinkListener;
import java.util.ArrayList;
import java.util.List;

/**
 * Balloons become reported text prefixed with the message type, and the hyperlink listener is
 * ignored; action popups list the group's children by template text.
 */
public class JBPopupFactory {
    private static final JBPopupFactory instance = new JBPopupFactory();

    public static JBPopupFactory getInstance() {
        return instance;
    }

    public BalloonBuilder createHtmlTextBalloonBuilder(String htmlContent, MessageType messageType, HyperlinkListener listener) {
        return new BalloonBuilder("[" + messageType + "] " + htmlContent);
    }

    public ComponentPopupBuilder createComponentPopupBuilder(JComponent content, JComponent preferableFocusComponent) {
        return new ComponentPopupBuilder(content, preferableFocusComponent);
    }

    /**
     * The selection aid and showDisabledActions are ignored. Choosing an item calls the action's
     * actionPerformed directly with a new event.
     */
    public ListPopup createActionGroupPopup(String title, ActionGroup actionGroup, DataContext dataContext,
                                            ActionSelectionAid aid, boolean showDisabledActions) {
        AnActionEvent event = AnActionEvent.createFromDataContext("popup", null, dataContext);
        AnAction[] actions = actionGroup.getChildren(event);
        List<String> items = new ArrayList<>();
        for (AnAction action : actions) items.add(action.getTemplatePresentation().getText());
        return new ListPopup(title, items, i -> actions[i].actionPerformed(
                AnActionEvent.createFromDataContext("popup", actions[i].getTemplatePresentation().clone(), dataContext)));
    }

    public enum ActionSelectionAid { NUMBERING, ALPHA_NUMBERING, SPEEDSEARCH, MNEMONICS }
}
