/*
 * Offers an editor intention on files whose class carries the javax.persistence.Entity annotation,
 * and on invoke opens a screen-creation wizard for that class. Invoking it loads every screen
 * template for the project and presets each template's entity property to the edited entity. It
 * then schedules the wizard on the application event queue with those templates.
 */
package com.telsaria.studio.intellij.intention.screen;

import com.telsaria.studio.backend.Studio;
import com.telsaria.studio.backend.model.CommonTemplate;
import com.telsaria.studio.backend.model.EntityPsi;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.TemplateProperty;
import com.telsaria.studio.backend.template.ApplicationTemplateLoader;
import com.telsaria.studio.backend.util.MetadataUtil;
import com.telsaria.studio.intellij.CubaResourceBundle;
import com.telsaria.studio.intellij.action.creation.template.cuba.CreateScreenAction;
import com.telsaria.studio.intellij.intention.CubaProjectIntention;
import com.intellij.codeInsight.intention.PriorityAction;
import com.intellij.codeInsight.intention.PriorityAction.Priority;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Iconable;
import com.intellij.psi.PsiClass;
import com.intellij.psi.PsiFile;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class CreateScreenIntention extends CubaProjectIntention implements PriorityAction, Iconable {

    @Override
    @Nls(capitalization = Nls.Capitalization.Sentence)
    @NotNull
    public String getFamilyName() {
        // Family name and text read the same bundle key, so the intention shows one label whether
        // it is listed alone or grouped.
        return CubaResourceBundle.message("cuba.createScreen.text");
    }

    @NotNull
    @Override
    public String getText() {
        return CubaResourceBundle.message("cuba.createScreen.text");
    }

    @Override
    protected boolean checkIsAvailable(Project project, Editor editor, PsiFile file) {
        PsiClass psiClass = MetadataUtil.getPsiClass(file);
        // The action is offered only when a class can be resolved from the file and it has the
        // javax.persistence.Entity annotation; the array holds just that one name.
        return psiClass != null && MetadataUtil.hasOneOfAnnotations(psiClass, new String[]{"javax.persistence.Entity"});
    }

    @Override
    public void invoke(@NotNull Project project, Editor editor, PsiFile file) {
        PsiClass psiClass = MetadataUtil.getPsiClass(file);
        // The class is resolved again because the file may have changed since the availability
        // check, and a null result ends without any message.
        if (psiClass == null) {
            return;
        }

        StudioProject studioProject = StudioProject.getInstance(project);

        List<CommonTemplate> templates = ApplicationTemplateLoader.getInstance().loadTemplates(studioProject,
                Studio.getTemplatesPath(), CommonTemplate.TemplateType.SCREEN, true);

        EntityPsi entityPsi = EntityPsi.getInstance(psiClass);
        // With no entity model, templates reach the wizard unchanged; otherwise each template
        // declaring an ENTITY property gets the entity, and the null filter skips templates
        // without one.
        if (entityPsi != null) {
            templates.stream()
                    .map(template -> template.getProperty(TemplateProperty.PropertyType.ENTITY))
                    .filter(Objects::nonNull)
                    .forEach(templateProperty -> templateProperty.setValue(entityPsi));
        }

        // Deferring with invokeLater lets the wizard open after invoke returns; it targets the
        // directory holding the edited file.
        ApplicationManager.getApplication().invokeLater(() ->
                CreateScreenAction.createAndShowScreenWizard(project, file.getContainingDirectory(), templates));
    }

    @NotNull
    @Override
    public Priority getPriority() {
        // HIGH priority ranks this intention above normal-priority ones in the list.
        return Priority.HIGH;
    }
}
