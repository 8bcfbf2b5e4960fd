package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.pom.Navigatable;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.AutoScrollToSourceHandler;

import java.awt.Component;

/**
 * When a tree node is selected, moves the caret in the screen's source editor to that component's
 * XML tag.
 */
public class ComponentHierarchyManager$MyAutoScrollToSourceHandler extends AutoScrollToSourceHandler {

    final ComponentHierarchyManager manager;

    public ComponentHierarchyManager$MyAutoScrollToSourceHandler(ComponentHierarchyManager manager) {
        this.manager = manager;
    }

    @Override
    public boolean isAutoScrollMode() {
        // A disposed project reports the mode as off.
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
        // Set before the checks below, so it stays set even when nothing is navigated. In that
        // case the next unrelated caret move is ignored.
        manager.myAutoscrollFeedback = true;

        FileEditor fileEditor = manager.fileEditorManager.getSelectedEditor();
        // Navigates only when the selected editor is a ScreenTextEditorWithPreview with its source
        // pane visible. The single selected component must also own an XML tag.
        if (fileEditor instanceof ScreenTextEditorWithPreview && ((ScreenTextEditorWithPreview) fileEditor).isSourceEditorVisible()) {
            com.vaadin.ui.Component vComponent = manager.screenDesignerComponent.getSingleSelected();
            if (vComponent instanceof XmlTagOwner) {
                XmlTag tag = ((XmlTagOwner) vComponent).getTag();
                if (tag == null) {
                    return;
                }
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
