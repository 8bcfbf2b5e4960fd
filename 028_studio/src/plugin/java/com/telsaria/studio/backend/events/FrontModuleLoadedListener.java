/*
 * Message bus topic and listener contract with one no-argument callback, plus a helper that
 * subscribes a listener on a project's bus.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface FrontModuleLoadedListener {

    Topic<FrontModuleLoadedListener> FRONT_MODULE_LODED_TOPIC =
            Topic.create("Front client loaded", FrontModuleLoadedListener.class);

    void frontModuleLoaded();


    static void subscribe(Project project, FrontModuleLoadedListener listener) {
        // The connection has the project as parent, so it is disposed together with the project.
        project.getMessageBus()
                .connect(project)
                .subscribe(FRONT_MODULE_LODED_TOPIC, listener);
    }

}
