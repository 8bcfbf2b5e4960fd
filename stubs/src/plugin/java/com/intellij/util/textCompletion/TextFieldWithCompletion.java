// Stand-in for IntelliJ's com.intellij.util.textCompletion.TextFieldWithCompletion (not in
// kotlin-compiler): an editor text field holding the initial value over its own document; the host offers no
// completion popup.
package com.intellij.util.textCompletion;

import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;

import org.jetbrains.annotations.NotNull;

public class TextFieldWithCompletion extends EditorTextField {
    public TextFieldWithCompletion(@NotNull Project project, @NotNull TextCompletionProvider provider, @NotNull String value,
                                   boolean oneLineMode, boolean autoPopup, boolean forceAutoPopup, boolean showHint) {
        super(value, project, null);
        setOneLineMode(oneLineMode);
    }
}
