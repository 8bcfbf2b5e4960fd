/*
 * Offers a Generate action that hands its work to GenerateBackendEventHandlerHandler, for
 * managed-bean classes in projects where platform_7_0_plus holds. update keeps the base class's
 * availability logic and then sets the event icon.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.insight.GenerateBackendEventHandlerHandler;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.intellij.codeInsight.generation.actions.BaseGenerateAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public class GenerateBackendEventHandlerAction extends BaseGenerateAction {

    public GenerateBackendEventHandlerAction() {
        super(new GenerateBackendEventHandlerHandler());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        e.getPresentation().setIcon(CubaIcons.EVENT_ICON);
    }

    @Override
    protected boolean isValidForClass(PsiClass targetClass) {
        // The base check runs first, so the managed-bean and platform lookups are reached only for
        // classes it accepts.
        return super.isValidForClass(targetClass)
                && FilesFilterUtil.isManagedBean(targetClass.getContainingFile())
                && PlatformVersion.platform_7_0_plus(targetClass.getProject());
    }
}
