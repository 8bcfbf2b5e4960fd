/*
 * Shows app properties text in a panel that swaps between a read-only viewer and an editable
 * IntelliJ text editor, both opened on one temporary Groovy virtual file. The constructor builds
 * the editor, creates the viewer on the editor's document and puts the viewer in the panel.
 * setEditable then swaps which of the two components sits in the panel. getText reads the editor's
 * document, and dispose releases the viewer and disposes the editor, so the owner must call
 * dispose when the panel is dropped.
 */
package com.telsaria.studio.intellij.ui.deployment;

import com.telsaria.studio.backend.util.TempGroovyVirtualFile;
import com.telsaria.studio.intellij.ui.StudioMigPanel;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl;
import com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorProvider;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;

import javax.swing.JComponent;

import net.miginfocom.layout.CC;
import net.miginfocom.layout.LC;

public class AppPropertiesEditor extends StudioMigPanel implements Disposable {

    /**
     * Shared by both components: each starts at 250 by 80 pixels and can grow to fill the whole
     * panel.
     */
    public static final CC CONSTRAINTS = new CC().growX().growY()
            .width("250px:250px:100%").height("80px:80px:100%");

    private PsiAwareTextEditorImpl propertiesEditor;
    private Editor propertiesViewer;
    private JComponent propertiesEditorComponent;
    private JComponent propertiesViewerComponent;
    private boolean editable = false;

    public AppPropertiesEditor(Project project, String content) {
        super(new LC().fill().insets("0px").height("80px:80px:100%").width("250px:250px:100%"));
        String fileName = "App properties";
        // A null content becomes an empty string, so the document always starts with text.
        TempGroovyVirtualFile virtualFile = new TempGroovyVirtualFile(fileName
                , content == null ? "" : content, true);
        propertiesEditor = new PsiAwareTextEditorImpl(project, virtualFile, new PsiAwareTextEditorProvider());
        // read-only viewer sharing the editor's document
        propertiesViewer = EditorFactory.getInstance().createEditor(propertiesEditor.getEditor().getDocument()
                , project, virtualFile, true);
        propertiesViewerComponent = propertiesViewer.getComponent();
        propertiesEditorComponent = propertiesEditor.getComponent();
        add(propertiesViewerComponent, CONSTRAINTS);
        // Taken once from the viewer, so the panel never shrinks below the viewer's size at
        // construction time.
        setMinimumSize(propertiesViewerComponent.getPreferredSize());
        // The editable flag starts false here, so the viewer stays in the panel and the editor
        // component is left out.
        updateVisibility();
    }

    void setText(String text) {
        // Document changes must run inside a write action, so both calls are wrapped in one.
        WriteAction.run(() -> {
            propertiesEditor.getEditor().getDocument().setText(text);
            propertiesViewer.getDocument().setText(text);
        });
    }

    public void setEditable(boolean editable) {
        // A repeated value returns early, so the panel is not rebuilt needlessly.
        if (this.editable != editable) {
            this.editable = editable;
            updateVisibility();
        }
    }

    private void updateVisibility() {
        if (editable) {
            remove(propertiesViewerComponent);
            add(propertiesEditorComponent, CONSTRAINTS);
        } else {
            add(propertiesViewerComponent, CONSTRAINTS);
            remove(propertiesEditorComponent);
        }
        // Refreshes the panel after the swap so the new component is laid out and painted.
        this.updateUI();
    }

    public String getText() {
        // The text is always read from the editor's document, whichever component is currently
        // showing.
        return propertiesEditor.getEditor().getDocument().getText();
    }

    @Override
    public void dispose() {
        // The viewer came from EditorFactory and must be released through it; the editor is a
        // Disposable and goes through Disposer instead.
        EditorFactory.getInstance().releaseEditor(propertiesViewer);
        Disposer.dispose(propertiesEditor);
    }
}
