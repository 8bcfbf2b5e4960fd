/*
 * Adds a generate action that builds listener code with CubaListenerGenerator and shows the event
 * icon. It is offered only for classes that pass the base check, sit in a file FilesFilterUtil
 * classifies as a managed bean, and belong to a project on platform 7.0 or later.
 */
package com.telsaria.studio.intellij.action;

import com.telsaria.studio.backend.util.PlatformVersion;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.ui.cubatree.FilesFilterUtil;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.psi.PsiClass;

import org.jetbrains.annotations.NotNull;

public class AddBackendEventHandlerAction extends SBaseGenerateAction {

    public AddBackendEventHandlerAction() {
        super(new CubaListenerGenerator());
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        // The base update runs first and decides enablement; the icon is then set each time the
        // action updates.
        super.update(e);
        e.getPresentation().setIcon(CubaIcons.EVENT_ICON);
    }

    @Override
    protected boolean isValidForClass(PsiClass pc) {
        return super.isValidForClass(pc)
                && FilesFilterUtil.isManagedBean(pc.getContainingFile())
                && PlatformVersion.platform_7_0_plus(pc.getProject());
    }
}
