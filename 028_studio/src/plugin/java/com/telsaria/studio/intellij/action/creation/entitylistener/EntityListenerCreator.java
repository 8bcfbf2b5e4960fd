/*
 * Creates entity listener classes from an EntityListenerModel by delegating file creation to
 * EventListenerCreator, then enables entity-changed event publishing on the chosen entity. It also
 * fills the file template properties for the listener, one of which is a true or false flag for
 * each Phase constant.
 */
package com.telsaria.studio.intellij.action.creation.entitylistener;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.EntityModel;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.backend.model.base.BaseEntity;
import com.telsaria.studio.intellij.action.creation.entitylistener.EntityListenerModel.Phase;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerCreator;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiFile;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class EntityListenerCreator extends EventListenerCreator<EntityListenerModel> {

    //value substitution in templateProperties
    private static final String ENTITY_FQN = "ENTITY_FQN";
    private static final String ENTITY_CLASS_NAME = "ENTITY_CLASS_NAME";

    public EntityListenerCreator(Project project, EntityParser entityParser) {
        super(project, entityParser);
    }

    /**
     * Returns the project-level service instance registered for this class, so callers share one
     * creator per project.
     */
    public static EntityListenerCreator getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, EntityListenerCreator.class);
    }

    @Override
    @Nullable
    protected PsiFile doCreate(@NotNull EntityListenerModel listenerModel) {
        PsiFile file = super.doCreate(listenerModel);
        // A null file means the listener was not created, so the entity is left unchanged;
        // BaseEntity instances are also skipped.
        if (file != null && !(listenerModel.getEntity() instanceof BaseEntity)) {
            EntityModel entityModel = listenerModel.getEntity().getModel();
            // The flag is set on the parsed entity model first, and commitEntityToPsi then writes
            // that model back into the entity's PSI class.
            entityModel.setPublishEntityChangedEvents(true);
            entityParser.commitEntityToPsi(entityModel, listenerModel.getEntity().getPsiClass());
        }
        return file;
    }

    @Override
    @NotNull
    protected Properties createTemplateProperties(@NotNull EntityListenerModel model) {
        // Starts from the template manager's default properties, so project-wide template
        // variables remain available next to the listener-specific keys.
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
        properties.setProperty("PACKAGE_NAME", model.getPackageFqn());
        properties.setProperty("CLASS_NAME", model.getClassName());
        properties.setProperty(ENTITY_FQN, model.getEntity().getFqn());
        properties.setProperty("PROJECT_NAMESPACE", StudioProject.getInstance(project).getNamespace());
        properties.setProperty(ENTITY_CLASS_NAME, model.getEntity().getClassName());
        // Every Phase constant gets a key named after the constant, including BEFORE_PERSIST,
        // which the dialog has no checkbox for; for example, if only BEFORE_COMMIT is active,
        // "BEFORE_COMMIT" is "true" and "AFTER_ROLLBACK" is "false".
        for (Phase phase : Phase.values()) {
            properties.setProperty(phase.toString(),
                    String.valueOf(model.isActiveEventType(phase)));
        }
        return properties;
    }
}
