/*
 * Enumerates the authentication, login and session events an auth listener can handle, each with a
 * display name, the fully qualified event class and the module it belongs to. AuthModel returns
 * values() as its supported types, and the creator turns each constant name into a template flag.
 * Of the thirteen constants, nine belong to the core module and four to the web module.
 */
package com.telsaria.studio.intellij.action.creation.eventListener.authListener;

import com.telsaria.studio.backend.util.intellij.CubaModule;
import com.telsaria.studio.intellij.action.creation.eventListener.EventListenerModel$EventListenerType;

import java.util.Collections;
import java.util.List;

public enum AuthModel$EventType implements EventListenerModel$EventListenerType {

    BEFORE_AUTHENTICATION_EVENT("Before Authentication Event", "com.telsaria.cuba.security.auth.events.BeforeAuthenticationEvent",
            Collections.singletonList(CubaModule.CORE)),

    AFTER_AUTHENTICATION_EVENT("AfterAuthenticationEvent", "com.telsaria.cuba.security.auth.events.AfterAuthenticationEvent",
            Collections.singletonList(CubaModule.CORE)),

    BEFORE_LOGIN_EVENT("Before Login Event", "com.telsaria.cuba.security.auth.events.BeforeLoginEvent",
            Collections.singletonList(CubaModule.CORE)),

    AFTER_LOGIN_EVENT("After Login Event", "com.telsaria.cuba.security.auth.events.AfterLoginEvent",
            Collections.singletonList(CubaModule.CORE)),

    /**
     * The web variants share simple class names with the core login events but point at the web
     * security package, so only the fully qualified name tells them apart.
     */
    BEFORE_LOGIN_EVENT_WEB("Before Login Event Web", "com.telsaria.cuba.web.security.events.BeforeLoginEvent",
            Collections.singletonList(CubaModule.WEB)),

    AFTER_LOGIN_EVENT_WEB("After Login Event Web", "com.telsaria.cuba.web.security.events.AfterLoginEvent",
            Collections.singletonList(CubaModule.WEB)),

    AUTHENTICATION_SUCCESS_EVENT("Authentication Success Event", "com.telsaria.cuba.security.auth.events.AuthenticationSuccessEvent",
            Collections.singletonList(CubaModule.CORE)),

    AUTHENTICATION_FAILURE_EVENT("Authentication Failure Event", "com.telsaria.cuba.security.auth.events.AuthenticationFailureEvent",
            Collections.singletonList(CubaModule.CORE)),

    USER_SESSION_STARTED_EVENT("UserSessionStartedEvent", "com.telsaria.cuba.web.security.events.UserSessionStartedEvent",
            Collections.singletonList(CubaModule.WEB)),

    USER_SESSION_FINISHED_EVENT("UserSessionFinishedEvent", "com.telsaria.cuba.web.security.events.UserSessionFinishedEvent",
            Collections.singletonList(CubaModule.WEB)),

    USER_LOGGED_IN_EVENT("User Logged In Event", "com.telsaria.cuba.security.auth.events.UserLoggedInEvent",
            Collections.singletonList(CubaModule.CORE)),

    USER_LOGGED_OUT_EVENT("User Logged Out Event", "com.telsaria.cuba.security.auth.events.UserLoggedOutEvent",
            Collections.singletonList(CubaModule.CORE)),

    USER_SUBSTITUTED_EVENT("User Substituted Event", "com.telsaria.cuba.security.auth.events.UserSubstitutedEvent",
            Collections.singletonList(CubaModule.CORE));

    /**
     * The fields are package-private and non-final, and each module list is an immutable singleton
     * list, so every constant here belongs to exactly one module.
     */
    String fqn;
    String name;
    List<CubaModule> modules;

    /**
     * The constructor takes the display name first and the event class second, the reverse of the
     * field declaration order, so new constants must follow the parameter order.
     */
    AuthModel$EventType(String name, String fqn, List<CubaModule> modules) {
        this.name = name;
        this.fqn = fqn;
        this.modules = modules;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getFqn() {
        return fqn;
    }

    /**
     * Returns the stored list itself, so each call yields the same singleton list.
     */
    @Override
    public List<CubaModule> getSupportedCubaModules() {
        return modules;
    }
}
