/*
 * Quick fix that lets the user pick entity attributes in a popup and writes a name pattern built
 * from them onto the entity model. applyFix collects attribute names, opens the class's file in an
 * editor and shows the chooser. Showing the popup and handling the choice are both deferred to the
 * event queue, and the actual change runs inside a write command. The stored pattern has one "%s"
 * placeholder per chosen attribute, a "|" separator, then the attribute names joined by commas.
 */
package com.telsaria.studio.intellij.inspection.fix;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.psi.PsiClass;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.ui.components.JBList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CreateNamePatternQuickFix implements LocalQuickFix {

    /**
     * A smart pointer, so the class can still be located after PSI edits made between the
     * inspection and the fix.
     */
    private final SmartPsiElementPointer<PsiClass> psiElementPointer;

    public CreateNamePatternQuickFix(SmartPsiElementPointer<PsiClass> psiElementPointer) {
        this.psiElementPointer = psiElementPointer;
    }

    @Nls
    @NotNull
    @Override
    public String getName() {
        return CubaResourceBundle.message("cuba.addNamePattern.text");
    }

    @Nls
    @NotNull
    @Override
    public String getFamilyName() {
        return getName();
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor problemDescriptor) {
        // Throws NullPointerException if the class can no longer be resolved since the problem was
        // reported.
        PsiClass pc = Objects.requireNonNull(psiElementPointer.getElement());
        EntityPsi psi = EntityPsi.getInstance(pc);
        // LinkedHashSet keeps inherited attributes first, then the class's own, and drops a name
        // that appears in both.
        Set<String> candidates = new LinkedHashSet<>();
        EntityDesignHelper.getInheritedAttributes(psi).forEach((a) -> candidates.add(a.getName()));
        psi.getAttributes().forEach((a) -> candidates.add(a.getName()));
        showPopup(project, getEditor(project, pc), psi, candidates);
    }

    private void showPopup(Project project, Editor editor, EntityPsi psi, Set<String> candidates) {
        JBList<String> list = new JBList<>(candidates);
        JBPopup popup = new PopupChooserBuilder(list)
                .setItemChoosenCallback(() -> {
                    List<String> strings = list.getSelectedValuesList();

                    invokeLater(() -> addNamePatten(project, psi, strings));
                }).setTitle(CubaResourceBundle.message("cuba.addNamePattern.chooseAttributePopupTitle")).createPopup();
        invokeLater(() -> popup.showInBestPositionFor(editor));
    }

    private void addNamePatten(Project project, EntityPsi psi, List<String> attributes) {
        // An empty selection only shows a notification and leaves the model untouched.
        if (attributes.isEmpty()) {
            CubaNotificationsManager.showNotification(CubaResourceBundle.message("cuba.addNamePattern.attributesAreNoteSelected"));
            return;
        }
        EntityParser parser = EntityParser.getInstance(project);
        PsiClass psiClass = psi.getPsiClass();
        EntityModel model = psi.createModel();
        String namePattern = generateDefaultNamePattern(attributes);
        String nameAttributes = Joiner.on(',').join(attributes);
        // For the attributes [name, code] this sets "%s %s|name,code".
        model.setNamePattern(namePattern + "|" + nameAttributes);

        // The write command lets the parser modify the class's PSI and records the change as one
        // undoable command.
        WriteCommandAction.writeCommandAction(project).run(
                () -> parser.checkNamePattern(model, psiClass, psiClass.getModifierList()));
    }

    /**
     * Builds one %s per attribute, separated by single spaces: size 1 gives "%s", size 3 gives "%s
     * %s %s".
     */
    private String generateDefaultNamePattern(Collection<?> attributes) {
        if (attributes.isEmpty()) {
            return "";
        }
        if (attributes.size() == 1) {
            return "%s";
        } else {
            StringBuilder namePattern = new StringBuilder("%s");
            for (int i = 1; i < attributes.size(); i++) {
                namePattern.append(" %s");
            }
            return namePattern.toString();
        }
    }

    private void invokeLater(Runnable action) {
        ApplicationManager.getApplication().invokeLater(action);
    }

    /**
     * Opens or focuses the class's file in a text editor, so the popup can be positioned relative
     * to it.
     */
    private Editor getEditor(Project project, PsiClass pc) {
        final FileEditorManager fileEditorManager = FileEditorManager.getInstance(project);
        final OpenFileDescriptor descriptor = new OpenFileDescriptor(project, pc.getContainingFile().getVirtualFile());
        return fileEditorManager.openTextEditor(descriptor, true);
    }
}
