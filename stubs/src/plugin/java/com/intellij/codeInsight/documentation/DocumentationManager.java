// Stand-in for IntelliJ's com.intellij.codeInsight.documentation.DocumentationManager (not in kotlin-compiler): fetches an element's documentation from its language's provider into a documentation component.
package com.intellij.codeInsight.documentation;

import com.intellij.lang.LanguageDocumentation;
import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.NotNull;

import javax.swing.SwingUtilities;

public class DocumentationManager {
    private final Project myProject;

    public DocumentationManager(@NotNull Project project) {
        myProject = project;
    }

    /**
     * This stub makes a new manager on each call, unlike IntelliJ, which returns the project's
     * single service instance.
     */
    public static DocumentationManager getInstance(@NotNull Project project) {
        return new DocumentationManager(project);
    }

    @NotNull
    public Project getProject() {
        return myProject;
    }

    public void queueFetchDocInfo(PsiElement element, DocumentationComponent component) {
        if (element == null) {
            return;
        }
        DocumentationProvider provider = LanguageDocumentation.INSTANCE.forLanguage(element.getLanguage());
        // The doc is generated at once on the calling thread, and only the text is set later on
        // the Swing event thread, unlike IntelliJ, which generates it in the background.
        String text = provider == null ? null : provider.generateDoc(element, null);
        SwingUtilities.invokeLater(() -> component.setText(text == null ? "" : text, element, provider));
    }
}
