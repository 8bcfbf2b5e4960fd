// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.Toggleable (not in kotlin-compiler): an action with a selected state, kept in its presentation.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;

public interface Toggleable {
    String SELECTED_PROPERTY = "selected";

    static boolean isSelected(@NotNull Presentation presentation) {
        return Boolean.TRUE.equals(presentation.getClientProperty(SELECTED_PROPERTY));
    }

    static void setSelected(@NotNull Presentation presentation, boolean selected) {
        presentation.putClientProperty(SELECTED_PROPERTY, selected);
    }
}
