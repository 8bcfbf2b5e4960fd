package com.telsaria.studio.intellij.ui.locmessage;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.ex.EditorEx;

import org.jetbrains.annotations.NotNull;

/**
 * Context-menu action of a message value editor: breaks the value after each escaped line break
 * ("\n") with a line continuation, so that every line of the message stands on a line of its own.
 * The value keeps its meaning: a properties reader joins continued lines.
 */
class PrettifyValueAction extends AnAction {

    private final EditorEx editor;

    PrettifyValueAction(EditorEx editor) {
        super("Prettify");
        this.editor = editor;
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        String text = editor.getDocument().getText();
        e.getPresentation().setEnabled(!prettify(text).equals(text));
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Document document = editor.getDocument();
        String text = prettify(document.getText());
        WriteCommandAction.runWriteCommandAction(editor.getProject(), () -> document.setText(text));
    }

    /**
     * Appends a continuation ("\" and a line break) to each "\n" escape that does not already end
     * its line or the value.
     */
    private static String prettify(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        int i = 0;
        while (i < value.length()) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                sb.append(c).append(next);
                i += 2;
                boolean atLineEnd = i >= value.length()
                        || value.startsWith("\\\n", i) || value.charAt(i) == '\n';
                if (next == 'n' && !atLineEnd) {
                    sb.append("\\\n");
                }
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }
}
