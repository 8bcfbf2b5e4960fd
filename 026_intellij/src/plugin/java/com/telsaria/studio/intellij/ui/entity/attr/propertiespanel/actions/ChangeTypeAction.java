/*
 * Toolbar action on the attribute field that opens the IDE's type-migration refactoring for the
 * Java field behind the attribute. It takes the attribute name from the form, then, in a later
 * event-thread task, finds the entity's PSI class and the field declared in it. It shows the
 * migration dialog only when the IDE's migration utility accepts that field. Each lookup failure
 * ends the action quietly, with at most a log warning.
 */
package com.telsaria.studio.intellij.ui.entity.attr.propertiespanel.actions;

import com.telsaria.studio.backend.ed.indexing.EntitySearch;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.msg.EntityResourceBundle;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeForm;
import com.telsaria.studio.intellij.ui.entity.attr.AttributeTypeMigrationDialog;
import com.telsaria.studio.intellij.util.swing.SFieldWithActions;
import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiField;
import com.intellij.refactoring.typeMigration.Util;
import com.intellij.refactoring.ui.RefactoringDialog;

import org.jetbrains.annotations.NotNull;

public class ChangeTypeAction extends SFieldWithActions.FieldAction {
    private static final Logger log = Logger.getInstance(ChangeTypeAction.class);

    /**
     * The action id, passed to the superclass together with the localized label and edit icon.
     */
    public static final String ID = "changeType";
    private final Project project;
    private final EntitySearch entitySearch;
    private final AttributeForm props;
    private final EntityModel entity;

    public ChangeTypeAction(Project project, AttributeForm props, EntityModel entity) {
        super(ID, EntityResourceBundle.message("AttributePropertiesPanel.smartRefactoring"), AllIcons.Actions.Edit);
        this.project = project;
        // The search service is fetched once per action, for the project given at construction.
        this.entitySearch = EntitySearch.getInstance(project);
        this.props = props;
        this.entity = entity;
    }

    @Override
    public void actionPerformed(@NotNull AnActionEvent e) {
        Object fieldName = props.getPropertyValue("name");
        // The name is read before the work is deferred. A null or non-String value ends the action
        // without any feedback.
        if (!(fieldName instanceof String)) return;

        // The PSI lookup and dialog run in a task queued on the application's event thread, not
        // inside the click handler.
        ApplicationManager.getApplication().invokeLater(() -> {
            final PsiClass pc = entitySearch.findEntityPsiClass(entity);
            if (pc == null) {
                log.warn("PisClass of entity '" + entity.getFqn() + "' not found: ");
                return;
            }
            if (pc.getContainingFile() == null) {
                log.warn("Containing file is null for: " + pc.getQualifiedName());
                return;
            }
            // The false argument limits the search to fields declared in this class. A name that
            // only matches an inherited field ends the action.
            PsiField field = pc.findFieldByName((String)fieldName, false);
            if (field == null) {
                return;
            }
            PsiElement[] elements = new PsiElement[]{field};
            // If the migration utility rejects the field, nothing is shown.
            if (Util.canBeMigrated(elements)) {
                RefactoringDialog dialog = new AttributeTypeMigrationDialog(project, elements);
                // The dialog is shown on the UI thread, and this call waits until it is closed.
                ApplicationManager.getApplication().invokeAndWait(dialog::show, ModalityState.defaultModalityState());
            }
        });
    }
}
