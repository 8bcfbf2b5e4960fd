package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.intellij.ui.sd.designer.ComponentHierarchy;
import com.intellij.icons.AllIcons;
import com.intellij.ide.CommonActionsManager;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.Separator;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowAnchor;
import com.intellij.openapi.wm.ex.ToolWindowEx;
import com.intellij.ui.ScrollPaneFactory;
import com.intellij.ui.content.Content;
import com.intellij.ui.content.ContentFactory;
import com.intellij.util.ui.JBUI;

import javax.swing.Icon;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * Project-level manager of the "Component Hierarchy" tool window. It shows the designer's
 * component tree on the right and keeps the tree selection and the caret in the screen XML in
 * step, in both directions.
 */
public class ComponentHierarchyManager extends ToolWindowContentCreator<ComponentHierarchy> {

    public ComponentHierarchyManager(Project project) {
        super(project);

        // The auto-scroll handlers read and write their on/off flags on this state object, not on
        // fields of the handlers.
        toolWindowState = ScreenDesignerToolWindowState.getInstance(project);
        fileEditorManager = FileEditorManager.getInstance(project);
    }

    @Override
    protected Icon getIcon() {
        return AllIcons.Toolwindows.ToolWindowHierarchy;
    }

    @Override
    protected ToolWindowAnchor getToolWindowAnchor() {
        return ToolWindowAnchor.RIGHT;
    }

    @Override
    protected String getToolWindowId() {
        return "Component Hierarchy";
    }

    @Override
    protected boolean isSecondary() {
        return false;
    }

    public static ComponentHierarchyManager getInstance(@NotNull Project project) {
        return project.getComponent(ComponentHierarchyManager.class);
    }

    @NotNull
    @Override
    protected ComponentHierarchy createScreenDesignerComponent() {
        return new ComponentHierarchy(project);
    }

    /**
     * Returns null until initToolWindow has run with a ToolWindowEx.
     */
    public ComponentHierarchyManager$MyAutoScrollToSourceHandler getAutoScrollToSourceHandler() {
        return autoScrollToSourceHandler;
    }

    @Override
    protected void initToolWindow() {
        super.initToolWindow();

        // Title and gear actions need ToolWindowEx. On any other ToolWindow, no actions are added
        // and no auto-scroll handler is installed.
        if (toolWindow instanceof ToolWindowEx) {
            ComponentHierarchyManager$MyInjectToControllerAction myInjectToControllerAction = new ComponentHierarchyManager$MyInjectToControllerAction(this);
            ((ToolWindowEx)toolWindow).setTitleActions(myInjectToControllerAction);

            final DefaultActionGroup group = new DefaultActionGroup();

            // Kept in a field so getAutoScrollToSourceHandler can hand it out.
            autoScrollToSourceHandler = new ComponentHierarchyManager$MyAutoScrollToSourceHandler(this);
            autoScrollToSourceHandler.install(screenDesignerComponent);
            group.add(autoScrollToSourceHandler.createToggleAction());


            // The project is the parent disposable, so the editor caret listener is removed when
            // the project is disposed.
            final ComponentHierarchyManager$MyAutoScrollFromSourceHandler autoScrollFromSourceHandler = new ComponentHierarchyManager$MyAutoScrollFromSourceHandler(this, project);
            autoScrollFromSourceHandler.install();
            group.add(autoScrollFromSourceHandler.createToggleAction());

            group.add(CommonActionsManager.getInstance().createExpandAllHeaderAction(screenDesignerComponent));
            group.add(CommonActionsManager.getInstance().createCollapseAllHeaderAction(screenDesignerComponent));
            group.add(new Separator());

            ToolWindowEx toolWindowEx = (ToolWindowEx) toolWindow;
            toolWindowEx.setAdditionalGearActions(group);
        }
    }

    @Override
    @NotNull
    protected Content createToolWindowContent() {
        // 20 and 30 are the Swing "as needed" policies for the vertical and horizontal scroll
        // bars.
        final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(screenDesignerComponent, 20, 30);

        // One arrow or wheel step scrolls 50 pixels. A block step scrolls 25.
        scrollPane.getVerticalScrollBar().setUnitIncrement(50);
        scrollPane.getVerticalScrollBar().setBlockIncrement(25);
        scrollPane.setBorder(JBUI.Borders.empty());

        final ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        final  Content content = contentFactory.createContent(scrollPane, null, false);

        content.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.TRUE);
        return content;
    }

    ScreenDesignerToolWindowState toolWindowState;
    FileEditorManager fileEditorManager;
    // set when the tree scrolls the editor, so the resulting caret move is not mirrored back into the tree
    boolean myAutoscrollFeedback;
    private ComponentHierarchyManager$MyAutoScrollToSourceHandler autoScrollToSourceHandler;
}
