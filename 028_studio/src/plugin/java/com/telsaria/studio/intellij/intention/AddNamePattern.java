/*
 * An editor intention that adds a name pattern to an entity class that does not have one yet. It
 * is offered only when the first class in a Java file is an entity without the NamePattern
 * annotation. Invoking it collects inherited and then declared attribute names and shows them in a
 * popup list. On selection it builds a pattern string of "%s" placeholders followed by the
 * comma-joined attribute names, sets it on an entity model, and has the entity parser apply it
 * inside a write command. Both showing the popup and applying the edit are deferred to the
 * application event queue.
 */
package com.telsaria.studio.intellij.intention;

import com.google.common.base.Joiner;
import com.telsaria.studio.backend.ed.EntityDesignHelper;
import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.notifydialog.CubaNotificationsManager;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInsight.intention.PriorityAction.Priority;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.WriteCommandAction;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.PopupChooserBuilder;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiJavaFile;
import com.intellij.ui.components.JBList;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AddNamePattern extends CubaProjectIntention implements PriorityAction, Iconable {

    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    @Override
    public String getFamilyName() {
        return CubaResourceBundle.message("cuba.addNamePattern.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.addNamePattern.text");
    }

    @Override
    protected boolean checkIsAvailable(Project project, Editor editor, PsiFile file) {
        PsiClass entityClazz = getEntityClass(file);
        // Availability depends on the annotation being absent, so the intention stops being
        // offered once a pattern has been added.
        return entityClazz != null
                && !MetadataUtil.hasAnnotation(entityClazz, "com.telsaria.chile.core.annotations.NamePattern");
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        PsiClass entityClazz = getEntityClass(file);
        if (entityClazz == null)
            return;

        EntityPsi entityPsi = EntityPsi.getInstance(entityClazz);
        // A LinkedHashSet keeps insertion order, with inherited names first, and drops duplicates.
        // A name that appears both inherited and declared shows up once, at its inherited
        // position.
        LinkedHashSet<String> attributes = new LinkedHashSet<>();

        EntityDesignHelper.getInheritedAttributes(entityPsi).forEach(attr -> attributes.add(attr.getName()));
        entityPsi.getAttributes().forEach(attr -> attributes.add(attr.getName()));

        showPopup(project, editor, entityPsi, attributes);
    }

    private void showPopup(Project project, Editor editor, EntityPsi entityPsi, Set<String> attributes) {
        JBList list = new JBList(attributes);
        JBPopup popup = new PopupChooserBuilder(list)
                .setItemChoosenCallback(() -> {
                    // The selection is read inside the callback, while the list still holds it,
                    // and only the edit itself is deferred.
                    List<String> values = list.getSelectedValuesList();
                    invokeLater(() -> addNamePatten(project, entityPsi, values));
                })
                .setTitle("Choose attributes for @NamePattern")
                .createPopup();

        invokeLater(() -> popup.showInBestPositionFor(editor));
    }

    private void addNamePatten(Project project, EntityPsi entityPsi, List<String> attributes) {
        // If nothing is selected, the user gets a notification and the class is left untouched.
        if (attributes.isEmpty()) {
            CubaNotificationsManager.showNotification(
                    CubaResourceBundle.message("cuba.addNamePattern.attributesAreNoteSelected"));
            return;
        }

        EntityParser entityParser = EntityParser.getInstance(project);

        PsiClass psiClass = entityPsi.getPsiClass();
        EntityModel entityModel = entityPsi.createModel();

        String displayValue = generateDefaultNamePattern(attributes);
        String attrsValue = Joiner.on(',').join(attributes);
        // For example, selecting name and code gives displayValue "%s %s" and attrsValue
        // "name,code", so the pattern is "%s %s|name,code".
        String namePattern = displayValue + "|" + attrsValue;

        entityModel.setNamePattern(namePattern);

        // PSI changes must run inside a write command. The parser receives the model carrying the
        // new pattern, plus the class and its modifier list, where annotations live.
        WriteCommandAction.writeCommandAction(project).run(() ->
                entityParser.checkNamePattern(entityModel, psiClass, psiClass.getModifierList()));
    }

    /**
     * Builds one "%s" per attribute, separated by single spaces. For example, three attributes
     * give "%s %s %s".
     */
    private String generateDefaultNamePattern(Collection<?> attributes) {
        if (attributes.isEmpty()) {
            return "";
        } else if (attributes.size() == 1) {
            return "%s";
        } else {
            StringBuilder value = new StringBuilder("%s");
            for (int i = 1; i < attributes.size(); i++) {
                value.append(" %s");
            }
            return value.toString();
        }
    }

    private void invokeLater(Runnable runnable) {
        ApplicationManager.getApplication().invokeLater(runnable);
    }

    @Nullable
    private PsiClass getEntityClass(PsiFile file) {
        // Only Java files with at least one class qualify. Just the first class is examined, and
        // any further classes in the file are ignored.
        if (!(file instanceof PsiJavaFile) || ((PsiJavaFile) file).getClasses().length == 0) {
            return null;
        }

        PsiClass clazz = ((PsiJavaFile) file).getClasses()[0];
        return MetadataUtil.isEntity(clazz) ? clazz : null;
    }

    @NotNull
    @Override
    public Priority getPriority() {
        // High priority ranks this action above normal-priority intentions in the list offered to
        // the user.
        return Priority.HIGH;
    }
}
