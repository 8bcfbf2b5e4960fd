// Stand-in for IntelliJ's com.intellij.ui.AnActionButton (not in kotlin-compiler): an action with a text,
// a description and an icon that a ToolbarDecorator shows as a toolbar button; it is enabled while it is
// set enabled and every updater the code adds says so.
package com.intellij.ui;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;

import org.jetbrains.annotations.NotNull;

public abstract class AnActionButton extends AnAction {
    private final List<AnActionButtonUpdater> updaters = new ArrayList<>();
    private String text;
    private String description;
    private Icon icon;
    private boolean enabled = true;
    private boolean visible = true;
    private JComponent contextComponent;

    public AnActionButton() {
    }

    public AnActionButton(String text) {
        this(text, null, null);
    }

    public AnActionButton(String text, Icon icon) {
        this(text, null, icon);
    }

    public AnActionButton(String text, String description, Icon icon) {
        this.text = text;
        this.description = description;
        this.icon = icon;
    }

    /**
     * Leaves the event's presentation untouched in this stub, unlike IntelliJ, where update sets
     * the button enabled and visible from its own state and its custom updaters; here that test is
     * made only by isEnabledFor.
     */
    public void update(@NotNull AnActionEvent e) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void addCustomUpdater(@NotNull AnActionButtonUpdater updater) {
        updaters.add(updater);
    }

    public JComponent getContextComponent() {
        return contextComponent;
    }

    public void setContextComponent(JComponent contextComponent) {
        this.contextComponent = contextComponent;
    }

    public String getText() {
        return text;
    }

    public String getDescription() {
        return description;
    }

    public Icon getIcon() {
        return icon;
    }

    boolean isEnabledFor(AnActionEvent e) {
        if (!isEnabled() || !visible) {
            return false;
        }
        for (AnActionButtonUpdater updater : updaters) {
            if (!updater.isEnabled(e)) {
                return false;
            }
        }
        return true;
    }
}
