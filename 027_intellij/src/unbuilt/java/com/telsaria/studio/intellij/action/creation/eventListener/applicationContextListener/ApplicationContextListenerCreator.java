/*
 * Builds the property set that fills the application-context listener file template. The base
 * creator drives file creation and calls createTemplateProperties with the model. This subclass
 * supplies the package, class name and project namespace, plus one flag per supported event type.
 * Instances are looked up per project through the service manager.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener;

import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerCreator;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Arrays;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ApplicationContextListenerCreator extends EventListenerCreator<ApplicationContextModel> {

    public ApplicationContextListenerCreator(Project project) {
        super(project);
    }

    public static ApplicationContextListenerCreator getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ApplicationContextListenerCreator.class);
    }

    @Override
    protected @NotNull Properties createTemplateProperties(@NotNull ApplicationContextModel listenerModel) {
        // Starting from the template manager's default properties keeps the standard template
        // variables available, and the listener-specific keys are written on top of them.
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();

        properties.setProperty("PACKAGE_NAME", listenerModel.getPackageFqn());
        properties.setProperty("CLASS_NAME", listenerModel.getClassName());
        properties.setProperty("PROJECT_NAMESPACE", StudioProject.getInstance(project).getNamespace());

        // Every supported event type gets a key named after its enum constant, set to "true" or
        // "false", so the template sees a value even for unselected types; an inactive type yields
        // "false".
        Arrays.stream(listenerModel.getAllSupportedEventTypes())
                .forEach(eventType -> properties.setProperty(eventType.name(), String.valueOf(listenerModel.isActiveEventType(eventType))));

        return properties;
    }
}
