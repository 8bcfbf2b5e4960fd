/*
 * Message-bus topic carrying statistics enable and disable events, with a helper that connects a
 * listener on the project's bus.
 */
package com.telsaria.studio.backend.events;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface StatisticsSettingsChangedListener {
    Topic<StatisticsSettingsChangedListener> STATISTICS_SETTINGS_CHANGED_TOPIC =
            Topic.create("Statistics settings changed event", StatisticsSettingsChangedListener.class);

    void statisticsDisabled();

    void statisticsEnabled();

    static void subscribe(Project project, StatisticsSettingsChangedListener listener){
        // Passing the project to connect ties the connection's disposal to the project, so
        // subscribers need not disconnect themselves.
        project.getMessageBus().connect(project)
                .subscribe(STATISTICS_SETTINGS_CHANGED_TOPIC, listener);
    }
}
