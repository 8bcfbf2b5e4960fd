// Stand-in for IntelliJ's com.intellij.codeInsight.TargetElementUtil (not in kotlin-compiler): moves a caret offset that sits just after an identifier back onto it.
package com.intellij.codeInsight;

import com.intellij.openapi.editor.Document;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;

public class TargetElementUtil {
    public static int adjustOffset(PsiFile file, @NotNull Document document, int offset) {
        CharSequence text = document.getCharsSequence();
        int correctedOffset = offset;
        int textLength = document.getTextLength();
        if (offset >= textLength) {
            correctedOffset = textLength - 1;
        } else if (!Character.isJavaIdentifierPart(text.charAt(offset))) {
            correctedOffset--;
        }
        if (correctedOffset < 0 || !Character.isJavaIdentifierPart(text.charAt(correctedOffset))) {
            return offset;
        }
        return correctedOffset;
    }
}
