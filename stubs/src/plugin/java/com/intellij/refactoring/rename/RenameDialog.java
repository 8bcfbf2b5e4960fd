// Stand-in for IntelliJ's com.intellij.refactoring.rename.RenameDialog (not in kotlin-compiler): asks for the element's new name (first suggestion filled in) and renames it through a RenameProcessor.
package com.intellij.refactoring.rename;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.refactoring.RefactoringBundle;
import com.intellij.refactoring.ui.RefactoringDialog;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;

public class RenameDialog extends RefactoringDialog {
    private final PsiElement myPsiElement;
    private final PsiElement myNameSuggestionContext;
    private final Editor myEditor;
    private final JTextField myNameField = new JTextField(30);

    public RenameDialog(@NotNull Project project, @NotNull PsiElement psiElement,
                        @Nullable PsiElement nameSuggestionContext, Editor editor) {
        super(project, true);
        myPsiElement = psiElement;
        myNameSuggestionContext = nameSuggestionContext;
        myEditor = editor;
        setTitle(RefactoringBundle.message("rename.title"));
        String[] suggestions = getSuggestedNames();
        myNameField.setText(suggestions.length > 0 ? suggestions[0] : getOriginalName());
        init();
    }

    @NotNull
    public PsiElement getPsiElement() {
        return myPsiElement;
    }

    @NotNull
    protected String getOriginalName() {
        String name = myPsiElement instanceof PsiNamedElement ? ((PsiNamedElement) myPsiElement).getName() : null;
        return name != null ? name : myPsiElement.getText();
    }

    @NotNull
    public String[] getSuggestedNames() {
        return new String[]{getOriginalName()};
    }

    @NotNull
    public String getNewName() {
        return myNameField.getText().trim();
    }

    @Override
    protected boolean areButtonsValid() {
        String newName = getNewName();
        return !newName.isEmpty() && !newName.equals(getOriginalName());
    }

    @Nullable
    @Override
    protected JComponent createCenterPanel() {
        JPanel panel = new JPanel(new BorderLayout(8, 0));
        panel.add(new JLabel("Rename to:"), BorderLayout.WEST);
        panel.add(myNameField, BorderLayout.CENTER);
        return panel;
    }

    @Override
    protected void doAction() {
        performRename(getNewName());
    }

    public void performRename(@NotNull String newName) {
        invokeRefactoring(new RenameProcessor(myProject, myPsiElement, newName));
    }
}
