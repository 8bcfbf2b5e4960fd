package com.telsaria.studio.intellij.ui.appcomponents;

/**
 * The state of an installed add-on's list cell: installed, or pending one of the dialog's changes.
 */
enum ComponentStatus {
    INSTALLED(false),
    PENDING_INSTALL(true),
    PENDING_UPDATE(true),
    PENDING_UNINSTALL(true);

    final boolean isPending;

    ComponentStatus(boolean isPending) {
        this.isPending = isPending;
    }
}
