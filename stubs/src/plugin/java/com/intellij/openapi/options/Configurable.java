// Stand-in for IntelliJ's com.intellij.openapi.options.Configurable (not in kotlin-compiler): a
// settings page the code implements: its name, its component, and whether, how and from what it is
// saved.
package com.intellij.openapi.options;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public interface Configurable {
    String getDisplayName();

    @Nullable
    JComponent createComponent();

    boolean isModified();

    void apply() throws ConfigurationException;

    default void reset() {
    }

    default void disposeUIResource() {
    }

    @Nullable
    default String getHelpTopic() {
        return null;
    }
}
