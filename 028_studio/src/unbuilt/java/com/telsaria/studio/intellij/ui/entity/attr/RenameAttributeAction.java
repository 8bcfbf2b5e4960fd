/*
 * A field action that starts the IDE's rename refactoring on the entity class field matching the
 * attribute's current name. It gets the entity's PsiClass through the panel's entity parser,
 * checks for a containing file, finds the field declared directly in that class, and passes it to
 * PsiElementRenameHandler. If any of these is missing, it logs a warning and ends without
 * renaming.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions.FieldAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.rename.PsiElementRenameHandler;

import org.jetbrains.annotations.NotNull;

public class RenameAttributeAction extends FieldAction {
    /**
     * Identifier under which this action is registered with its field.
     */
    public static final String ID = "renameAttribute";

    private final AttributePropertiesPanel panel;

    public RenameAttributeAction(AttributePropertiesPanel panel) {
        super(ID, EntityResourceBundle.message("AttributePropertiesPanel.renameAttribute"),
                AllIcons.Actions.Edit);
        this.panel = panel;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The work runs on a later event-loop pass rather than inside the action callback.
        ApplicationManager.getApplication().invokeLater(() -> {

            // The name is read when the deferred task runs, so it reflects the panel's value at
            // that moment.
            String entityFieldName = (String) panel.props.getPropertyValue("name");

            PsiClass entityPsiClass = panel.entityParser.getEntityPsiClass(panel.entity);

            if (entityPsiClass == null) {
                AttributePropertiesPanel.log.warn(String.format("PisClass of entity '%s' not found",
                        panel.entity.getFqn()));
                return;
            }

            if (entityPsiClass.getContainingFile() == null) {
                AttributePropertiesPanel.log.warn("Containing file is null for: " + entityPsiClass.getQualifiedName());
                return;
            }

            // Passing false excludes inherited fields, so an attribute declared in a superclass is
            // not found and leads to the warning below.
            PsiField field = entityPsiClass.findFieldByName(entityFieldName, false);
            if (field == null) {
                AttributePropertiesPanel.log.warn(String.format("Field '%s' of class '%s' not found",
                        entityFieldName, entityPsiClass.getQualifiedName()));
                return;
            }

            // The rename handler runs on the event thread, and this call blocks until it finishes
            // (invokeAndWait for TransactionGuard.submitTransactionAndWait, which kotlin-compiler's TransactionGuard lacks).
            ApplicationManager.getApplication().invokeAndWait(() -> {
                // The class serves as the name-suggestion context, and no editor is passed.
                PsiElementRenameHandler.invoke(field, panel.project, entityPsiClass, null);
            });
        });
    }
}
