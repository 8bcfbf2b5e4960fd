/*
 * Embeds an IDE documentation view, bound to the project's DocumentationManager, that can show
 * either the looked-up documentation of a PSI element or literal text.
 */
package com.telsaria.studio.intellij.ui.codegeneration;

import com.intellij.codeInsight.documentation.DocumentationComponent;
import com.intellij.codeInsight.documentation.DocumentationManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;

import javax.swing.JComponent;

public class DocumentationPanel {
    private DocumentationComponent component;
    private DocumentationManager documentationManager;

    public DocumentationPanel(Project project){
        documentationManager = DocumentationManager.getInstance(project);
        component = new DocumentationComponent(documentationManager);
    }

    public JComponent getComponent(){
        return component;
    }

    public void showDocumentation(PsiElement element) {
        // queueFetchDocInfo only queues the lookup, so the content is filled in later rather than
        // before this method returns.
        component.setVisible(true);
        documentationManager.queueFetchDocInfo(element, component);
    }

    public void showText(String text){
        // Sets the text with no element or reference attached and leaves visibility unchanged.
        component.setText(text, null, null);
    }
}
