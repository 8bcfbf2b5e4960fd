// Stand-in for IntelliJ's com.intellij.ui.messages.JBMacMessages (not in kotlin-compiler): a message
// dialog (a Swing option pane) with the code's buttons; answers the index of the button chosen, -1 when
// closed. The "do not ask" option is taken as an Object: its type (DialogWrapper.DoNotAskOption) is not
// in DialogWrapper's stand-in, and the callers pass null.
package com.intellij.ui.messages;

import java.awt.Window;

import javax.swing.JOptionPane;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JBMacMessages {
    private static final JBMacMessages INSTANCE = new JBMacMessages();

    @NotNull
    public static JBMacMessages getInstance() {
        return INSTANCE;
    }

    public int showMessageDialog(@NotNull String title, String message, @NotNull String[] buttons,
                                 boolean errorStyle, @Nullable Window window, int defaultOptionIndex,
                                 int focusedOptionIndex, @Nullable Object doNotAskDialogOption) {
        return JOptionPane.showOptionDialog(window, message, title, JOptionPane.DEFAULT_OPTION,
                errorStyle ? JOptionPane.ERROR_MESSAGE : JOptionPane.QUESTION_MESSAGE, null, buttons,
                defaultOptionIndex >= 0 && defaultOptionIndex < buttons.length ? buttons[defaultOptionIndex] : null);
    }
}
