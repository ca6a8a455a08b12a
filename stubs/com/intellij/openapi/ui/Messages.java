// Stand-in for the IntelliJ Platform's Messages: modal dialogs; each reports what it shows and takes its answer from the start's queue (none: cancel).
package com.intellij.openapi.ui;

import com.intellij.openapi.project.Project;
import start.Host;

import javax.swing.Icon;

/**
 * Each dialog writes its title and message to the host's report instead of showing a modal window,
 * and the asking ones take their answer from the host's queue of dialog answers.
 */
public class Messages {
    public static final int YES = 0;
    public static final int NO = 1;

    /**
     * These give null here, where the platform gives its standard icons.
     */
    public static Icon getInformationIcon() {
        return null;
    }

    public static Icon getErrorIcon() {
        return null;
    }

    public static Icon getQuestionIcon() {
        return null;
    }

    public static void showMessageDialog(Project project, String message, String title, Icon icon) {
        Host.INSTANCE.report("Dialog [" + title + "] " + message);
    }

    public static void showMessageDialog(String message, String title, Icon icon) {
        showMessageDialog(null, message, title, icon);
    }

    public static void showErrorDialog(Project project, String message, String title) {
        showMessageDialog(project, message, title, null);
    }

    public static void showErrorDialog(String message, String title) {
        showMessageDialog(null, message, title, null);
    }

    public static int showYesNoDialog(String message, String title, Icon icon) {
        String answer = Host.INSTANCE.getDialogAnswers().pollFirst();
        // Only "yes" or "y", in any case, counts as Yes; any other answer, or an empty queue,
        // counts as No.
        boolean yes = "yes".equalsIgnoreCase(answer) || "y".equalsIgnoreCase(answer);
        Host.INSTANCE.report("Dialog [" + title + "] " + message + " -> " + (yes ? "Yes" : "No"));
        return yes ? YES : NO;
    }

    public static String showInputDialog(Project project, String message, String title, Icon icon) {
        String answer = Host.INSTANCE.getDialogAnswers().pollFirst();
        Host.INSTANCE.report("Dialog [" + title + "] " + message + " -> " + (answer == null ? "Cancel" : answer));
        return answer;
    }
}
