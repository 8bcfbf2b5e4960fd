// Stand-in for IntelliJ's com.intellij.ui.JavaReferenceEditorUtil (not in kotlin-compiler): the document of
// a Java reference code fragment (made by the core's JavaCodeFragmentFactory, with the code's visibility
// checker) holding the given text; a plain document when the core offers no fragment.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.JavaCodeFragment;
import com.intellij.psi.JavaCodeFragmentFactory;
import com.intellij.psi.PsiDocumentManager;

public class JavaReferenceEditorUtil {
    public static Document createDocument(String text, Project project, boolean isClassesAccepted,
                                          JavaCodeFragment.VisibilityChecker checker) {
        JavaCodeFragmentFactory factory = JavaCodeFragmentFactory.getInstance(project);
        if (factory != null) {
            JavaCodeFragment fragment = factory.createReferenceCodeFragment(text, null, isClassesAccepted, true);
            fragment.setVisibilityChecker(checker);
            Document document = PsiDocumentManager.getInstance(project).getDocument(fragment);
            if (document != null) {
                return document;
            }
        }
        return new DocumentImpl(text);
    }
}
