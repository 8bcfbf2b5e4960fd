// Stand-in for IntelliJ's com.intellij.codeInsight.completion.InsertionContext (not in kotlin-compiler): the editor, file and offsets an inserted lookup element landed in.
package com.intellij.codeInsight.completion;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class InsertionContext {
    private final Editor editor;
    private final PsiFile file;
    private final int startOffset;
    private final int tailOffset;

    public InsertionContext(@NotNull Editor editor, @NotNull PsiFile file, int startOffset, int tailOffset) {
        this.editor = editor;
        this.file = file;
        this.startOffset = startOffset;
        this.tailOffset = tailOffset;
    }

    @NotNull
    public Editor getEditor() {
        return editor;
    }

    @NotNull
    public Document getDocument() {
        return editor.getDocument();
    }

    @NotNull
    public PsiFile getFile() {
        return file;
    }

    @NotNull
    public Project getProject() {
        return file.getProject();
    }

    public int getStartOffset() {
        return startOffset;
    }

    /**
     * This is a fixed number here, unlike IntelliJ, where the tail offset is tracked and moves as
     * the document is edited.
     */
    public int getTailOffset() {
        return tailOffset;
    }
}
