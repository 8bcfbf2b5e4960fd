package com.telsaria.studio.intellij.ui.locmessage;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.ex.EditorEx;

import org.jetbrains.annotations.NotNull;

/**
 * Context-menu action of a message value editor: hides the template prompt that EditorPromptManager
 * shows in an empty editor. The prompt shows again when the editor loses focus while still empty.
 */
class PromptManagerAction extends AnAction {

    PromptManagerAction() {
        super("Hide Prompt");
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabled(e.getData(CommonDataKeys.EDITOR) instanceof EditorEx);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        if (editor instanceof EditorEx) {
            ((EditorEx) editor).setPrefixTextAndAttributes(null, null);
        }
    }
}
