/*
 * Project service that writes entity listener source files on top of EventListenerCreator.
 * createTemplateProperties fills the template with package, class, entity names, project
 * namespace, optional language-specific extras and a true/false flag per phase. After the base
 * class creates the file, doCreate turns on change-event publishing in the entity's model and
 * writes that model back to the entity's PSI class, unless the entity is a BaseEntity.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.ed.EntityEventListenerPropertiesPostprocessor;
import com.telsaria.studio.backend.ed.EntityWriter;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerCreator;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityListenerCreator extends EventListenerCreator<EntityListenerModel> {
    /**
     * Template property keys filled in createTemplateProperties from the model's entity.
     */
    public static final String ENTITY_FQN = "ENTITY_FQN";
    public static final String ENTITY_CLASS_NAME = "ENTITY_CLASS_NAME";

    public EntityListenerCreator(Project project) {
        super(project);
    }

    public static EntityListenerCreator getInstance(@NotNull Project project) {
        // Fetched as a project-level service, so each project resolves its own registered
        // instance.
        return ServiceManager.getService(project, EntityListenerCreator.class);
    }

    @Nullable
    @Override
    protected PsiFile doCreate(@NotNull EntityListenerModel listenerModel) {
        // The entity is only updated once a file was created; a null file leaves the entity
        // untouched. The cast to Object lets the instanceof test run on the EntityPsi reference,
        // and BaseEntity entities are skipped.
        PsiFile file = super.doCreate(listenerModel);
        if (file != null && !((Object) listenerModel.getEntity() instanceof BaseEntity)) {
            EntityModel model = listenerModel.getEntity().getModel();

            // the entity has to publish change events for the new listener to receive them
            model.setPublishEntityChangedEvents(true);
            // Writes the changed model back into the entity's PSI class through the EntityWriter
            // obtained for that class.
            EntityWriter.getInstance(listenerModel.getEntity().getPsiClass())
                    .commitEntityToPsi(model, listenerModel.getEntity().getPsiClass());
        }
        return file;
    }

    @NotNull
    @Override
    protected Properties createTemplateProperties(@NotNull EntityListenerModel listenerModel) {
        // Starts from the template manager's default properties and then sets the
        // listener-specific keys on top of them.
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
        properties.setProperty("PACKAGE_NAME", listenerModel.getPackageFqn());
        properties.setProperty("CLASS_NAME", listenerModel.getClassName());

        properties.setProperty(ENTITY_FQN, listenerModel.getEntity().getFqn());
        properties.setProperty("PROJECT_NAMESPACE", StudioProject.getInstance(project).getNamespace());
        properties.setProperty(ENTITY_CLASS_NAME, listenerModel.getEntity().getClassName());


        // The postprocessor is looked up per source language and may be null, in which case no
        // extra properties are added.
        EntityEventListenerPropertiesPostprocessor additionalProperties = EntityEventListenerPropertiesPostprocessor.Companion.getInstance(project, listenerModel.getSourceLanguage().getLanguage());

        if (additionalProperties != null) {
            additionalProperties.process(listenerModel.getEntity(), properties);
        }

        // Phase does not override toString, so the keys are the constant names: a model with only
        // BEFORE_COMMIT active yields BEFORE_COMMIT=true and the other three set to false.
        for (EntityListenerModel.Phase phase : EntityListenerModel.Phase.values()) {
            properties.setProperty(phase.toString(), String.valueOf(listenerModel.isActiveEventType(phase)));
        }

        return properties;
    }
}
