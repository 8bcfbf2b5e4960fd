// Stand-in for IntelliJ's com.intellij.codeInsight.documentation.DocumentationComponent (not in kotlin-compiler): a panel that shows documentation HTML.
package com.intellij.codeInsight.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.psi.PsiElement;

import org.jetbrains.annotations.Nullable;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import java.awt.BorderLayout;

public class DocumentationComponent extends JPanel {
    private final DocumentationManager myManager;
    private final JEditorPane myEditorPane = new JEditorPane("text/html", "");
    private PsiElement myElement;

    public DocumentationComponent(DocumentationManager manager) {
        super(new BorderLayout());
        myManager = manager;
        myEditorPane.setEditable(false);
        add(new JScrollPane(myEditorPane), BorderLayout.CENTER);
    }

    /**
     * The provider argument is neither kept nor used in this stub, unlike IntelliJ, which keeps it
     * with the shown element.
     */
    public void setText(String text, @Nullable PsiElement element, @Nullable DocumentationProvider provider) {
        myElement = element;
        myEditorPane.setText(text);
        myEditorPane.setCaretPosition(0);
    }

    public String getText() {
        return myEditorPane.getText();
    }

    @Nullable
    public PsiElement getElement() {
        return myElement;
    }
}
