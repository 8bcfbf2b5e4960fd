/*
 * Describes an auth listener to be generated. The class name, package and active events go to the
 * shared listener model, along with the AuthListener.java template name. The nested enum
 * enumerates the authentication, login, session and user events offered for selection. Each event
 * records a display label, the fully qualified event class name and the single module it belongs
 * to. The creator iterates that enum to produce one boolean template variable per event.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.authListener;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel.EventListenerType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AuthModel extends EventListenerModel {

    /**
     * Accepts a set of any EventListenerType, which is wider than the Set of EventType taken by
     * the application context model. The creator only asks about AuthModel.EventType constants, so
     * other entries in the set produce no template key.
     */
    public AuthModel(@NotNull String className, @NotNull String packageFqn,
                     @NotNull Set<? extends EventListenerType> activeEventTypes) {
        super(className, packageFqn, activeEventTypes, "AuthListener.java");
    }

    /**
     * The full constant list, independent of the active set, drives the per-event flags the
     * creator writes.
     */
    @Override
    public AuthModel.EventType[] getAllSupportedEventTypes() {
        return AuthModel.EventType.values();
    }

    public enum EventType implements EventListenerModel.EventListenerType {
        /**
         * Each of the thirteen events applies to exactly one module. Authentication, core login
         * and user login/logout/substitution events use CORE. Web login and user session events
         * use WEB.
         */
        BEFORE_AUTHENTICATION_EVENT("Before Authentication Event", "com.telsaria.cuba.security.auth.events.BeforeAuthenticationEvent", Arrays.asList(CubaModule.CORE)),
        AFTER_AUTHENTICATION_EVENT("AfterAuthenticationEvent", "com.telsaria.cuba.security.auth.events.AfterAuthenticationEvent", Arrays.asList(CubaModule.CORE)),
        BEFORE_LOGIN_EVENT("Before Login Event", "com.telsaria.cuba.security.auth.events.BeforeLoginEvent", Arrays.asList(CubaModule.CORE)),
        AFTER_LOGIN_EVENT("After Login Event", "com.telsaria.cuba.security.auth.events.AfterLoginEvent", Arrays.asList(CubaModule.CORE)),
        /**
         * These share simple class names with the core login events but live in the web security
         * package. They therefore need their own constant names, and since constant names become
         * template keys, each gets a separate flag.
         */
        BEFORE_LOGIN_EVENT_WEB("Before Login Event Web", "com.telsaria.cuba.web.security.events.BeforeLoginEvent", Arrays.asList(CubaModule.WEB)),
        AFTER_LOGIN_EVENT_WEB("After Login Event Web", "com.telsaria.cuba.web.security.events.AfterLoginEvent", Arrays.asList(CubaModule.WEB)),
        AUTHENTICATION_SUCCESS_EVENT("Authentication Success Event", "com.telsaria.cuba.security.auth.events.AuthenticationSuccessEvent", Arrays.asList(CubaModule.CORE)),
        AUTHENTICATION_FAILURE_EVENT("Authentication Failure Event", "com.telsaria.cuba.security.auth.events.AuthenticationFailureEvent", Arrays.asList(CubaModule.CORE)),
        USER_SESSION_STARTED_EVENT("UserSessionStartedEvent", "com.telsaria.cuba.web.security.events.UserSessionStartedEvent", Arrays.asList(CubaModule.WEB)),
        USER_SESSION_FINISHED_EVENT("UserSessionFinishedEvent", "com.telsaria.cuba.web.security.events.UserSessionFinishedEvent", Arrays.asList(CubaModule.WEB)),
        USER_LOGGED_IN_EVENT("User Logged In Event", "com.telsaria.cuba.security.auth.events.UserLoggedInEvent", Arrays.asList(CubaModule.CORE)),
        USER_LOGGED_OUT_EVENT("User Logged Out Event", "com.telsaria.cuba.security.auth.events.UserLoggedOutEvent", Arrays.asList(CubaModule.CORE)),
        USER_SUBSTITUTED_EVENT("User Substituted Event", "com.telsaria.cuba.security.auth.events.UserSubstitutedEvent", Arrays.asList(CubaModule.CORE));

        /**
         * Assigned once in the constructor and returned directly by the getters.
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
         * Returns the display label, not the constant name that the creator uses as the template
         * property key.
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
