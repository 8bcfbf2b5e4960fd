// Stand-in for IntelliJ's com.intellij.psi.util.PsiUtilBase (IDE platform, not in kotlin-compiler):
// the editor-related PSI helpers the callers use. The host opens no editors, so findEditor has none to
// give; the element at an editor's caret is read from the PSI of the editor's document.
package com.intellij.psi.util;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;

public class PsiUtilBase extends PsiUtilCore {

    /** The editor open on the element's file: none, as the host opens no editors. */
    public static Editor findEditor(PsiElement element) {
        return null;
    }

    /** The PSI element at the editor's caret, in the file of the editor's document (in any open project). */
    public static PsiElement getElementAtCaret(Editor editor) {
        for (Project project : ProjectManager.getInstance().getOpenProjects()) {
            PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(editor.getDocument());
            if (file != null) {
                return file.findElementAt(editor.getCaretModel().getOffset());
            }
        }
        return null;
    }
}
