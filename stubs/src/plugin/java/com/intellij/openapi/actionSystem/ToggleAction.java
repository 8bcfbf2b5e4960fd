// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ToggleAction (not in kotlin-compiler): an
// action with the callers' isSelected/setSelected state, which performing it flips; the host's popup
// menus show it as a check box item.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ToggleAction extends AnAction {
    public ToggleAction() {
    }

    public ToggleAction(@Nullable String text) {
        super(text);
    }

    public ToggleAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public abstract boolean isSelected(@NotNull AnActionEvent e);

    public abstract void setSelected(@NotNull AnActionEvent e, boolean state);

    @Override
    public final void actionPerformed(@NotNull AnActionEvent e) {
        setSelected(e, !isSelected(e));
    }
}
