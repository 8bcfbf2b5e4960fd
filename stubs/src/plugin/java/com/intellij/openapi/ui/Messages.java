// Stand-in for IntelliJ's com.intellij.openapi.ui.Messages (IDE platform, not in kotlin-compiler):
// only showDialog and getQuestionIcon, as plain Swing option dialogs and the look and feel's icon.
package com.intellij.openapi.ui;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.jetbrains.annotations.Nullable;

public class Messages {
    /**
     * Asks with the given buttons (an '&' marks a mnemonic in IntelliJ's labels and is dropped here).
     * Returns the index of the chosen button, or -1 when the dialog was closed.
     */
    public static int showDialog(String message, String title, String[] options, int defaultOptionIndex,
                                 @Nullable Icon icon) {
        String[] labels = new String[options.length];
        for (int i = 0; i < options.length; i++) {
            labels[i] = options[i].replace("&", "");
        }
        Object initial = defaultOptionIndex >= 0 && defaultOptionIndex < labels.length ? labels[defaultOptionIndex] : null;
        return JOptionPane.showOptionDialog(null, message, title, JOptionPane.DEFAULT_OPTION,
                JOptionPane.QUESTION_MESSAGE, icon, labels, initial);
    }

    public static Icon getQuestionIcon() {
        return UIManager.getIcon("OptionPane.questionIcon");
    }
}
