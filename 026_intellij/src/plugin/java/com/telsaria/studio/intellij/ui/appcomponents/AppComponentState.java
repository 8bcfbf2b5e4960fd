package com.telsaria.studio.intellij.ui.appcomponents;

/**
 * Where an add-on stands in the add-ons dialog: pending one of the dialog's changes, installed in
 * the project, or not installed.
 */
public enum AppComponentState {
    PENDING_FOR_INSTALL,
    PENDING_FOR_UNINSTALL,
    PENDING_FOR_UPDATE,
    INSTALLED,
    NON_INSTALLED
}
