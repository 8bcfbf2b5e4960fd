// Stand-in for IntelliJ's com.intellij.openapi.actionSystem.EmptyAction (not in kotlin-compiler): an
// action that does nothing, and wrappers (wrap, MyDelegatingAction) that take another action's
// presentation and shortcuts and pass update and actionPerformed on to it.
package com.intellij.openapi.actionSystem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmptyAction extends AnAction {
    public EmptyAction() {
    }

    public EmptyAction(@Nullable String text, @Nullable String description, @Nullable javax.swing.Icon icon) {
        super(text, description, icon);
    }

    @NotNull
    public static AnAction wrap(@NotNull AnAction action) {
        return action instanceof ActionGroup ? new DelegatingActionGroup((ActionGroup) action) : new MyDelegatingAction(action);
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        e.getPresentation().setEnabledAndVisible(false);
    }

    public static class MyDelegatingAction extends AnAction {
        @NotNull
        private final AnAction delegate;

        public MyDelegatingAction(@NotNull AnAction action) {
            delegate = action;
            copyFrom(action);
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            delegate.actionPerformed(e);
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            delegate.update(e);
        }

        @NotNull
        @Override
        public ActionUpdateThread getActionUpdateThread() {
            return delegate.getActionUpdateThread();
        }

        @Override
        public boolean isDumbAware() {
            return delegate.isDumbAware();
        }
    }

    /**
     * Only children and update go to the wrapped group; the update thread and dumb awareness stay
     * this class's defaults rather than the wrapped group's.
     */
    private static final class DelegatingActionGroup extends ActionGroup {
        private final ActionGroup delegate;

        DelegatingActionGroup(@NotNull ActionGroup group) {
            delegate = group;
            copyFrom(group);
            setPopup(group.isPopup());
        }

        @NotNull
        @Override
        public AnAction[] getChildren(@Nullable AnActionEvent e) {
            return delegate.getChildren(e);
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            delegate.update(e);
        }
    }
}
