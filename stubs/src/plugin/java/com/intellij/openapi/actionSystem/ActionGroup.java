// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ActionGroup (not in kotlin-compiler): an
// action that holds child actions (getChildren), shown by the host's toolbars and menus, as a popup or inline.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ActionGroup extends AnAction {
    private boolean popup;

    public ActionGroup() {
    }

    public ActionGroup(@Nullable String shortName, boolean popup) {
        super(shortName);
        this.popup = popup;
    }

    public ActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    @NotNull
    public abstract AnAction[] getChildren(@Nullable AnActionEvent e);

    /** A group does nothing on its own: its children are performed. */
    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }

    public boolean isPopup() {
        return popup;
    }

    public void setPopup(boolean popup) {
        this.popup = popup;
    }

    public boolean hideIfNoVisibleChildren() {
        return false;
    }
}
