/*
 * Lets the user pick a class in a popup, asks ArtifactGenerator for that class's logging script
 * and inserts the script at the caret. The popup runs first and outside any write action, and only
 * the final insertion is wrapped in a write action.
 */
package com.telsaria.studio.intellij.action.insight;

import com.telsaria.studio.intellij.generator.ArtifactGenerator;
import com.telsaria.studio.intellij.ui.ChooseClassPopup;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class GenerateEntityLogInsightHandler implements CodeInsightActionHandler {
    @Override
    public void invoke(@NotNull final Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        ChooseClassPopup classPopup = new ChooseClassPopup(project);
        classPopup.setTitle("Choose Entity Class to Generate DDL For");
        classPopup.show();
        // A cancelled popup or an empty selection ends the action without touching the editor.
        if (!classPopup.isOK()) {
            return;
        }

        PsiClass psiClass = classPopup.getSelectedClass();
        if (psiClass == null) {
            return;
        }

        ArtifactGenerator generator = new ArtifactGenerator(psiClass, project, "");

        String ddl = generator.generateLoggingScript();
        // A null script means nothing is inserted, so the document stays unchanged.
        if (ddl != null) {
            writeContent(editor, ddl);
        }
    }

    private void writeContent(final Editor editor, final String ddl) {
        // Document changes need a write action, and because startInWriteAction returns false the
        // handler has to request one itself here.
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
            @Override
            public void run() {
                // Inserts the script at the caret position.
                // replaceString of the empty range for insertString, which kotlin-compiler's Document lacks
                int offset = editor.getCaretModel().getOffset();
                editor.getDocument().replaceString(offset, offset, ddl);
            }
        });
    }

    @Override
    public boolean startInWriteAction() {
        // The class popup runs outside a write action; only the insertion takes one.
        return false;
    }
}
