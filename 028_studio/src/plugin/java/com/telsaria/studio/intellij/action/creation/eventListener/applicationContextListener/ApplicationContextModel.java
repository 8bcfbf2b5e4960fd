/*
 * Describes an application context listener to be generated. The class name, package and set of
 * active events go to the shared listener model, together with the fixed template file name. The
 * nested enum lists the five events such a listener can handle. Each event carries a display
 * label, the fully qualified event class name and the modules where it applies. The creator walks
 * this full list to emit one flag per event.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.applicationContextListener;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import static java.util.Arrays.asList;

/**
 * Represents Application Context Listener model that contains all necessary data that should be used for class creation process.
 */

public class ApplicationContextModel extends EventListenerModel {

    /**
     * activeEventTypes is the subset of EventType to mark active. The fixed template name ties
     * every instance to the ApplicationContextListener.java template.
     */
    public ApplicationContextModel(@NotNull String className, @NotNull String packageFqn,
                                   @NotNull Set<EventType> activeEventTypes) {
        super(className, packageFqn, activeEventTypes, "ApplicationContextListener.java");
    }

    /**
     * Returns every constant, not only the active ones, so the creator can write an explicit false
     * for each event left out.
     */
    @Override
    public ApplicationContextModel.EventType[] getAllSupportedEventTypes() {
        return ApplicationContextModel.EventType.values();
    }

    public enum EventType implements EventListenerType {
        /**
         * All five constants list both WEB and CORE as supported modules. The second argument is
         * the event class name that getFqn returns.
         */
        APP_CONTEXT_INITIALIZED("Application Context Initialized", "com.telsaria.cuba.core.sys.events.AppContextInitializedEvent", asList(CubaModule.WEB, CubaModule.CORE)),
        APP_CONTEXT_STARTED("Application Context Started", "com.telsaria.cuba.core.sys.events.AppContextStartedEvent", asList(CubaModule.WEB, CubaModule.CORE)),
        APP_CONTEXT_STOPPED("Application Context Stopped", "com.telsaria.cuba.core.sys.events.AppContextStoppedEvent", asList(CubaModule.WEB, CubaModule.CORE)),
        SERVLET_CONTEXT_INITIALIZED("Servlet Context Initialized", "com.telsaria.cuba.core.sys.servlet.events.ServletContextInitializedEvent", asList(CubaModule.WEB, CubaModule.CORE)),
        SERVLET_CONTEXT_DESTROYED("Servlet Context Destroyed", "com.telsaria.cuba.core.sys.servlet.events.ServletContextDestroyedEvent", asList(CubaModule.WEB, CubaModule.CORE));

        /**
         * Set once by the enum constructor and returned as-is by the getters below.
         */
        String fqn;
        String name;
        List<CubaModule> modules;

        EventType(String name, String fqn, List<CubaModule> modules) {
            this.name = name;
            this.fqn = fqn;
            this.modules = modules;
        }

        /**
         * Returns the display label, which differs from the inherited name(). The creator keys
         * template properties by name(), for example APP_CONTEXT_STARTED, and never by this label.
         */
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
            return modules;
        }
    }
}
