// Stand-in for IntelliJ's com.intellij.codeInsight.highlighting.BraceHighlightingHandler (IDE
// platform, not in kotlin-compiler): only getLazyParsableHighlighterIfAny. Without the IDE's editor
// highlighters, its iterator stands on the file's PSI leaf (the token) at an offset.
package com.intellij.codeInsight.highlighting;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.highlighter.EditorHighlighter;
import com.intellij.openapi.editor.highlighter.HighlighterIterator;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class BraceHighlightingHandler {
    @NotNull
    public static EditorHighlighter getLazyParsableHighlighterIfAny(Project project, Editor editor, @NotNull PsiFile psiFile) {
        return startOffset -> new HighlighterIterator() {
            private final PsiElement leaf = psiFile.findElementAt(startOffset);

            @Override
            public int getStart() {
                return leaf.getTextRange().getStartOffset();
            }

            @Override
            public int getEnd() {
                return leaf.getTextRange().getEndOffset();
            }

            @Override
            public boolean atEnd() {
                return leaf == null;
            }
        };
    }
}
