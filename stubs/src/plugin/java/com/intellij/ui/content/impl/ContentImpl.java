// Stand-in for IntelliJ's com.intellij.ui.content.impl.ContentImpl (not in kotlin-compiler): a tool window's content: it holds the code's component, its name and flags.
package com.intellij.ui.content.impl;

import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.ui.content.Content;

import javax.swing.JComponent;

public class ContentImpl extends UserDataHolderBase implements Content {
    private final JComponent component;
    private final String displayName;
    private final boolean lockable;
    private boolean closeable = true;
    private JComponent preferredFocusableComponent;

    public ContentImpl(JComponent component, String displayName, boolean isLockable) {
        this.component = component;
        this.displayName = displayName;
        this.lockable = isLockable;
    }

    @Override
    public JComponent getComponent() {
        return component;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    public boolean isLockable() {
        return lockable;
    }

    public boolean isCloseable() {
        return closeable;
    }

    @Override
    public void setCloseable(boolean closeable) {
        this.closeable = closeable;
    }

    public JComponent getPreferredFocusableComponent() {
        return preferredFocusableComponent != null ? preferredFocusableComponent : component;
    }

    @Override
    public void setPreferredFocusableComponent(JComponent component) {
        this.preferredFocusableComponent = component;
    }
}
