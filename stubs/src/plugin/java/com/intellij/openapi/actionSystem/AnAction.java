// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.AnAction (IDE platform, not in
// kotlin-compiler): an action with its template presentation and shortcuts, which its callers look up,
// update and perform with an event. A shortcut set registered on a component performs the action with
// the component's data context (DataManager).
package com.intellij.openapi.actionSystem;

import com.intellij.ide.DataManager;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.util.Disposer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.KeyStroke;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Keeps the template presentation and shortcut set in plain fields; registerCustomShortcutSet
 * binds each keyboard shortcut's first key stroke through the component's Swing input and action
 * maps, with one action-map key per action.
 */
public abstract class AnAction {
    public static final AnAction[] EMPTY_ARRAY = new AnAction[0];

    private final Presentation templatePresentation = new Presentation();
    private ShortcutSet shortcutSet = new CustomShortcutSet(Shortcut.EMPTY_ARRAY);

    public AnAction() {
    }

    public AnAction(@Nullable Icon icon) {
        this(null, null, icon);
    }

    public AnAction(@Nullable String text) {
        this(text, null, null);
    }

    public AnAction(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        templatePresentation.setText(text);
        templatePresentation.setDescription(description);
        templatePresentation.setIcon(icon);
    }

    public abstract void actionPerformed(@NotNull AnActionEvent e);

    /** Sets the event's presentation up before the action is shown or performed; the default leaves it. */
    public void update(@NotNull AnActionEvent e) {
    }

    public void beforeActionPerformedUpdate(@NotNull AnActionEvent e) {
        update(e);
    }

    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        return ActionUpdateThread.BGT;
    }

    @NotNull
    public final Presentation getTemplatePresentation() {
        return templatePresentation;
    }

    @Nullable
    public final String getTemplateText() {
        return templatePresentation.getText();
    }

    public boolean displayTextInToolbar() {
        return false;
    }

    /** Whether the action asks to be performed inside a transaction; the host performs none. */
    public boolean startInTransaction() {
        return false;
    }

    public boolean isDumbAware() {
        return this instanceof DumbAware;
    }

    public final void copyFrom(@NotNull AnAction sourceAction) {
        templatePresentation.copyFrom(sourceAction.getTemplatePresentation());
        shortcutSet = sourceAction.shortcutSet;
    }

    @NotNull
    public final ShortcutSet getShortcutSet() {
        return shortcutSet;
    }

    public final void setShortcutSet(@NotNull ShortcutSet shortcutSet) {
        this.shortcutSet = shortcutSet;
    }

    public final void registerCustomShortcutSet(@NotNull ShortcutSet shortcutSet, @Nullable JComponent component) {
        this.shortcutSet = shortcutSet;
        if (component == null) {
            return;
        }
        String key = "AnAction@" + System.identityHashCode(this);
        // Second key strokes get no binding here, so a two-stroke shortcut fires on its first
        // stroke alone, unlike the platform, which waits for the second; non-keyboard shortcuts
        // are dropped.
        for (Shortcut shortcut : shortcutSet.getShortcuts()) {
            if (shortcut instanceof KeyboardShortcut) {
                KeyStroke stroke = ((KeyboardShortcut) shortcut).getFirstKeyStroke();
                component.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(stroke, key);
            }
        }
        component.getActionMap().put(key, new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent event) {
                DataContext context = DataManager.getInstance().getDataContext(component);
                AnActionEvent e = AnActionEvent.createFromAnAction(AnAction.this, null, ActionPlaces.UNKNOWN, context);
                ActionManager.performIfEnabled(AnAction.this, e);
            }
        });
    }

    public final void registerCustomShortcutSet(@NotNull ShortcutSet shortcutSet, @Nullable JComponent component,
                                                @Nullable Disposable parentDisposable) {
        registerCustomShortcutSet(shortcutSet, component);
        if (component != null && parentDisposable != null) {
            Disposer.register(parentDisposable, () -> unregisterCustomShortcutSet(component));
        }
    }

    public final void registerCustomShortcutSet(int keyCode, int modifiers, @Nullable JComponent component) {
        registerCustomShortcutSet(new CustomShortcutSet(KeyStroke.getKeyStroke(keyCode, modifiers)), component);
    }

    public final void unregisterCustomShortcutSet(@NotNull JComponent component) {
        component.getActionMap().remove("AnAction@" + System.identityHashCode(this));
    }

    @Override
    public String toString() {
        return String.valueOf(templatePresentation.getText());
    }
}
