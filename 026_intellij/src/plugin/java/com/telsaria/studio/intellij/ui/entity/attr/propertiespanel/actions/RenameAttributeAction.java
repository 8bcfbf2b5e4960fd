/*
 * A field button that starts the IDE's rename refactoring for the attribute's Java field. On click
 * it queues its work on the application's event queue and resolves the entity class through a
 * smart pointer. It then looks up the field named by the form's current name value among the
 * class's own fields and hands that field to PsiElementRenameHandler. If any lookup fails, it
 * stops, either quietly or after logging a warning.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiField;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.refactoring.rename.PsiElementRenameHandler;

import org.jetbrains.annotations.NotNull;

import static com.telsaria.studio.backend.msg.EntityResourceBundle.message;

public class RenameAttributeAction extends SFieldWithActions.FieldAction {
    private static final Logger log = Logger.getInstance(RenameAttributeAction.class);

    /**
     * Public identifier given to the FieldAction base, together with the localized label and the
     * edit icon.
     */
    public static final String ID = "renameAttribute";

    private final Project project;
    private final AttributeForm props;
    /**
     * A smart pointer instead of a plain PsiClass reference, so the class is re-resolved on each
     * click. getElement returns null once the class can no longer be found.
     */
    private final SmartPsiElementPointer<PsiClass> entityPsiPointer;

    public RenameAttributeAction(Project project,
                                 AttributeForm props,
                                 SmartPsiElementPointer<PsiClass> entityPsiPointer) {
        super(
                ID,
                message("AttributePropertiesPanel.renameAttribute"),
                AllIcons.Actions.Edit
        );

        this.project = project;
        this.props = props;
        this.entityPsiPointer = entityPsiPointer;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        // The work is queued to run later on the event dispatch thread instead of inside the
        // action event itself.
        ApplicationManager.getApplication().invokeLater(() -> {
            // The name is read when the queued task runs, not when the button was clicked.
            String name = props.getPropertyValue("name");

            PsiClass entityPsi = entityPsiPointer.getElement();
            if (entityPsi == null) {
                return;
            }

            // A class with no containing file is logged by its qualified name and skipped.
            if (entityPsi.getContainingFile() == null) {
                log.warn("Containing file is null for: " + entityPsi.getQualifiedName());
                return;
            }

            // Passing false limits the search to fields declared in this class. An inherited field
            // of the same name is therefore not found and leads to the warning below.
            PsiField attributePsi = entityPsi.findFieldByName(name, false);
            if (attributePsi == null) {
                log.warn(String.format("Field '%s' of class '%s' not found",
                        name, entityPsi.getQualifiedName()));
                return;
            }

            // Runs the rename handler on the UI thread and blocks until it is done.
            ApplicationManager.getApplication().invokeAndWait(() ->
                    PsiElementRenameHandler.invoke(attributePsi, project, entityPsi, null),
                    ModalityState.defaultModalityState());
        });
    }
}
