// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.text.PsiAwareTextEditorImpl (not in kotlin-compiler): the text editor of a file: an editor (EditorImpl) over the file's document.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.pom.Navigatable;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import javax.swing.JComponent;

public class PsiAwareTextEditorImpl extends UserDataHolderBase implements TextEditor {
    private final VirtualFile file;
    private final Document document;
    private final Editor editor;
    private final PropertyChangeSupport listeners = new PropertyChangeSupport(this);

    /**
     * The provider is ignored here; IntelliJ's text editor keeps it to save and restore its state.
     */
    public PsiAwareTextEditorImpl(Project project, VirtualFile file, TextEditorProvider provider) {
        this.file = file;
        this.document = FileDocumentManager.getInstance().getDocument(file);
        this.editor = EditorFactory.getInstance().createEditor(document, project, file, false);
        TextEditorProvider.register(this);
    }

    @Override
    public Editor getEditor() {
        return editor;
    }

    @Override
    public VirtualFile getFile() {
        return file;
    }

    @Override
    public JComponent getComponent() {
        return editor.getComponent();
    }

    @Override
    public JComponent getPreferredFocusedComponent() {
        return editor.getContentComponent();
    }

    @Override
    public String getName() {
        return "Text";
    }

    /**
     * Empty in this stub, so caret and scroll state are never restored, unlike IntelliJ, which
     * applies them.
     */
    @Override
    public void setState(FileEditorState state) {
    }

    @Override
    public boolean isModified() {
        return FileDocumentManager.getInstance().isDocumentUnsaved(document);
    }

    @Override
    public boolean isValid() {
        return file.isValid();
    }

    /**
     * This stub stores listeners but never fires a change; IntelliJ reports changes of the
     * modified state.
     */
    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        listeners.addPropertyChangeListener(listener);
    }

    @Override
    public void removePropertyChangeListener(PropertyChangeListener listener) {
        listeners.removePropertyChangeListener(listener);
    }

    /** A place in this editor's file. */
    @Override
    public boolean canNavigateTo(Navigatable navigatable) {
        return navigatable instanceof OpenFileDescriptor && file.equals(((OpenFileDescriptor) navigatable).getFile());
    }

    /** Moves the caret to the place's offset, or to its line and column. */
    @Override
    public void navigateTo(Navigatable navigatable) {
        if (!canNavigateTo(navigatable)) {
            return;
        }
        OpenFileDescriptor descriptor = (OpenFileDescriptor) navigatable;
        // Only the caret moves here; IntelliJ also scrolls the editor to show it.
        if (descriptor.getOffset() >= 0) {
            editor.getCaretModel().moveToOffset(descriptor.getOffset());
        } else if (descriptor.getLine() >= 0) {
            editor.getCaretModel().moveToLogicalPosition(
                    new LogicalPosition(descriptor.getLine(), Math.max(descriptor.getColumn(), 0)));
        }
    }

    @Override
    public void dispose() {
        EditorFactory.getInstance().releaseEditor(editor);
    }
}
