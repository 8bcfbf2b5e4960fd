/*
 * Offers a Generate action backed by GenerateInjectsHandler, shown with the import icon, for
 * classes that are either screen controllers or annotated as Spring beans. Unlike the event
 * handler actions, the file test accepts any class-owning source and no platform version check
 * applies.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.intellij.action.insight.GenerateInjectsHandler;
import com.telsaria.studio.intellij.spring.SpringUtils;
import com.intellij.codeInsight.generation.actions.BaseGenerateAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiClassOwner;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class GenerateInjectsAction extends BaseGenerateAction {

    public GenerateInjectsAction() {
        super(new GenerateInjectsHandler());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        e.getPresentation().setIcon(AllIcons.ToolbarDecorator.Import);
    }

    @Override
    protected boolean isValidForClass(PsiClass psiClass) {
        // The base check must pass; after that, either the screen-controller test or the bean
        // annotation is enough.
        return super.isValidForClass(psiClass)
                && (CubaWindows.isScreenController(psiClass) || SpringUtils.isAnnotatedAsBean(psiClass));
    }

    @Override
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // Any PsiClassOwner passes, not only Java or Groovy files; compiled elements are still
        // excluded below.
        if (!(file instanceof PsiClassOwner)) {
            return false;
        }
        if (file instanceof PsiCompiledElement) {
            return false;
        }

        PsiClass aClass = getTargetClass(editor, file);
        return aClass != null && isValidForClass(aClass);
    }
}
