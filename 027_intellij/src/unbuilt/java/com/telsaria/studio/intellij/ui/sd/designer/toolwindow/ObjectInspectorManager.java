/*
 * Creates and positions the object inspector tool window ("Component Inspector", docked on the
 * left) for the screen designer. subscriptionActivated and projectImported each queue a task on
 * the event dispatch thread. If AppStudioUtils.b() returns true, that task activates the designer
 * of the selected screen editor. After an import, it also rebuilds the left toolbar panel of every
 * open screen editor. initToolWindow adds a title action that moves the inspector to the bottom of
 * the opposite side. If the palette shared the inspector's position before the move, the action
 * shows the palette again.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.backend.su.AppStudioUtils;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.intellij.ui.sd.designer.ObjectInspector;
import com.intellij.icons.AllIcons;
import com.intellij.ide.actions.ToolWindowMoveAction;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.Presentation;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ex.ToolWindowEx;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ObjectInspectorManager extends ToolWindowContentCreator<ObjectInspector> {

    public ObjectInspectorManager(Project project) {
        super(project);
    }

    @Override
    protected Icon getIcon() {
        return AllIcons.Toolwindows.ToolWindowInspection;
    }

    @Override
    protected ToolWindowAnchor getToolWindowAnchor() {
        return ToolWindowAnchor.LEFT;
    }

    @Override
    protected String getToolWindowId() {
        // ComponentToolWindowManager uses this id to match toolWindowInited calls and as the key
        // in the saved visibility map.
        return "Component Inspector";
    }

    public static ObjectInspectorManager getInstance(@NotNull Project project) {
        return project.getComponent(ObjectInspectorManager.class);
    }

    @Override
    public void subscriptionActivated() {
        super.subscriptionActivated();
        // invokeLater runs the activation later on the event dispatch thread, after the superclass
        // has finished its own work.
        ApplicationManager.getApplication().invokeLater(() -> {
            if (AppStudioUtils.b()) {
                FileEditor selectedEditor = fileEditorManager.getSelectedEditor();
                if (selectedEditor instanceof ScreenTextEditorWithPreview) {
                    ((ScreenTextEditorWithPreview) selectedEditor).activateScreenDesigner();
                }
            }
        });
    }

    @Override
    public void projectImported() {
        super.projectImported();
        ApplicationManager.getApplication().invokeLater(() -> {
            if (AppStudioUtils.b()) {
                FileEditor selectedEditor = fileEditorManager.getSelectedEditor();
                if (selectedEditor instanceof ScreenTextEditorWithPreview) {
                    ((ScreenTextEditorWithPreview) selectedEditor).activateScreenDesigner();
                }
            }
            // The toolbar rebuild runs for every screen editor whether or not AppStudioUtils.b()
            // returns true.
            FileEditor[] editors = fileEditorManager.getAllEditors();
            for (FileEditor editor : editors) {
                if (editor instanceof ScreenTextEditorWithPreview) {
                    ((ScreenTextEditorWithPreview) editor).reinitToolbarLeftPanel();
                }
            }
        });
    }


    @NotNull
    @Override
    protected ObjectInspector createScreenDesignerComponent() {
        return new ObjectInspector(project);
    }

    @Override
    protected void initToolWindow() {
        super.initToolWindow();

        // Title actions can only be set when the window is a ToolWindowEx. Otherwise the move
        // action is not added.
        if (toolWindow instanceof ToolWindowEx) {
            AnAction[] actions = {new MoveToAction()};
            ((ToolWindowEx) toolWindow).setTitleActions(actions);
        }
    }

    class MoveToAction extends AnAction {
        MoveToAction() {
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            ToolWindowMoveAction.Anchor anchor = getAnchor();
            if (anchor == null || toolWindow == null) {
                return;
            }

            ToolWindow paletteToolWindow = ComponentPaletteManager.getInstance(project).getToolWindow();
            // Checked before the move, because afterwards the inspector's anchor no longer matches
            // the palette's.
            boolean isVisibleWindow = isShowPaletteWindow(paletteToolWindow);
            // LeftBottom maps to LEFT and RightBottom to RIGHT. Split mode places the inspector in
            // the lower part of that side, matching the "Bottom" in the anchor name.
            toolWindow.setAnchor(anchor == ToolWindowMoveAction.Anchor.LeftBottom ? ToolWindowAnchor.LEFT : ToolWindowAnchor.RIGHT, null);
            toolWindow.setSplitMode(true, null);
            // Example: the inspector and palette are both LEFT in split mode. The inspector moves
            // to RIGHT split, and the palette is shown again. If they did not match, the palette
            // is left alone.
            if (paletteToolWindow != null && isVisibleWindow) {
                paletteToolWindow.show(null);
            }
        }

        @Override
        public void update(@NotNull AnActionEvent e) {
            super.update(e);
            Presentation presentation = e.getPresentation();
            ToolWindowMoveAction.Anchor anchor = getAnchor();
            // Hidden when no tool window exists yet, since there is nothing to move.
            if (anchor == null) {
                presentation.setVisible(false);
                return;
            }

            presentation.setIcon(anchor == ToolWindowMoveAction.Anchor.LeftBottom ? AllIcons.Actions.MoveToLeftBottom : AllIcons.Actions.MoveToRightBottom);
            // The label comes straight from the anchor's toString, so its wording depends on that
            // enum.
            presentation.setText("Move to " + anchor.toString());
        }

        // target is the bottom of the opposite side
        @Nullable
        private ToolWindowMoveAction.Anchor getAnchor() {
            if (toolWindow == null) {
                return null;
            }

            // A window on the LEFT targets RightBottom. Any other anchor, including BOTTOM or TOP,
            // targets LeftBottom.
            return toolWindow.getAnchor() == ToolWindowAnchor.LEFT ? ToolWindowMoveAction.Anchor.RightBottom : ToolWindowMoveAction.Anchor.LeftBottom;
        }
    }

    /**
     * True only when both windows exist and share the same anchor and split mode.
     */
    final boolean isShowPaletteWindow(@Nullable ToolWindow paletteToolWindow) {
        if (paletteToolWindow == null || toolWindow == null) {
            return false;
        }

        ToolWindowAnchor anchor = paletteToolWindow.getAnchor();
        boolean splitMode = paletteToolWindow.isSplitMode();
        return toolWindow.getAnchor() == anchor && toolWindow.isSplitMode() == splitMode;
    }
}
