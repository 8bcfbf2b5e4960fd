/*
 * Brings the PSI tree in line with the text: looks up the Document behind the element's containing
 * file and commits its pending edits, and silently does nothing when the file has no document.
 */
package com.telsaria.studio.backend.util;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

public class DocumentUtils {

    public static void tryCommitDocument(@NotNull PsiElement element) {
        PsiDocumentManager psiDocumentManager = PsiDocumentManager.getInstance(element.getProject());
        Document document = psiDocumentManager.getDocument(element.getContainingFile());
        if (document != null) {
            psiDocumentManager.commitDocument(document);
        }
    }

}
