// Stand-in for IntelliJ's com.intellij.ui.content.Content (not in kotlin-compiler): a tool window's content: the component the code adds, with its name and flags.
package com.intellij.ui.content;

import com.intellij.openapi.util.UserDataHolder;

import javax.swing.JComponent;

public interface Content extends UserDataHolder {
    JComponent getComponent();

    String getDisplayName();

    void setCloseable(boolean closeable);

    void setPreferredFocusableComponent(JComponent component);
}
