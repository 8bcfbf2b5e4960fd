/*
 * Builds the template variables for generating an auth listener class. It copies the project's
 * default file template properties and adds the package, the class name and the project namespace
 * from the model and project. For each of the model's auth event types, it adds a "true" or
 * "false" entry. The result feeds the shared event listener creation logic, and getInstance
 * returns the per-project service instance.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.authListener;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerCreator;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

/**
 * This class is responsible for creating of new Auth Listener class in IntelliJ IDEA.
 */
public class AuthListenerCreator extends EventListenerCreator<AuthModel> {

    public AuthListenerCreator(Project project, EntityParser entityParser) {
        super(project, entityParser);
    }

    @Override
    protected @NotNull
    Properties createTemplateProperties(@NotNull AuthModel listenerModel) {
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
        properties.setProperty("PACKAGE_NAME", listenerModel.getPackageFqn());
        properties.setProperty("CLASS_NAME", listenerModel.getClassName());
        properties.setProperty("PROJECT_NAMESPACE", StudioProject.getInstance(project).getNamespace());
        // Iterates all thirteen AuthModel.EventType constants, keyed by constant name. For
        // example, selecting only USER_LOGGED_IN_EVENT yields USER_LOGGED_IN_EVENT=true and twelve
        // other keys set to false.
        for (AuthModel.EventType eventType : listenerModel.getAllSupportedEventTypes()) {
            properties.setProperty(eventType.name(), String.valueOf(listenerModel.isActiveEventType(eventType)));
        }
        return properties;
    }

    /**
     * Fetches the instance registered as a project service rather than creating a new one, so
     * callers share it per project.
     */
    public static AuthListenerCreator getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AuthListenerCreator.class);
    }
}
