package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.LocalizableTextField$Action;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.vaadin.ui.Button$ClickEvent;

/**
 * Starts the IDE rename refactoring for the attribute's field in the entity's source class.
 */
class AttributePropertiesPanel$FormFieldFactory$RenameAttributeAction implements LocalizableTextField$Action {
        final AttributePropertiesPanel$FormFieldFactory factory;

        AttributePropertiesPanel$FormFieldFactory$RenameAttributeAction(AttributePropertiesPanel$FormFieldFactory factory) {
            this.factory = factory;
        }

        @Override
        public void actionPerformed(Button$ClickEvent event, String val) {
            // invokeLater runs the PSI lookup and the refactoring later on the IntelliJ event
            // dispatch thread, not inside this click handler.
            ApplicationManager.getApplication().invokeLater(() -> {
                    PsiClass entityPsiClass = factory.panel.entityParser.getEntityPsiClass(factory.panel.entity);
                    // Each missing piece only logs an error and stops. The user gets no
                    // notification.
                    if (entityPsiClass == null) {
                        AttributePropertiesPanel.log.error("PisClass of entity '{}' not found", factory.panel.entity.getFqn());
                        return;
                    }
                    if (entityPsiClass.getContainingFile() == null) {
                        AttributePropertiesPanel.log.error("Containing file is null for: " + entityPsiClass.getQualifiedName());
                        return;
                    }
                    // val is the field name. false restricts the search to fields declared in this
                    // class, not inherited ones.
                    PsiField field = entityPsiClass.findFieldByName(val, false);
                    if (field == null) {
                        AttributePropertiesPanel.log.error("Field '{}' of class '{}' not found", val, entityPsiClass.getQualifiedName());
                        return;
                    }
                    // The rename handler runs inside a transaction submitted through
                    // TransactionGuard, and this call blocks until that transaction finishes.
                    TransactionGuard.getInstance().submitTransactionAndWait(() -> {
                        PsiElementRenameHandler.invoke(field, factory.panel.project, entityPsiClass, null);
                    });
                }
            );
        }
    }
