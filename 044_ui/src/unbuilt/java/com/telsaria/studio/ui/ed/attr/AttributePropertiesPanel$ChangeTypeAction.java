package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.ui.common.vaadin.picker.LookupPickerField$Action;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.typeMigration.Util;
import com.intellij.refactoring.ui.RefactoringDialog;
import com.vaadin.server.FontAwesome;
import com.vaadin.ui.Button$ClickEvent;

/**
 * Picker action that opens the IDE type migration dialog for the entity field named after the
 * attribute.
 */
class AttributePropertiesPanel$ChangeTypeAction extends LookupPickerField$Action {
    final AttributePropertiesPanel panel;

    public AttributePropertiesPanel$ChangeTypeAction(AttributePropertiesPanel panel) {
        super("change-type");
        this.panel = panel;
        this.setIcon(FontAwesome.EDIT);
        this.setDescription(EntityResourceBundle.message("AttributePropertiesPanel.smartRefactoring", new Object[0]));
    }

    protected void actionPerformed(Button$ClickEvent event, Object target) {
        final Object value = this.panel.props.getItemProperty("name").getValue();
        // Nothing happens until the attribute has a String name.
        if (value instanceof String) {
            // Deferred with invokeLater so the PSI lookup runs on the IDE application thread, not
            // inside the UI click handler.
            ApplicationManager.getApplication().invokeLater(() -> {
                final PsiClass entityPsiClass = this.panel.entityParser.getEntityPsiClass(this.panel.entity);
                if (entityPsiClass == null) {
                    AttributePropertiesPanel.log.error("PisClass of entity '" + this.panel.entity.getFqn() + "' not found: ");
                } else if (entityPsiClass.getContainingFile() == null) {
                    AttributePropertiesPanel.log.error("Containing file is null for: " + entityPsiClass.getQualifiedName());
                } else {
                    // false means superclass fields are not searched, so only a field declared in
                    // the entity class itself is migrated.
                    final PsiField field = entityPsiClass.findFieldByName((String) value, false);
                    if (field != null) {
                        PsiElement[] elements = {field};
                        // A missing field, or one that cannot be migrated, is skipped without a
                        // message.
                        if (Util.canBeMigrated(elements)) {
                            AttributeTypeMigrationDialog dialog = new AttributeTypeMigrationDialog(this.panel.project, elements);
                            // Shows the dialog inside a transaction submitted through
                            // TransactionGuard and waits for it to finish.
                            TransactionGuard.getInstance().submitTransactionAndWait(((RefactoringDialog)dialog)::show);
                        }
                    }

                }
            });
        }

    }
}
