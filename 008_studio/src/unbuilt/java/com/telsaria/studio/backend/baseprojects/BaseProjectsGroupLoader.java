/*
 * A plugin listener that, once plugins load, asks its manager to collect the base project groups
 * contributed by extensions.
 */
package com.telsaria.studio.backend.baseprojects;

import com.telsaria.studio.backend.plugin.PluginListener;

class BaseProjectsGroupLoader implements PluginListener {
    final BaseProjectsManager owner;

    BaseProjectsGroupLoader(BaseProjectsManager owner) {
        this.owner = owner;
    }

    @Override
    public void onLoad() {
        owner.loadExtensions();
    }
}
