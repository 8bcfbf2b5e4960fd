/*
 * Wraps an in-memory Groovy-typed text in two editors that share one document: a read-only viewer
 * and a PSI-aware editor. setEditable swaps which of the two components the panel shows. getText
 * reads the shared document, so edits count whichever view is visible, and dispose releases both
 * editors.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.util.TempGroovyVirtualFile;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import java.awt.GridLayout;

import javax.swing.JComponent;
import javax.swing.JPanel;

public class AppPropertiesEditor extends JPanel implements Disposable {

    private PsiAwareTextEditorImpl propertiesEditor;
    private Editor propertiesViewer;

    private JComponent propertiesEditorComponent;
    private JComponent propertiesViewerComponent;

    private boolean editable = false;

    public AppPropertiesEditor(Project project, String appProperties) {
        // A null text becomes an empty document. The viewer is created on the editor's own
        // document, which keeps both views in sync.
        TempGroovyVirtualFile virtualFile =
                new TempGroovyVirtualFile("App properties", appProperties != null ? appProperties : "", true);

        propertiesEditor = new PsiAwareTextEditorImpl(project, virtualFile, new PsiAwareTextEditorProvider());
        propertiesViewer = EditorFactory.getInstance().createEditor(propertiesEditor.getEditor().getDocument(), project, virtualFile, true);
        propertiesViewerComponent = propertiesViewer.getComponent();
        propertiesEditorComponent = propertiesEditor.getComponent();

        setLayout(new GridLayout());
        add(propertiesViewerComponent);

        // Uses the viewer's preferred size so the panel is not shrunk below what the read-only
        // view needs.
        setMinimumSize(propertiesViewerComponent.getPreferredSize());

        updateVisibility();
    }

    public void setEditable(boolean editable) {
        // Acts only on a real change, so repeated calls with the same value do not rebuild the
        // panel.
        if (this.editable != editable) {
            this.editable = editable;

            updateVisibility();
        }
    }

    private void updateVisibility() {
        if (editable) {
            this.remove(propertiesViewerComponent);
            this.add(propertiesEditorComponent);
        } else {
            this.add(propertiesViewerComponent);
            this.remove(propertiesEditorComponent);
        }
        // Refreshes the panel after its children change so the swapped component is laid out and
        // painted.
        updateUI();
    }

    public String getText() {
        return propertiesEditor.getEditor().getDocument().getText();
    }

    @Override
    public void dispose() {
        // The viewer came from EditorFactory and is released there, while the PSI-aware editor is
        // disposed through Disposer.
        EditorFactory.getInstance().releaseEditor(propertiesViewer);
        Disposer.dispose(propertiesEditor);
    }
}
