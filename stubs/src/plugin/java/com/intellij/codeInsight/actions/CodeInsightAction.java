// Stand-in for IntelliJ's com.intellij.codeInsight.actions.CodeInsightAction (not in kotlin-compiler): an editor action that runs its handler on the editor's file (in a write command when the handler asks).
package com.intellij.codeInsight.actions;

import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public abstract class CodeInsightAction extends AnAction {

    @NotNull
    protected abstract CodeInsightActionHandler getHandler();

    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        return true;
    }

    /** Runs the handler on the editor's file, when the action is valid for it. */
    public void actionPerformedImpl(@NotNull Project project, Editor editor) {
        if (editor == null) {
            return;
        }
        PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
        PsiFile file = documentManager.getPsiFile(editor.getDocument());
        if (file == null || !isValidForFile(project, editor, file)) {
            return;
        }
        documentManager.commitAllDocuments();
        CodeInsightActionHandler handler = getHandler();
        if (handler.startInWriteAction()) {
            WriteCommandAction.runWriteCommandAction(project, getCommandName(), null, () -> handler.invoke(project, editor, file));
        } else {
            handler.invoke(project, editor, file);
        }
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        if (project != null) {
            actionPerformedImpl(project, e.getData(CommonDataKeys.EDITOR));
        }
    }

    /** Enabled, as in the IDE, where the event gives an editor of a file that the action is valid for. */
    public void update(@NotNull AnActionEvent e) {
        Project project = e.getProject();
        Editor editor = e.getData(CommonDataKeys.EDITOR);
        PsiFile file = project == null || editor == null ? null : PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
        e.getPresentation().setEnabled(file != null);
        if (file != null) {
            update(e.getPresentation(), project, editor, file);
        }
    }

    /** The name of the command the handler runs in. */
    protected String getCommandName() {
        return getClass().getSimpleName();
    }

    protected void update(@NotNull Presentation presentation, @NotNull Project project,
                          @NotNull Editor editor, @NotNull PsiFile file) {
        presentation.setEnabled(isValidForFile(project, editor, file));
    }
}
