// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionToolbar (not in kotlin-compiler): a
// toolbar made by ActionManager.createActionToolbar that shows a group's actions as buttons.
package com.intellij.openapi.actionSystem;

import java.awt.Dimension;
import java.util.List;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ActionToolbar {
    int NOWRAP_LAYOUT_POLICY = 0;

    Dimension DEFAULT_MINIMUM_BUTTON_SIZE = new Dimension(25, 25);
    Dimension NAVBAR_MINIMUM_BUTTON_SIZE = new Dimension(20, 20);

    @NotNull
    JComponent getComponent();

    /** The component whose data context (DataManager) the toolbar's actions are performed with. */
    void setTargetComponent(@Nullable JComponent component);

    void setLayoutPolicy(int layoutPolicy);

    void setReservePlaceAutoPopupIcon(boolean reserve);

    void setOrientation(int orientation);

    @NotNull
    ActionGroup getActionGroup();

    /** The actions the toolbar shows. */
    @NotNull
    List<AnAction> getActions();

    /** Makes the buttons again from the actions' current presentations. */
    void updateActionsImmediately();
}
