/*
 * Offers a Generate action backed by JavaGenerateInstallDelegateHandler. It applies the same rules
 * as the event handler action: an editable Java or Groovy file, a class under the caret, a screen
 * controller, and platform_7_0_plus. The icon is built once in a static field and set on every
 * update.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.action.install.JavaGenerateInstallDelegateHandler;
import com.intellij.codeInsight.generation.actions.BaseGenerateAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.ui.SizedIcon;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class GenerateInstallDelegateAction extends BaseGenerateAction {
    /**
     * Wraps the built-in overridden-method icon at a fixed 16 by 16 pixels for the menu entry.
     */
    private static final Icon OVERRIDDEN_METHOD = new SizedIcon(AllIcons.General.OverridenMethod, 16, 16);

    public GenerateInstallDelegateAction() {
        super(new JavaGenerateInstallDelegateHandler());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        e.getPresentation().setIcon(OVERRIDDEN_METHOD);
    }

    @Override
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        // Files that are neither Java nor Groovy are turned away before any class lookup is
        // attempted.
        if (!(file instanceof PsiJavaFile || file instanceof GroovyFile)) {
            return false;
        }
        if (file instanceof PsiCompiledElement) {
            return false;
        }

        // Without a class at the caret the action stays unavailable, because isValidForClass is
        // never reached.
        PsiClass aClass = getTargetClass(editor, file);
        return aClass != null && isValidForClass(aClass);
    }

    @Override
    protected boolean isValidForClass(PsiClass targetClass) {
        // Because && stops at the first false, the controller and version checks run only after
        // the base check accepts the class.
        return super.isValidForClass(targetClass)
                && CubaWindows.isScreenController(targetClass)
                && PlatformVersion.platform_7_0_plus(targetClass.getProject());
    }
}
