package com.telsaria.studio.intellij.ui.appcomponents;

import com.intellij.ui.JBColor;

import java.awt.Color;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * The groups of the Installed tab: the add-ons the dialog is about to install, update or
 * uninstall, and the installed ones, from the marketplace or from other repositories.
 */
public enum InstalledGroup {
    INSTALLING("Installing", JBColor.GRAY),
    UPDATING("Updating", JBColor.GRAY),
    UNINSTALLING("Uninstalling", JBColor.GRAY),
    INSTALLED_FROM_MARKETPLACE("Installed from Marketplace", null),
    INSTALLED_FROM_CUSTOM_REPO("Installed from Custom Repositories", null);

    final String myLabel;
    @Nullable
    final Color myForegroundColor;
    @Nullable
    final Icon myIcon;

    InstalledGroup(String label, @Nullable Color foregroundColor) {
        myLabel = label;
        myForegroundColor = foregroundColor;
        myIcon = null;
    }
}
