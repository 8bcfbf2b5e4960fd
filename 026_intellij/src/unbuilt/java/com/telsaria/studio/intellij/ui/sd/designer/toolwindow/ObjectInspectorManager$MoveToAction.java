/*
 * Action that moves the manager's tool window to the opposite side. getAnchor maps the current
 * anchor to the target. update hides the action when there is no tool window, and otherwise sets
 * the matching icon and "Move to ..." text. actionPerformed re-anchors the window in split mode
 * and reopens the palette tool window if it was visible before the move.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.ToolWindowMoveAction;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class ObjectInspectorManager$MoveToAction extends AnAction {
    final ObjectInspectorManager manager;

    ObjectInspectorManager$MoveToAction(ObjectInspectorManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        ToolWindowMoveAction.Anchor anchor = getAnchor();
        if ((anchor == null) || (manager.toolWindow == null)) {
            return;
        }

        ToolWindow paletteToolWindow = ComponentPaletteManager.getInstance(manager.project).getToolWindow();

        // Read before setAnchor and setSplitMode run, so the palette is reopened according to its
        // state prior to the move.
        boolean isPaletteToolWindowVisible = manager.isShowPaletteWindow(paletteToolWindow);
        manager.toolWindow.setAnchor(anchor == ToolWindowMoveAction.Anchor.LeftBottom ? ToolWindowAnchor.LEFT : ToolWindowAnchor.RIGHT, null);
        manager.toolWindow.setSplitMode(true, null);
        if ((paletteToolWindow != null) && (isPaletteToolWindowVisible))
            paletteToolWindow.show(null);
    }

    @Override
    public void update(@NotNull AnActionEvent e) {
        super.update(e);
        Presentation presentation = e.getPresentation();
        ToolWindowMoveAction.Anchor anchor = getAnchor();
        if (anchor == null) {
            presentation.setVisible(false);
            return;
        }
        presentation.setIcon(anchor == ToolWindowMoveAction.Anchor.LeftBottom ? AllIcons.Actions.MoveToLeftBottom : AllIcons.Actions.MoveToRightBottom);

        presentation.setText("Move to " + anchor.toString());
    }

    @NotNull
    public ActionUpdateThread getActionUpdateThread() {
        // update runs on the event dispatch thread.
        return ActionUpdateThread.EDT;
    }

    @Nullable
    private ToolWindowMoveAction.Anchor getAnchor() {
        if (manager.toolWindow == null) {
            return null;
        }
        // Example: a window docked LEFT yields RightBottom, so actionPerformed moves it to
        // ToolWindowAnchor.RIGHT; RIGHT or BOTTOM yields LeftBottom, which moves it LEFT.
        return manager.toolWindow.getAnchor() == ToolWindowAnchor.LEFT ? ToolWindowMoveAction.Anchor.RightBottom : ToolWindowMoveAction.Anchor.LeftBottom;
    }
}
