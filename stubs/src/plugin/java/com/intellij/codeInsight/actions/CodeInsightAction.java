// Stand-in for IntelliJ's com.intellij.codeInsight.actions.CodeInsightAction (IDE platform, not in
// kotlin-compiler), borrowed by family f for the Kotlin generate actions: an action that runs its
// handler on an editor's file (actionPerformedImpl: the file of the editor's document, when the action
// is valid for it, inside a command, and in a write action when the handler asks for one). The event of
// this tree's AnAction carries no project or editor yet, so actionPerformed and update do nothing here.
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public abstract class CodeInsightAction extends AnAction {

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }

    public void update(@NotNull AnActionEvent e) {
    }

    public void actionPerformedImpl(@NotNull Project project, @NotNull Editor editor) {
        PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        if (file == null || !isValidForFile(project, editor, file)) {
            return;
        }
        CodeInsightActionHandler handler = getHandler();
        Runnable run = () -> handler.invoke(project, editor, file);
        CommandProcessor.getInstance().executeCommand(project, () -> {
            if (handler.startInWriteAction()) {
                ApplicationManager.getApplication().runWriteAction(run);
            } else {
                run.run();
            }
        }, getCommandName(), null);
    }

    protected String getCommandName() {
        return getClass().getSimpleName();
    }

    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        return true;
    }

    @NotNull
    protected abstract CodeInsightActionHandler getHandler();
}
