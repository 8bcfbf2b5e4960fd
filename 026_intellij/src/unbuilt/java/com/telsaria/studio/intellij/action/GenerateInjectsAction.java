/*
 * Editor generate action that inserts injections through its handler. It is offered for screen
 * controller classes and classes annotated as Spring beans.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class GenerateInjectsAction extends SBaseGenerateAction {

    public GenerateInjectsAction() {
        super(new GenerateInjectsHandler());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        // Setting the icon after super.update means it is reapplied on each update, whatever the
        // superclass did to the presentation.
        e.getPresentation().setIcon(AllIcons.ToolbarDecorator.Import);
    }

    @Override
    protected boolean isValidForClass(PsiClass pc) {
        // The superclass check must pass first, and then the class must be either a screen
        // controller or a Spring bean.
        return super.isValidForClass(pc)
                && (CubaWindows.isScreenController(pc)
                || SpringUtils.isAnnotatedAsBean(pc));
    }

    /**
     * Rejects files that own no classes and compiled class files before resolving the target class
     * from the editor and file. Returns false when no target class is found.
     */
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        if (!(file instanceof PsiClassOwner)) {
            return false;
        }

        if (file instanceof PsiCompiledElement) {
            return false;
        }

        PsiClass targetClass = getTargetClass(editor, file);
        if (targetClass == null) {
            return false;
        }

        return isValidForClass(targetClass);
    }

}
