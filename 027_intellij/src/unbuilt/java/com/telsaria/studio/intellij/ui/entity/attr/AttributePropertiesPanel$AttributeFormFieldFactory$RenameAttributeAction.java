/*
 * Field action on the attribute name field that starts the platform's rename refactoring for the
 * matching Java field of the entity class. When triggered, it defers its work with invokeLater,
 * reads the current name from the panel's properties, resolves the entity class through the
 * panel's PSI pointer, finds the field declared in that class, and passes it to the rename handler
 * inside a submitted transaction. Each failed lookup stops the action, and two of them log a
 * warning.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.rename.PsiElementRenameHandler;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

    class AttributePropertiesPanel$AttributeFormFieldFactory$RenameAttributeAction extends SFieldWithActions.FieldAction {
        /**
         * Identifier passed to the FieldAction superclass.
         */
        public static final String ID = "renameAttribute";
        final AttributePropertiesPanel$AttributeFormFieldFactory factory;

        public AttributePropertiesPanel$AttributeFormFieldFactory$RenameAttributeAction(AttributePropertiesPanel$AttributeFormFieldFactory factory) {
            super(ID, message("AttributePropertiesPanel.renameAttribute"), AllIcons.Actions.Edit);
            this.factory = factory;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            // Application.invokeLater runs the lookup and rename on the event dispatch thread
            // after the current event has finished.
            ApplicationManager.getApplication().invokeLater(() -> {
                String attrName = (String) factory.panel.props.getPropertyValue("name");
                PsiClass entityPsiClass = factory.panel.entityPsiPointer.getElement();
                // A smart pointer returns null once its class can no longer be resolved, and the
                // action then does nothing.
                if (entityPsiClass == null) {
                    return;
                }
                if (entityPsiClass.getContainingFile() == null) {
                    AttributePropertiesPanel.log.warn("Containing file is null for: " + entityPsiClass.getQualifiedName());
                    return;
                }
                // The false argument limits the search to fields declared in this class, so an
                // inherited field with the same name is not found and only a warning is logged.
                PsiField attributeField = entityPsiClass.findFieldByName(attrName, false);
                if (attributeField != null) {
                    // The rename handler runs inside a submitted transaction, which the platform
                    // schedules.
                    TransactionGuard.getInstance().submitTransaction(factory.panel.project, () ->
                            PsiElementRenameHandler.invoke(attributeField, factory.panel.project, entityPsiClass, null));
                } else {
                    AttributePropertiesPanel.log.warn(String.format("Field '%s' of class '%s' not found", attrName, entityPsiClass.getQualifiedName()));
                }
            });
        }
    }
