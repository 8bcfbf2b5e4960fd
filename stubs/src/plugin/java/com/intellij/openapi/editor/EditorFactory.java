// Stand-in for IntelliJ's com.intellij.openapi.editor.EditorFactory (not in kotlin-compiler): creates documents and the editors over them (EditorImpl), and tells the multicaster's listeners of caret moves in them.
package com.intellij.openapi.editor;

import com.intellij.openapi.editor.event.EditorEventMulticaster;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.editor.impl.EditorImpl;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class EditorFactory {
    /**
     * A single factory, and so a single multicaster, is held in a static field, unlike IntelliJ,
     * where getInstance returns the application's EditorFactory service.
     */
    private static final EditorFactory INSTANCE = new EditorFactory();
    private final EditorEventMulticaster multicaster = new EditorEventMulticaster();

    public static EditorFactory getInstance() {
        return INSTANCE;
    }

    public Document createDocument(CharSequence text) {
        return new DocumentImpl(text);
    }

    public Editor createEditor(Document document) {
        return createEditor(document, null);
    }

    public Editor createEditor(Document document, Project project) {
        return new EditorImpl(document, project, null, false, multicaster);
    }

    public Editor createEditor(Document document, Project project, VirtualFile file, boolean isViewer) {
        return new EditorImpl(document, project, file, isViewer, multicaster);
    }

    public void releaseEditor(Editor editor) {
        ((EditorImpl) editor).release();
    }

    public EditorEventMulticaster getEventMulticaster() {
        return multicaster;
    }
}
