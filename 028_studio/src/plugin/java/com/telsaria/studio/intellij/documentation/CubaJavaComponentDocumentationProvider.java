/*
 * Supplies quick documentation for Java classes that the project's component library recognises as
 * UI components. For such a class it returns the standard JavaDoc with a link to the component's
 * manual page inserted at the top of the body. Any other element yields null from this provider.
 */
package com.telsaria.studio.intellij.documentation;

import com.telsaria.studio.intellij.generator.ui.ComponentLibrary;
import com.intellij.lang.java.JavaDocumentationProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;

import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class CubaJavaComponentDocumentationProvider extends CubaDocumentationProvider {

    @Nullable
    @Override
    public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
        return null;
    }

    @Nullable
    @Override
    public List<String> getUrlFor(PsiElement element, PsiElement originalElement) {
        return null;
    }

    @Nullable
    @Override
    public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {

        // Only class elements are handled; members and other PSI yield null.
        if ((element instanceof PsiClass)) {
            Project project = element.getProject();
            ComponentLibrary componentLibrary = ComponentLibrary.getInstance(project);
            PsiClass pc = (PsiClass) element;

            if (componentLibrary.isComponent(pc)) {
                // The replacement affects only the link: JavaDoc is still generated for the
                // original element, so VBoxLayout shows its own JavaDoc but links to
                // gui_BoxLayout.html.
                pc = replaceHardcodedClass(project, pc);
                String javaDoc = new JavaDocumentationProvider().generateDoc(element, originalElement);
                return formHtmlBody(javaDoc, getDocumentationLink(project, pc));
            }
        }

        return null;
    }

    @Nullable
    @Override
    public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
        // A class offered as a completion item is documented as itself.
        if (object instanceof PsiClass) {
            return (PsiClass) object;
        }
        return null;
    }

    @Nullable
    @Override
    public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
        return null;
    }


    /**
     * Parses the JavaDoc HTML, inserts the link as the first child of body, and returns the
     * serialised html element, i.e. the whole document including head.
     */
    private String formHtmlBody(String body, String docLink) {
        Document document = Jsoup.parse(body);
        return document.body().prepend(docLink).parent().html();
    }

}
