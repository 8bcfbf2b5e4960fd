/*
 * Shows a prompt as prefix text while the editor is empty, hiding it on focus and restoring it on
 * blur if the document is still empty.
 */
package com.telsaria.studio.intellij.ui.locmessage;

import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.ex.FocusChangeListener;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

class EditorPromptManager implements FocusChangeListener {

    private String prompt;
    private EditorEx myEditor;

    EditorPromptManager(String prompt, EditorEx editor, Disposable disposable) {
        this.prompt = prompt;
        this.myEditor = editor;

        // Shows the prompt at once for an empty editor, before any focus event arrives.
        setPromptIfNeeded();
        myEditor.addFocusListener(this, disposable);
    }

    @Override
    public void focusGained(@NotNull Editor editor) {
        // Clears unconditionally, so typed text never appears after the prompt.
        myEditor.setPrefixTextAndAttributes(null, null);
    }

    @Override
    public void focusLost(@NotNull Editor editor) {
        setPromptIfNeeded();
    }

    private void setPromptIfNeeded() {
        // Only zero-length text counts as empty; a lone space keeps the prompt hidden.
        if (StringUtils.isEmpty(myEditor.getDocument().getText())) {
            myEditor.setPrefixTextAndAttributes(prompt, ConsoleViewContentType.USER_INPUT.getAttributes());
        }
    }
}
