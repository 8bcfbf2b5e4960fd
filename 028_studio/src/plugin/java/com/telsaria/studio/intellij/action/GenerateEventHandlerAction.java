/*
 * Offers a Generate action backed by JavaEventHandlerGenerator, for screen controller classes in
 * projects where platform_7_0_plus holds. The base action calls isValidForFile to decide
 * availability. The override here limits that to editable Java or Groovy sources, then passes the
 * class under the caret to isValidForClass.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.events.JavaEventHandlerGenerator;
import com.intellij.codeInsight.generation.actions.BaseGenerateAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class GenerateEventHandlerAction extends BaseGenerateAction {

    public GenerateEventHandlerAction() {
        super(new JavaEventHandlerGenerator());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        e.getPresentation().setIcon(CubaIcons.EVENT_ICON);
    }

    @Override
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        if (!(file instanceof PsiJavaFile || file instanceof GroovyFile)) {
            return false;
        }
        // A compiled element is rejected even when it passes the language test, so generation is
        // never offered on compiled classes.
        if (file instanceof PsiCompiledElement) {
            return false;
        }

        // getTargetClass resolves the class at the editor caret; a null result, for example a
        // caret outside any class, disables the action.
        PsiClass aClass = getTargetClass(editor, file);
        return aClass != null && isValidForClass(aClass);
    }

    @Override
    protected boolean isValidForClass(PsiClass targetClass) {
        return super.isValidForClass(targetClass)
                && CubaWindows.isScreenController(targetClass)
                && PlatformVersion.platform_7_0_plus(targetClass.getProject());
    }
}
