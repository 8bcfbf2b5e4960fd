/*
 * Adds a picker action that starts IntelliJ's rename refactoring on the entity's class. The click
 * handler leaves the Vaadin request and schedules work on the IDE application thread. There it
 * resolves the class from the panel's PSI pointer and runs the rename handler, logging an error
 * when the class or its file cannot be found.
 */
package com.telsaria.studio.ui.ed.prop;

import com.telsaria.studio.ui.common.vaadin.picker.AbstractPickerField;
import com.telsaria.studio.ui.ed.prop.EntityPropertiesPanel.FormFieldFactory;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.psi.PsiClass;
import com.intellij.refactoring.rename.PsiElementRenameHandler;
import com.vaadin.ui.Button;

class EditClassNameAction extends AbstractPickerField.Action {
    final FormFieldFactory factory;

    public EditClassNameAction(FormFieldFactory factory) {
        super("editClassNameAction");
        this.factory = factory;
    }

    @Override
    protected void actionPerformed(Button.ClickEvent event, AbstractPickerField pickerField) {
        // invokeLater defers the work so PSI access and the rename dialog run on the IDE event
        // thread, not inside the Vaadin click handling.
        ApplicationManager.getApplication().invokeLater(() -> {
            // The pointer can resolve to null, for example when the class was deleted or renamed
            // outside the editor.
            PsiClass entityClass = factory.panel.entityPointer.getElement();
            if (entityClass != null) {
                // Without a containing file the rename cannot run, so the action logs the class
                // name and stops.
                if (entityClass.getContainingFile() == null) {
                    factory.panel.log.error("Containing file is null for: " + entityClass.getQualifiedName());
                    return;
                }
                // kotlin-compiler's TransactionGuard has no submitTransactionAndWait: invokeAndWait runs it the same way.
                ApplicationManager.getApplication().invokeAndWait(
                        () -> PsiElementRenameHandler.invoke(entityClass, factory.panel.project, entityClass,null),
                        ModalityState.defaultModalityState()
                );
            } else {
                // Reached when the pointer no longer resolves; the entity's fully qualified name
                // identifies it in the log.
                factory.panel.log.error("PisClass of entity '" + factory.panel.entity.getFqn() + "' not found: ");
            }
        });
    }
}
