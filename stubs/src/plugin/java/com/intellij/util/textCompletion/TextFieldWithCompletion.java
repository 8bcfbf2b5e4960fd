// Stand-in for IntelliJ's com.intellij.util.textCompletion.TextFieldWithCompletion (not in
// kotlin-compiler): a plain text field holding the initial value; the host offers no completion popup.
package com.intellij.util.textCompletion;

import javax.swing.JTextField;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class TextFieldWithCompletion extends JTextField {
    public TextFieldWithCompletion(@NotNull Project project, @NotNull TextCompletionProvider provider, @NotNull String value,
                                   boolean oneLineMode, boolean autoPopup, boolean forceAutoPopup, boolean showHint) {
        super(value);
    }
}
