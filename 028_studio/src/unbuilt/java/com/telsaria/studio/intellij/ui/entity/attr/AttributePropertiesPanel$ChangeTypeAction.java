/*
 * Field action offering type refactoring of the attribute's Java field. It finds the entity's PSI
 * class, looks up the field named by the name property, and opens AttributeTypeMigrationDialog
 * when IntelliJ's type-migration utility accepts it. A missing class or containing file is logged
 * as a warning, while a missing field or a field that cannot be migrated ends quietly.
 */
package com.telsaria.studio.intellij.ui.entity.attr;

import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions$FieldAction;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.TransactionGuard;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.typeMigration.Util;

import org.jetbrains.annotations.NotNull;

class AttributePropertiesPanel$ChangeTypeAction extends SFieldWithActions$FieldAction {
   /**
    * Same value as the action id passed to the superclass constructor.
    */
   public static final String ID = "changeType";
   final AttributePropertiesPanel panel;

   public AttributePropertiesPanel$ChangeTypeAction(AttributePropertiesPanel panel) {
      super("changeType", EntityResourceBundle.message("AttributePropertiesPanel.smartRefactoring", new Object[0]), AllIcons.Actions.Edit);
      this.panel = panel;
   }

   public void actionPerformed(@NotNull AnActionEvent e) {
      Object nameAttr = this.panel.props.getPropertyValue("name");
      // A name that is not a String, including null, makes the action do nothing.
      if (nameAttr instanceof String) {
         // The PSI lookup and dialog run later on the application's event queue rather than inside
         // the action callback.
         ApplicationManager.getApplication().invokeLater(() -> {
            PsiClass persistenceEntityClass = this.panel.entityParser.getEntityPsiClass(this.panel.entity);
            if (persistenceEntityClass == null) {
               AttributePropertiesPanel.log.warn("PisClass of entity '" + this.panel.entity.getFqn() + "' not found: ");
            } else if (persistenceEntityClass.getContainingFile() == null) {
               AttributePropertiesPanel.log.warn("Containing file is null for: " + persistenceEntityClass.getQualifiedName());
            } else {
               // Passing false limits the search to fields declared in this class, so an inherited
               // field of that name is not found.
               PsiField psiField = persistenceEntityClass.findFieldByName((String)nameAttr, false);
               if (psiField != null) {
                  PsiElement[] elements = new PsiElement[]{psiField};
                  // The dialog is shown only when the migration utility accepts the field, and
                  // submitTransactionAndWait blocks until showing completes.
                  if (Util.canBeMigrated(elements)) {
                     AttributeTypeMigrationDialog dialog = new AttributeTypeMigrationDialog(this.panel.project, elements);
                     TransactionGuard.getInstance().submitTransactionAndWait(dialog::show);
                  }
               }
            }
         });
      }

   }
}
