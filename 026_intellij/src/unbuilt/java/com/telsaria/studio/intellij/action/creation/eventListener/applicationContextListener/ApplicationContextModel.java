/*
 * Model for generating an application context listener class: it passes the class name, package
 * and chosen event types to EventListenerModel, offers every constant of its own EventType enum as
 * a choice and names a Java and a Kotlin template for the generated file. Each EventType pairs a
 * display name with the fully qualified name of an event class and reports WEB, CORE and PORTAL as
 * its modules.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ApplicationContextModel extends EventListenerModel {


    public ApplicationContextModel(@NotNull String className,
                                   @NotNull String packageFqn,
                                   @NotNull Set<EventType> activeEventTypes) {
        super(className, packageFqn, activeEventTypes);
    }


    @Override
    public EventType[] getAllSupportedEventTypes() {
        // All five constants are offered, so a constant added to the enum becomes selectable with
        // no other change.
        return EventType.values();
    }

    @Override
    public String getTemplate() {
        // selectTemplate, inherited from EventListenerModel, chooses between the Java and the
        // Kotlin template name.
        return selectTemplate("ApplicationContextListener.java", "KtApplicationContextListener.kt");
    }


    public enum EventType implements EventListenerType {
        APP_CONTEXT_INITIALIZED("Application Context Initialized", "com.telsaria.cuba.core.sys.events.AppContextInitializedEvent"),
        APP_CONTEXT_STARTED("Application Context Started", "com.telsaria.cuba.core.sys.events.AppContextStartedEvent"),
        APP_CONTEXT_STOPPED("Application Context Stopped", "com.telsaria.cuba.core.sys.events.AppContextStoppedEvent"),
        SERVLET_CONTEXT_INITIALIZED("Servlet Context Initialized", "com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent"),
        SERVLET_CONTEXT_DESTROYED("Servlet Context Destroyed", "com.telsaria.cuba.core.sys.servlet.events.ServletContextDestroyedEvent");

        String fqn;
        String name;

        /**
         * The display name comes first and the event class name second, matching the constant
         * declarations above.
         */
        EventType(String name, String fqn) {
            this.name = name;
            this.fqn = fqn;
        }


        @Override
        public String getName() {
            return name;
        }

        @Override
        public String getFqn() {
            return fqn;
        }

        @Override
        public List<CubaModule> getSupportedCubaModules() {
            // Every constant returns the same three modules; Arrays.asList gives a fixed-size
            // list, so callers cannot add or remove entries.
            return Arrays.asList(CubaModule.WEB,CubaModule.CORE, CubaModule.PORTAL);
        }
    }
}
