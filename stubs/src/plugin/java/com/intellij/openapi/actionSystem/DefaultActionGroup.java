// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.DefaultActionGroup (not in
// kotlin-compiler): an action group that holds the child actions its callers add, in order.
package com.intellij.openapi.actionSystem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Children sit in a plain list, and add takes any action, the group itself and repeats included,
 * unlike the platform's group, which rejects adding itself and reports an action added twice.
 */
public class DefaultActionGroup extends ActionGroup {
    private final List<AnAction> children = new ArrayList<>();

    public DefaultActionGroup() {
    }

    public DefaultActionGroup(@NotNull AnAction... actions) {
        this(Arrays.asList(actions));
    }

    public DefaultActionGroup(@NotNull List<? extends AnAction> actions) {
        addAll(actions);
    }

    public DefaultActionGroup(@Nullable String name, @NotNull List<? extends AnAction> actions) {
        this(name, false);
        addAll(actions);
    }

    public DefaultActionGroup(@Nullable String shortName, boolean popup) {
        super(shortName, popup);
    }

    public DefaultActionGroup(@Nullable String text, @Nullable String description, @Nullable Icon icon) {
        super(text, description, icon);
    }

    public final void add(@NotNull AnAction action) {
        children.add(action);
    }

    public final void addAll(@NotNull List<? extends AnAction> actions) {
        children.addAll(actions);
    }

    public final void addAll(@NotNull AnAction... actions) {
        children.addAll(Arrays.asList(actions));
    }

    public final void addAll(@NotNull ActionGroup group) {
        children.addAll(Arrays.asList(group.getChildren(null)));
    }

    public final void addSeparator() {
        add(Separator.getInstance());
    }

    public final void addSeparator(@Nullable String separatorText) {
        add(new Separator(separatorText));
    }

    public final void addAction(@NotNull AnAction action) {
        add(action);
    }

    public final void remove(@NotNull AnAction action) {
        children.remove(action);
    }

    public final void removeAll() {
        children.clear();
    }

    @NotNull
    @Override
    public AnAction[] getChildren(@Nullable AnActionEvent e) {
        return children.toArray(EMPTY_ARRAY);
    }
}
