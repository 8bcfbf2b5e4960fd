// Stand-in for IntelliJ's com.intellij.ui.JBIntSpinner (not in kotlin-compiler): a Swing spinner over
// whole numbers between a minimum and a maximum.
package com.intellij.ui;

import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

public class JBIntSpinner extends JSpinner {
    public JBIntSpinner(int value, int minValue, int maxValue) {
        this(value, minValue, maxValue, 1);
    }

    public JBIntSpinner(int value, int minValue, int maxValue, int stepSize) {
        super(new SpinnerNumberModel(value, minValue, maxValue, stepSize));
    }

    public int getNumber() {
        return ((Number) getValue()).intValue();
    }

    public void setNumber(int number) {
        setValue(number);
    }
}
