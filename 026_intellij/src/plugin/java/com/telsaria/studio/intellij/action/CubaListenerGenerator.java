package com.telsaria.studio.intellij.action;

import com.telsaria.studio.intellij.action.events.BackendEventHandlerGenerator;
import com.intellij.codeInsight.CodeInsightActionHandler;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The work of AddBackendEventHandlerAction: the class at the caret gets the event handler chosen in
 * the wizard of its language's BackendEventHandlerGenerator.
 */
public class CubaListenerGenerator implements CodeInsightActionHandler {

    @Override
    public void invoke(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        PsiClass targetClass = PsiTreeUtil.getParentOfType(file.findElementAt(editor.getCaretModel().getOffset()), PsiClass.class);
        if (targetClass == null) {
            return;
        }
        BackendEventHandlerGenerator generator = BackendEventHandlerGenerator.Companion.getInstance(targetClass);
        if (generator != null) {
            generator.showWizardAndGenerate(editor, targetClass);
        }
    }

    /**
     * The wizard is a modal dialog, so the generator opens its own write commands.
     */
    @Override
    public boolean startInWriteAction() {
        return false;
    }
}
