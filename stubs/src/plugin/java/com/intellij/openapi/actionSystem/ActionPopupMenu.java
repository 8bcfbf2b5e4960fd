// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionPopupMenu (not in kotlin-compiler): a
// popup menu made by ActionManager.createActionPopupMenu that shows a group's actions as menu items.
package com.intellij.openapi.actionSystem;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActionPopupMenu {
    @NotNull
    JPopupMenu getComponent();

    @NotNull
    String getPlace();

    @NotNull
    ActionGroup getActionGroup();

    /** The component whose data context (DataManager) the menu's actions are performed with. */
    void setTargetComponent(@Nullable JComponent component);

    @Nullable
    JComponent getTargetComponent();
}
