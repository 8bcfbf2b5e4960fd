/*
 * Builds the template variables for generating an application context listener class. It starts
 * from the project's default file template properties and adds the package, the class name and the
 * project namespace. It then adds one true/false entry per supported event type from the model.
 * Instances are obtained as project services through getInstance.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener;

import com.telsaria.studio.backend.ed.EntityParser;
import com.telsaria.studio.backend.model.StudioProject;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerCreator;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;

public class ApplicationContextListenerCreator extends EventListenerCreator<ApplicationContextModel> {

    public ApplicationContextListenerCreator(Project project, EntityParser entityParser) {
        super(project, entityParser);
    }

    @Override
    protected @NotNull
    Properties createTemplateProperties(@NotNull ApplicationContextModel listenerModel) {
        Properties properties = FileTemplateManager.getInstance(project).getDefaultProperties();
        properties.setProperty("PACKAGE_NAME", listenerModel.getPackageFqn());
        properties.setProperty("CLASS_NAME", listenerModel.getClassName());
        properties.setProperty("PROJECT_NAMESPACE", StudioProject.getInstance(project).getNamespace());
        // Every enum constant gets a key, keyed by its constant name, so unselected events appear
        // as explicit "false". For example, if only APP_CONTEXT_STARTED is active, the template
        // gets APP_CONTEXT_STARTED=true and the other four set to false.
        for (ApplicationContextModel.EventType eventType : listenerModel.getAllSupportedEventTypes()) {
            properties.setProperty(eventType.name(), String.valueOf(listenerModel.isActiveEventType(eventType)));
        }
        return properties;
    }

    /**
     * Looks up the instance registered for this project with the IntelliJ service manager instead
     * of constructing one.
     */
    public static ApplicationContextListenerCreator getInstance(@NotNull Project project) {
        return ServiceManager.getService(project, ApplicationContextListenerCreator.class);
    }
}
