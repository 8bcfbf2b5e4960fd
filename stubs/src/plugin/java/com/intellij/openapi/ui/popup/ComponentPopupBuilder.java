// Stand-in for IntelliJ's com.intellij.openapi.ui.popup.ComponentPopupBuilder (not in kotlin-compiler):
// builds a popup around the caller's component.
package com.intellij.openapi.ui.popup;

import java.awt.Color;

import javax.swing.JComponent;

import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.Nullable;

public class ComponentPopupBuilder {
    private final JComponent content;
    private final JComponent preferredFocus;
    private String title;

    ComponentPopupBuilder(JComponent content, @Nullable JComponent preferredFocus) {
        this.content = content;
        this.preferredFocus = preferredFocus;
    }

    public ComponentPopupBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * This setter and every one below it ignore their argument and only return the builder, while
     * IntelliJ's builder applies each setting to the popup it creates.
     */
    public ComponentPopupBuilder setProject(@Nullable Project project) {
        return this;
    }

    public ComponentPopupBuilder setModalContext(boolean modal) {
        return this;
    }

    public ComponentPopupBuilder setRequestFocus(boolean requestFocus) {
        return this;
    }

    public ComponentPopupBuilder setCancelKeyEnabled(boolean enabled) {
        return this;
    }

    public ComponentPopupBuilder setBorderColor(Color color) {
        return this;
    }

    public ComponentPopupBuilder setMovable(boolean movable) {
        return this;
    }

    public ComponentPopupBuilder setResizable(boolean resizable) {
        return this;
    }

    public JBPopup createPopup() {
        return new JBPopupFactory.SwingPopup(content, preferredFocus, title, null, null);
    }
}
