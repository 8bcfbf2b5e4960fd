/*
 * Application component that keeps the integration settings persisted in cuba.xml and runs a
 * listening server on a background thread while integration is enabled. applyConfig rebuilds the
 * server from the current config. It runs on construction and whenever loadState replaces the
 * config, and disposeComponent shuts the server down.
 */
package com.telsaria.studio.intellij.studio;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ApplicationComponent;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "CubaStudioIntegrationConfig", storages = {@Storage("cuba.xml")})
public class StudioIntegration implements ApplicationComponent, PersistentStateComponent<StudioIntegrationConfig> {
    static Logger log = Logger.getInstance(StudioIntegration.class);

    private StudioIntegrationConfig config = new StudioIntegrationConfig();

    private StudioIntegration$Server server;

    public static StudioIntegration getInstance() {
        return ApplicationManager.getApplication().getComponent(StudioIntegration.class);
    }

    public StudioIntegration() {
        applyConfig();
    }

    @Override
    public void initComponent() {
    }

    @Override
    public void disposeComponent() {
        if (server != null) {
            server.shutdown();
            server = null;
        }
    }

    @NotNull
    @Override
    public String getComponentName() {
        return "telsaria.cuba.StudioIntegration";
    }

    @Nullable
    @Override
    public StudioIntegrationConfig getState() {
        // Returns the live object, so edits made through getConfig are what gets saved. Those
        // edits restart nothing until applyConfig is called.
        return config;
    }

    @Override
    public void loadState(@NotNull StudioIntegrationConfig state) {
        this.config = state;
        applyConfig();
    }

    public void applyConfig() {
        // The old server is shut down before its reference is overwritten or cleared below.
        if (server != null) {
            server.shutdown();
        }

        if (config.studioIntegration) {
            // Each call creates a new server, using the port from the current config.
            server = new StudioIntegration$Server(config.listeningPort);
            Thread t = new Thread(server);
            t.setPriority(Thread.NORM_PRIORITY);
            t.start();
        } else {
            server = null;
        }
    }

    public StudioIntegrationConfig getConfig() {
        return config;
    }
}
