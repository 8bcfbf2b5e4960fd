// Stand-in for IntelliJ's com.intellij.openapi.wm.impl.ToolWindowImpl (not in kotlin-compiler): a tool window: the content manager that holds what the code adds, its anchor, availability and visibility; show and activate make it visible when it is available and run the code's callback.
package com.intellij.openapi.wm.impl;

import com.intellij.openapi.actionSystem.ActionGroup;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.content.ContentManager;
import com.intellij.ui.content.impl.ContentManagerImpl;

import java.util.List;

import javax.swing.Icon;
import javax.swing.JComponent;

/**
 * State lives only in fields here, and isDisposed always gives false, unlike IntelliJ, where a
 * tool window reports true once it has been disposed.
 */
public class ToolWindowImpl implements ToolWindowEx {
    private final ToolWindowManagerImpl manager;
    private final String id;
    private final ContentManager contentManager = new ContentManagerImpl();
    private ToolWindowAnchor anchor;
    private boolean available = true;
    private boolean visible;
    private boolean splitMode;
    private boolean autoHide;
    private Icon icon;
    private List<AnAction> titleActions = List.of();
    private ActionGroup gearActions;

    ToolWindowImpl(ToolWindowManagerImpl manager, String id, ToolWindowAnchor anchor) {
        this.manager = manager;
        this.id = id;
        this.anchor = anchor;
    }

    public String getId() {
        return id;
    }

    @Override
    public ContentManager getContentManager() {
        return contentManager;
    }

    @Override
    public JComponent getComponent() {
        return contentManager.getComponent();
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void setAvailable(boolean available, Runnable runnable) {
        this.available = available;
        if (!available) {
            visible = false;
        }
        manager.stateChanged();
        run(runnable);
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void show(Runnable runnable) {
        if (available) {
            visible = true;
            manager.stateChanged();
        }
        run(runnable);
    }

    /**
     * Activation here only shows the window: autoFocusContents and forced are ignored and no focus
     * is requested, unlike IntelliJ, which also focuses the window; setUseLastFocusedOnActivation
     * likewise has no effect.
     */
    @Override
    public void activate(Runnable runnable, boolean autoFocusContents, boolean forced) {
        show(runnable);
    }

    @Override
    public ToolWindowAnchor getAnchor() {
        return anchor;
    }

    @Override
    public void setAnchor(ToolWindowAnchor anchor, Runnable runnable) {
        this.anchor = anchor;
        manager.stateChanged();
        run(runnable);
    }

    @Override
    public boolean isSplitMode() {
        return splitMode;
    }

    @Override
    public void setSplitMode(boolean split, Runnable runnable) {
        this.splitMode = split;
        manager.stateChanged();
        run(runnable);
    }

    @Override
    public void setIcon(Icon icon) {
        this.icon = icon;
    }

    public Icon getIcon() {
        return icon;
    }

    @Override
    public void setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
    }

    @Override
    public boolean isDisposed() {
        return false;
    }

    @Override
    public void setTitleActions(AnAction... actions) {
        this.titleActions = List.of(actions);
    }

    @Override
    public void setAdditionalGearActions(ActionGroup additionalGearActions) {
        this.gearActions = additionalGearActions;
    }

    /** A tool window here has no width of its own: nothing to stretch. */
    @Override
    public void stretchWidth(int value) {
    }

    @Override
    public void setUseLastFocusedOnActivation(boolean focus) {
    }

    private static void run(Runnable runnable) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
