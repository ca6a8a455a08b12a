// Stand-in for the IntelliJ Platform's JBIntSpinner: a spinner of whole numbers within bounds.
package com.intellij.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JBIntSpinner extends JSpinner {
    public JBIntSpinner(int value, int minValue, int maxValue) {
        super(new SpinnerNumberModel(value, minValue, maxValue, 1));
    }

    public int getNumber() {
        return ((Number) getValue()).intValue();
    }
}
