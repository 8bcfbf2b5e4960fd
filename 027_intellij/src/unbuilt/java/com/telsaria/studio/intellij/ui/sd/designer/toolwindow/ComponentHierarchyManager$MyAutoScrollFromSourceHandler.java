package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.backend.metadata.CubaWindows;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.telsaria.studio.intellij.ui.sd.designer.ComponentTreeNode;
import com.telsaria.studio.ui.util.UiWrapper;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.AutoScrollFromSourceHandler;

import org.jetbrains.annotations.NotNull;

/**
 * Selects the tree node for the XML tag under the caret when a screen descriptor is edited. Its
 * on/off flag lives in the manager's tool window state.
 */
class ComponentHierarchyManager$MyAutoScrollFromSourceHandler extends AutoScrollFromSourceHandler implements com.intellij.openapi.Disposable {
    private CaretListener caretListener;

    final ComponentHierarchyManager manager;

    public ComponentHierarchyManager$MyAutoScrollFromSourceHandler(ComponentHierarchyManager manager, Disposable parentDisposable) {
        super(manager.project, manager.screenDesignerComponent, parentDisposable);
        this.manager = manager;
        // Registered as a child so that dispose runs when the parent is disposed.
        Disposer.register(parentDisposable, this);
    }

    @SuppressWarnings("WeakerAccess")
    public void install() {
        addEditorCaretListener();
    }

    public void dispose() {
        if (caretListener != null) {
            EditorFactory.getInstance().getEventMulticaster().removeCaretListener(caretListener);
        }
    }

    private void addEditorCaretListener() {
        caretListener = new ComponentHierarchyManager$MyAutoScrollFromSourceHandler$1(this);
        // Passing this as the disposable also detaches the listener on dispose. The explicit
        // removal in dispose repeats that step.
        EditorFactory.getInstance().getEventMulticaster().addCaretListener(caretListener, this);
    }

    final void selectElementInTree(final Editor editor) {

        // Does nothing while the project is closing, indexes are being built, the toggle is off,
        // or the tree or its tool window is not ready.
        if (manager.project.isDisposed() || DumbService.isDumb(manager.project) || !isAutoScrollEnabled() || manager.toolWindow == null || !manager.toolWindow.isAvailable() || manager.screenDesignerComponent == null) return;

        // A hidden hierarchy window still gets its selection updated while the object inspector
        // window is visible. It returns only when both are hidden.
        if (!manager.toolWindow.isVisible()) {
            ObjectInspectorManager objectInspectorManager = ObjectInspectorManager.getInstance(manager.project);
            ToolWindow objectInspectorToolWindow = objectInspectorManager.getToolWindow();

            if (objectInspectorToolWindow == null || !objectInspectorToolWindow.isVisible()) {
                return;
            }
        }

        // A caret move caused by scrollToSource is swallowed here once and is not mirrored back
        // into the tree. Only the next caret event is skipped.
        if (manager.myAutoscrollFeedback) {
            manager.myAutoscrollFeedback = false;
            return;
        }

        VirtualFile file = FileDocumentManager.getInstance().getFile(editor.getDocument());
        if (file == null) return;

        PsiFile psiFile = PsiManager.getInstance(manager.project).findFile(file);
        // Only XML window descriptors are handled. Caret moves in any other file leave the tree
        // selection unchanged.
        if (psiFile instanceof XmlFile && CubaWindows.isWindowDescriptor(psiFile)) {
            XmlTag tag = CubaXmlUtil.findTag(editor, psiFile);
            if (tag == null) {
                return;
            }
            ComponentTreeNode component = manager.screenDesignerComponent.findNodeByTag(tag);
            // Tags without a tree node, or nodes without a component, are ignored.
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
        return manager.toolWindowState.autoScrollFromSource;
    }

    @Override
    protected void setAutoScrollEnabled(boolean autoScrollFromSource) {
        manager.toolWindowState.autoScrollFromSource = autoScrollFromSource;
    }

    /**
     * Left empty: selection is driven by the caret listener instead.
     */
    @Override
    protected void selectElementFromEditor(@NotNull FileEditor fileEditor) {

    }
}
