/*
 * Carries what the REST-method lookup found to the registration step: where the method can still
 * go, the method itself, its service name, and whether a config must be created first.
 */
package com.telsaria.studio.intellij.intention;

import com.telsaria.studio.backend.model.RestServiceConfig;

import java.util.List;

import org.jetbrains.uast.UMethod;

class RegisterRestMethodContext {
    /**
     * Mutable: when createConfig is set, invoke appends the newly created config here, so this
     * otherwise empty list ends up with exactly one entry.
     */
    List<RestServiceConfig> configsToRegisterMethodIn;
    String serviceName;
    boolean createConfig;
    UMethod method;

    RegisterRestMethodContext(List<RestServiceConfig> configsToRegisterMethodIn, UMethod method, String serviceName, boolean createConfig) {
        this.configsToRegisterMethodIn = configsToRegisterMethodIn;
        this.method = method;
        this.serviceName = serviceName;
        this.createConfig = createConfig;
    }
}
