/*
 * Auto-scroll-to-source handler for the component hierarchy. Its on/off flag is stored in the
 * manager's tool window state, so the mode is read and written there. scrollToSource moves the
 * text editor to the XML tag of the single selected designer component. It does so only when the
 * selected editor is a ScreenTextEditorWithPreview showing its source and the selection yields a
 * tag that can navigate to source.
 */
package com.telsaria.studio.intellij.ui.sd.designer.toolwindow;

import com.telsaria.studio.intellij.ui.sd.ScreenTextEditorWithPreview;
import com.telsaria.studio.ui.sd.layout.gui.XmlTagOwner;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.pom.Navigatable;
import com.intellij.psi.xml.XmlTag;
import com.intellij.ui.AutoScrollToSourceHandler;

import java.awt.Component;

public class ComponentHierarchyManager$MyAutoScrollToSourceHandler extends AutoScrollToSourceHandler {
    final ComponentHierarchyManager manager;

    public ComponentHierarchyManager$MyAutoScrollToSourceHandler(ComponentHierarchyManager manager) {
        super();
        this.manager = manager;
    }

    /**
     * Reports off once the project is disposed, whatever the stored flag says.
     */
    public boolean isAutoScrollMode() {
        return (!manager.project.isDisposed()) &&
                (manager.toolWindowState.autoScrollToSource);
    }

    protected void setAutoScrollMode(boolean scrollMode) {
        manager.toolWindowState.autoScrollToSource = scrollMode;
    }

    public void scrollToSource(Component tree) {
        if (manager.project.isDisposed()) {
            return;
        }
        // Set before the remaining checks, so the flag is raised even when navigation is skipped
        // below.
        manager.myAutoscrollFeedback = true;

        FileEditor editor = manager.fileEditorManager.getSelectedEditor();
        if ((!(editor instanceof ScreenTextEditorWithPreview))
                || (!((ScreenTextEditorWithPreview) editor).isSourceEditorVisible())) {
            return;
        }

        com.vaadin.ui.Component item = manager.screenDesignerComponent.getSingleSelected();
        if (!(item instanceof XmlTagOwner)) {
            return;
        }

        XmlTag xmlTag = ((XmlTagOwner) item).getWritableTag();
        if (xmlTag == null) {
            return;
        }
        if (!(xmlTag instanceof Navigatable) || (!((Navigatable) xmlTag).canNavigateToSource())) {
            return;
        }

        ((ScreenTextEditorWithPreview) editor).navigateTo((Navigatable) xmlTag);
    }
}
