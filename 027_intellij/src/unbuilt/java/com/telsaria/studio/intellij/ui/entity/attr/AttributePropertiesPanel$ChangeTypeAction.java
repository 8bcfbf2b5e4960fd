/*
 * Field action on the type field that opens a type-migration dialog for the entity field named by
 * the form's current name. The name is checked to be a String before any work is queued. The rest
 * runs later through invokeLater: it finds the entity's PSI class through the panel's
 * entitySearch, finds the field declared directly in that class, and asks the platform's
 * type-migration Util whether the field can be migrated. The dialog is shown through
 * submitTransactionAndWait, and each failed step returns early, two of them after logging a
 * warning.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.typeMigration.Util;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

    class AttributePropertiesPanel$ChangeTypeAction extends SFieldWithActions.FieldAction {
        public static final String ID = "changeType";
        final AttributePropertiesPanel panel;

        public AttributePropertiesPanel$ChangeTypeAction(AttributePropertiesPanel panel) {
            super(ID, message("AttributePropertiesPanel.smartRefactoring"), AllIcons.Actions.Edit);
            this.panel = panel;
        }

        @Override
        public void actionPerformed(@NotNull AnActionEvent e) {
            Object name = panel.props.getPropertyValue("name");
            // Checked on the calling thread before any work is deferred, so a null or non-String
            // name stops the action at once.
            if (!(name instanceof String)) return;

            ApplicationManager.getApplication().invokeLater(() -> {
                PsiClass pc =  panel.entitySearch.findEntityPsiClass(panel.entity);
                if (pc == null) {
                    AttributePropertiesPanel.log.warn("PisClass of entity '" + panel.entity.getFqn() + "' not found: ");
                    return;
                }

                if (pc.getContainingFile() == null) {
                    AttributePropertiesPanel.log.warn("Containing file is null for: " + pc.getQualifiedName());
                    return;
                }

                // The false argument finds only fields declared in the entity class itself; if
                // none is found, nothing happens.
                PsiField element = pc.findFieldByName((String) name, false);
                if (element == null) return;

                PsiElement[] elements = new PsiElement[]{element};
                // Fields that the migration utility reports as not migratable are skipped without
                // a message.
                if (!Util.canBeMigrated(elements)) {
                    return;
                }
                AttributeTypeMigrationDialog dialog = new AttributeTypeMigrationDialog(panel.project, elements);

                TransactionGuard.getInstance().submitTransactionAndWait(dialog::show);
            });
        }
    }
