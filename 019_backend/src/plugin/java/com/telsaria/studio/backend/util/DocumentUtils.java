/*
 * Looks up the document behind an element's file and commits it, so PSI matches its text.
 * Alternatively, it finishes postponed PSI-driven edits and unblocks it. Both do nothing when the
 * file has no document.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class DocumentUtils {
    public static void tryCommitDocument(@NotNull PsiElement element){
        final PsiDocumentManager docManager = PsiDocumentManager.getInstance(element.getProject());
        final Document document = docManager.getDocument(element.getContainingFile());
        if (document != null) {
            docManager.commitDocument(document);
        }
    }

    public static void tryDoPostponedOperations(@NotNull PsiElement element){
        final PsiDocumentManager docManager = PsiDocumentManager.getInstance(element.getProject());
        final Document document = docManager.getDocument(element.getContainingFile());
        if (document != null) {
            // Until postponed operations finish, the document stays blocked for direct text edits
            // after PSI changes.
            docManager.doPostponedOperationsAndUnblockDocument(document);
        }
    }
}
