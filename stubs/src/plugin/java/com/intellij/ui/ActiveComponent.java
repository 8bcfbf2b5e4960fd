// Stand-in for IntelliJ's com.intellij.ui.ActiveComponent (not in kotlin-compiler): a component that can be
// switched active or inactive.
package com.intellij.ui;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;

public interface ActiveComponent {
    void setActive(boolean active);

    @NotNull
    JComponent getComponent();
}
