package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.events.StudioInfoWindow;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

/**
 * Menu action with a title from AppResourceBundle that shows a StudioInfoWindow for the current
 * project.
 */
public class SubscriptionInfoAction extends CubaProjectAction {

    public SubscriptionInfoAction() {
        super(AppResourceBundle.message("SubscriptionInfoAction.title"), CubaIcons.Menu.SubscriptionInfo);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        StudioInfoWindow studioInfoWindow = new StudioInfoWindow(project);
        studioInfoWindow.show();
    }
}
