/*
 * Provides the right-anchored tool window that shows the screen designer's component tree, and
 * syncs that tree with the XML screen editor in both directions. Selecting a tree node can move
 * the editor to the node's XML tag, and moving the caret in a screen descriptor can select the
 * matching node. Both toggles live in the shared ScreenDesignerToolWindowState, and the inner
 * handlers reach the tree, tool window and state through the manager they are given.
 * initToolWindow installs the handlers and the title and gear actions, and createToolWindowContent
 * wraps the tree in a scroll pane.
 */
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
import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.AutoScrollFromSourceHandler;
import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.intellij.pom.Navigatable;
import com.intellij.ui.AutoScrollToSourceHandler;
import java.awt.Component;
import com.telsaria.studio.backend.msg.SdResourceBundle;
import com.telsaria.studio.intellij.ui.sd.designer.action.InjectToControllerAction;
import com.intellij.openapi.actionSystem.Presentation;

public class ComponentHierarchyManager extends ToolWindowContentCreator<ComponentHierarchy> {

    /**
     * Caches the state service and the editor manager, because the inner handlers read both
     * through this manager on every event.
     */
    public ComponentHierarchyManager(Project project) {
        super(project);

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

    /**
     * Resolves the manager through the project's component container instead of constructing a new
     * one.
     */
    public static ComponentHierarchyManager getInstance(@NotNull Project project) {
        return project.getComponent(ComponentHierarchyManager.class);
    }

    @NotNull
    @Override
    protected ComponentHierarchy createScreenDesignerComponent() {
        return new ComponentHierarchy(project);
    }

    /**
     * Returns null until initToolWindow has run on a ToolWindowEx, because the handler is only
     * created there.
     */
    public MyAutoScrollToSourceHandler getAutoScrollToSourceHandler() {
        return autoScrollToSourceHandler;
    }

    @Override
    protected void initToolWindow() {
        super.initToolWindow();

        // Title and gear actions exist only on ToolWindowEx, so for a plain ToolWindow neither
        // autoscroll handler is installed and neither direction syncs.
        if (toolWindow instanceof ToolWindowEx) {
            MyInjectToControllerAction myInjectToControllerAction = new MyInjectToControllerAction(this);
            ((ToolWindowEx)toolWindow).setTitleActions(myInjectToControllerAction);

            final DefaultActionGroup group = new DefaultActionGroup();

            // Installed on the tree so that a selection change calls scrollToSource whenever the
            // toggle is on.
            autoScrollToSourceHandler = new MyAutoScrollToSourceHandler(this);
            autoScrollToSourceHandler.install(screenDesignerComponent);
            group.add(autoScrollToSourceHandler.createToggleAction());


            // The project is the parent disposable, so this handler and its caret listener are
            // disposed together with the project.
            final MyAutoScrollFromSourceHandler autoScrollFromSourceHandler = new MyAutoScrollFromSourceHandler(this, project);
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
        // 20 and 30 are the standard Swing scroll bar policies for vertical and horizontal bars
        // shown only as needed.
        final JScrollPane scrollPane = ScrollPaneFactory.createScrollPane(screenDesignerComponent, 20, 30);

        // One wheel or arrow step scrolls 50 pixels and one page step scrolls 25.
        scrollPane.getVerticalScrollBar().setUnitIncrement(50);
        scrollPane.getVerticalScrollBar().setBlockIncrement(25);
        scrollPane.setBorder(JBUI.Borders.empty());

        final ContentFactory contentFactory = ContentFactory.SERVICE.getInstance();
        // No display name, and false makes the content not lockable.
        final  Content content = contentFactory.createContent(scrollPane, null, false);

        content.putUserData(ToolWindow.SHOW_CONTENT_ICON, Boolean.TRUE);
        return content;
    }

    ScreenDesignerToolWindowState toolWindowState;
    FileEditorManager fileEditorManager;
    // set when the tree scrolls the editor, so the resulting caret move is not mirrored back into the tree
    boolean myAutoscrollFeedback;
    private MyAutoScrollToSourceHandler autoScrollToSourceHandler;

    /**
     * Handles the editor-to-tree direction: it listens to caret moves in every open editor through
     * the global multicaster and selects the tree node whose tag holds the caret.
     */
    static class MyAutoScrollFromSourceHandler extends AutoScrollFromSourceHandler implements com.intellij.openapi.Disposable {
        private CaretListener caretListener;

        final ComponentHierarchyManager manager;

        public MyAutoScrollFromSourceHandler(ComponentHierarchyManager manager, Disposable parentDisposable) {
            super(manager.project, manager.screenDesignerComponent, parentDisposable);
            this.manager = manager;
            // Registering with the parent makes dispose run when the parent goes away, even if
            // install was never called.
            Disposer.register(parentDisposable, this);
        }

        @SuppressWarnings("WeakerAccess")
        public void install() {
            // Nothing is listened to until this runs.
            addEditorCaretListener();
        }

        public void dispose() {
            // caretListener is still null when install was never called.
            if (caretListener != null) {
                EditorFactory.getInstance().getEventMulticaster().removeCaretListener(caretListener);
            }
        }

        private void addEditorCaretListener() {
            caretListener = new CaretListener() {
                public void caretPositionChanged(@NotNull CaretEvent e) {
                    if (isAutoScrollEnabled()) {
                        selectElementInTree(e.getEditor());
                    }
                }
            };
            EditorFactory.getInstance().getEventMulticaster().addCaretListener(caretListener, this);
        }

        final void selectElementInTree(final Editor editor) {

            // Bails out when the project is gone, during indexing when PSI lookups aren't
            // possible, when the toggle is off, or before the tree and tool window exist.
            if (manager.project.isDisposed() || DumbService.isDumb(manager.project) || !isAutoScrollEnabled() || manager.toolWindow == null || !manager.toolWindow.isAvailable() || manager.screenDesignerComponent == null) return;

            // A hidden hierarchy window still syncs while the Object Inspector window is visible;
            // with both hidden the event is ignored.
            if (!manager.toolWindow.isVisible()) {
                ObjectInspectorManager objectInspectorManager = ObjectInspectorManager.getInstance(manager.project);
                ToolWindow objectInspectorToolWindow = objectInspectorManager.getToolWindow();

                if (objectInspectorToolWindow == null || !objectInspectorToolWindow.isVisible()) {
                    return;
                }
            }

            // Consumes the one event caused by a tree-driven navigation and resets the flag, so
            // the next user caret move syncs normally. The checks above run first, so an early
            // return there leaves the flag set for a later event.
            if (manager.myAutoscrollFeedback) {
                manager.myAutoscrollFeedback = false;
                return;
            }

            VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
            if (file == null) return;

            PsiFile psiFile = PsiManager.getInstance(manager.project).findFile(file);
            // Only XML files recognised as screen descriptors are mapped; every other file is
            // ignored.
            if (psiFile instanceof XmlFile && CubaWindows.isWindowDescriptor(psiFile)) {
                // Null when the caret is not inside any tag, and then nothing is selected.
                XmlTag tag = CubaXmlUtil.findTag(editor, psiFile);
                if (tag == null) {
                    return;
                }
                ComponentTreeNode component = manager.screenDesignerComponent.findNodeByTag(tag);
                // Tags with no tree node, or a node with no UI component, are skipped.
                if (component == null || component.getComponent() == null) {
                    return;
                }

                com.vaadin.ui.Component vComponent = component.getComponent();
                UiWrapper.runComponent(vComponent, () -> manager.screenDesignerComponent.selectValue(vComponent));
            } else {
                return;
            }
        }

        @Override
        protected boolean isAutoScrollEnabled() {
            // Reads and writes go to the shared state object, so the gear toggle and the caret
            // listener always agree.
            return manager.toolWindowState.autoScrollFromSource;
        }

        @Override
        protected void setAutoScrollEnabled(boolean autoScrollFromSource) {
            manager.toolWindowState.autoScrollFromSource = autoScrollFromSource;
        }

        /**
         * Left empty, so switching editors selects nothing and only caret moves drive the tree.
         */
        @Override
        protected void selectElementFromEditor(@NotNull FileEditor fileEditor) {

        }
    }

    /**
     * Handles the tree-to-editor direction: a tree selection moves the screen editor's source pane
     * to the selected component's XML tag.
     */
    public static class MyAutoScrollToSourceHandler extends AutoScrollToSourceHandler {

        final ComponentHierarchyManager manager;

        public MyAutoScrollToSourceHandler(ComponentHierarchyManager manager) {
            this.manager = manager;
        }

        @Override
        public boolean isAutoScrollMode() {
            // Reports the mode as off once the project is disposed, so the base handler stops
            // trying to navigate.
            return !manager.project.isDisposed() && manager.toolWindowState.autoScrollToSource;
        }

        @Override
        protected void setAutoScrollMode(boolean autoScrollToSource) {
            manager.toolWindowState.autoScrollToSource = autoScrollToSource;
        }

        @Override
        public void scrollToSource(Component component) {
            if (manager.project.isDisposed()) {
                return;
            }
            // Set before any check below, so even when no navigation happens the next qualifying
            // caret event in a descriptor is swallowed.
            manager.myAutoscrollFeedback = true;

            FileEditor fileEditor = manager.fileEditorManager.getSelectedEditor();
            // Navigates only when the selected editor is the combined screen editor and its source
            // pane is showing.
            if (fileEditor instanceof ScreenTextEditorWithPreview && ((ScreenTextEditorWithPreview) fileEditor).isSourceEditorVisible()) {
                // Ignores the Swing component argument and uses the tree's single selected item
                // instead.
                com.vaadin.ui.Component vComponent = manager.screenDesignerComponent.getSingleSelected();
                if (vComponent instanceof XmlTagOwner) {
                    XmlTag tag = ((XmlTagOwner) vComponent).getTag();
                    if (tag == null) {
                        return;
                    }
                    // Tags that cannot navigate to source are silently skipped.
                    if (tag instanceof Navigatable && ((Navigatable) tag).canNavigateToSource()) {
                        ((ScreenTextEditorWithPreview)fileEditor).navigateTo((Navigatable) tag);
                    }
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    /**
     * Title-bar action that works on the hierarchy tree. Its text is blanked so only the icon
     * shows, and the description is read from the resource bundle.
     */
    static class MyInjectToControllerAction extends InjectToControllerAction {

        final ComponentHierarchyManager manager;

        public MyInjectToControllerAction(ComponentHierarchyManager manager) {
            super(manager.screenDesignerComponent);
            this.manager = manager;
            isNeverHide = true;

            Presentation templatePresentation = getTemplatePresentation();
            templatePresentation.setText("");
            templatePresentation.setDescription(SdResourceBundle.message("InjectToControllerAction.inject.caption"));
        }
    }
}
