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

/**
 * Searches for the entity using popup and then creates DDL for it.
 */
public class GenerateTableDDLInsightHandler implements CodeInsightActionHandler {
    /**
     * Inserts the generated DDL at the caret. Nothing is inserted on cancel, when no class is
     * chosen, or when the script is null.
     */
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        ChooseClassPopup popup = new ChooseClassPopup(project);
        popup.setTitle("Choose entity class to generate DDL for");
        popup.show();
        if(popup.isOK()) {
            PsiClass clazz = popup.getSelectedClass();
            if(clazz == null) {
                return;
            }
            ArtifactGenerator artifactGenerator = new ArtifactGenerator(clazz, project, "");
            final String content = artifactGenerator.generateTableScript();
            if(content != null) {
                writeContent(editor, content);
            }
        }
    }

    private void writeContent(Editor editor, String content) {
        ApplicationManager.getApplication().runWriteAction(new Runnable() {

            @Override
            public void run() {
                // replaceString of the empty range for insertString, which kotlin-compiler's Document lacks
                int offset = editor.getCaretModel().getOffset();
                editor.getDocument().replaceString(offset, offset, content);
            }
        });
    }

    /**
     * false: the platform calls invoke outside a write action, so the popup is shown without it.
     */
    public boolean startInWriteAction() {
        return false;
    }


}
