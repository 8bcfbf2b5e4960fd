// Stand-in for IntelliJ's com.intellij.lang.java.JavaDocumentationProvider (Java plug-in, not in
// kotlin-compiler): the documentation of a Java element, here its JavaDoc comment's text (without the
// comment markers) as an HTML body; null when it has none.
package com.intellij.lang.java;

import com.intellij.psi.PsiDocCommentOwner;
import com.intellij.psi.PsiElement;
import com.intellij.psi.javadoc.PsiDocComment;

public class JavaDocumentationProvider {

    public String generateDoc(PsiElement element, PsiElement originalElement) {
        if (!(element instanceof PsiDocCommentOwner)) {
            return null;
        }
        PsiDocComment comment = ((PsiDocCommentOwner) element).getDocComment();
        if (comment == null) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        for (String line : comment.getText().split("\\R")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("/**")) {
                trimmed = trimmed.substring(3);
            }
            if (trimmed.endsWith("*/")) {
                trimmed = trimmed.substring(0, trimmed.length() - 2);
            }
            if (trimmed.startsWith("*")) {
                trimmed = trimmed.substring(1);
            }
            text.append(trimmed.trim()).append('\n');
        }
        return "<html><body>" + text.toString().trim() + "</body></html>";
    }
}
