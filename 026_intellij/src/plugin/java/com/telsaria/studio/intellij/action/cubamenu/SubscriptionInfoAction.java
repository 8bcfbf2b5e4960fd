/*
 * Menu action that opens the license dialog for the current project. Its title comes from the
 * resource bundle and its icon from the menu icon set.
 */
package com.telsaria.studio.intellij.action.cubamenu;

import com.telsaria.studio.backend.msg.AppResourceBundle;
import com.telsaria.studio.intellij.CubaIcons;
import com.telsaria.studio.intellij.action.CubaProjectAction;
import com.telsaria.studio.intellij.ui.license.LicenseManager;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;

public class SubscriptionInfoAction extends CubaProjectAction {

    public SubscriptionInfoAction() {
        // Title and icon are fixed here.
        super(AppResourceBundle.message("SubscriptionInfoAction.title"), CubaIcons.Menu.SubscriptionInfo);
    }

    @Override
    protected void doActionPerformed(@NotNull AnActionEvent e, @NotNull Project project) {
        LicenseManager.showLicenseDialog(project);
    }
}
