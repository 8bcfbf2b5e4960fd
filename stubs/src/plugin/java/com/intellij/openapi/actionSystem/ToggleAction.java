// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.ToggleAction (not in kotlin-compiler): an
// action that flips the callers' isSelected/setSelected state when performed and shows it in its presentation.
package com.intellij.openapi.actionSystem;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ToggleAction extends AnAction implements Toggleable {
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
        boolean state = !isSelected(e);
        setSelected(e, state);
        Toggleable.setSelected(e.getPresentation(), state);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        Toggleable.setSelected(e.getPresentation(), isSelected(e));
    }
}
