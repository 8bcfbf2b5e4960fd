/*
 * Fills the authentication listener template's properties from an AuthModel. The base creator
 * calls createTemplateProperties, which writes the package, class name, project namespace and a
 * true/false entry for each auth event type over the template manager defaults. The key scheme
 * matches the application-context creator, so both templates read the same variable names.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.authListener;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerCreator;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class AuthListenerCreator extends EventListenerCreator<AuthModel> {

    public AuthListenerCreator(Project project) {
        super(project);
    }

    /**
     * Looks up the creator registered as a project-level service instead of constructing a new
     * one.
     */
    public static AuthListenerCreator getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, AuthListenerCreator.class);
    }

    @Override
    protected @NotNull Properties createTemplateProperties(@NotNull AuthModel listenerModel) {

        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();

        properties.setProperty("PACKAGE_NAME", listenerModel.getPackageFqn());
        properties.setProperty("CLASS_NAME", listenerModel.getClassName());
        properties.setProperty("PROJECT_NAMESPACE", StudioProject.getInstance(project).getNamespace());

        // Keys are enum constant names such as BEFORE_LOGIN_EVENT_WEB, so renaming a constant
        // changes the variable the template must reference.
        Arrays.stream(listenerModel.getAllSupportedEventTypes())
                .forEach(eventType -> properties.setProperty(eventType.name(), String.valueOf(listenerModel.isActiveEventType(eventType))));

        return properties;
    }

}
