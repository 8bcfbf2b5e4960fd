// Stand-in for IntelliJ's com.intellij.openapi.fileEditor.impl.text.TextEditorProvider (not in kotlin-compiler): the provider of the text editor of any text file (PsiAwareTextEditorImpl), the file editor manager's default editor.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorPolicy;
import com.intellij.openapi.fileEditor.FileEditorProvider;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.Map;
import java.util.WeakHashMap;

public class TextEditorProvider implements FileEditorProvider {
    private static final Map<Editor, TextEditor> TEXT_EDITORS = new WeakHashMap<>();

    public static TextEditorProvider getInstance() {
        return PsiAwareTextEditorProvider.getInstance();
    }

    @Override
    public boolean accept(Project project, VirtualFile file) {
        return !file.isDirectory() && !file.getFileType().isBinary();
    }

    @Override
    public FileEditor createEditor(Project project, VirtualFile file) {
        return new PsiAwareTextEditorImpl(project, file, this);
    }

    @Override
    public String getEditorTypeId() {
        return "text-editor";
    }

    @Override
    public FileEditorPolicy getPolicy() {
        return FileEditorPolicy.NONE;
    }

    /** The text editor that holds this editor. */
    public TextEditor getTextEditor(Editor editor) {
        // An editor that no text editor registered gives null here, unlike IntelliJ, which wraps
        // such an editor in a new text editor and returns that.
        synchronized (TEXT_EDITORS) {
            return TEXT_EDITORS.get(editor);
        }
    }

    static void register(TextEditor textEditor) {
        synchronized (TEXT_EDITORS) {
            TEXT_EDITORS.put(textEditor.getEditor(), textEditor);
        }
    }
}
