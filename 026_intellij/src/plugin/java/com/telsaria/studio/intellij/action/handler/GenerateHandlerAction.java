/*
 * Offers handler generation from the editor's generate menu. It is enabled only in editable Java
 * or Groovy source files whose target class passes the base checks, is a screen controller and
 * belongs to a project on platform 7.0 or later. The constructor wires in the Java handler that
 * does the actual work.
 */
package com.telsaria.studio.intellij.action.handler;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.SBaseGenerateAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiCompiledElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.ui.SizedIcon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.plugins.groovy.lang.psi.GroovyFile;

public class GenerateHandlerAction extends SBaseGenerateAction {

    /**
     * The event icon is scaled to 16x16 pixels so it fits the menu row.
     */
    private final SizedIcon ICON = new SizedIcon(CubaIcons.EVENT_ICON, 16, 16);

    public GenerateHandlerAction() {
        super(new JavaGenerateHandlerActionHandler());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The base presentation is updated first, so the icon set afterwards is not overwritten by
        // it.
        super.update(e);
        e.getPresentation().setIcon(ICON);
    }

    @Override
    protected boolean isValidForFile(@NotNull Project project, @NotNull Editor editor, @NotNull PsiFile file) {
        if (file instanceof PsiJavaFile || file instanceof GroovyFile) {
            // Compiled PSI, such as class files, has no editable text to generate into.
            if (file instanceof PsiCompiledElement) {
                return false;
            }

            // When no class can be found at the caret, the result is null and the action is
            // disabled.
            PsiClass targetClass = getTargetClass(editor, file);
            return targetClass != null && isValidForClass(targetClass);
        }

        return false;
    }

    @Override
    protected boolean isValidForClass(PsiClass targetClass) {
        // The cheap base check runs first; the controller and platform checks only run for classes
        // that pass it.
        return super.isValidForClass(targetClass)
                && CubaWindows.isScreenController(targetClass)
                && PlatformVersion.platform_7_0_plus(targetClass.getProject());
    }
}
