/*
 * Pairs an EntityRequest with a ScreenPresentation that may be null, as its @Nullable marks show;
 * both are fixed at construction, so callers must null-check getPlugin.
 */
package com.telsaria.studio.common.events;

import com.telsaria.studio.backend.settings.ScreenPresentation;

import javax.annotation.Nullable;

public class PluginEntityRequest {

    private ScreenPresentation plugin;

    private EntityRequest request;

    public PluginEntityRequest(@Nullable ScreenPresentation plugin, EntityRequest request) {
        this.plugin = plugin;
        this.request = request;
    }

    @Nullable
    public ScreenPresentation getPlugin() {
        return plugin;
    }

    public EntityRequest getRequest() {
        return request;
    }
}
