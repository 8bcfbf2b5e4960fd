package com.telsaria.studio.backend.config;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

public interface HotDeploySettingsListener {
    Topic<HotDeploySettingsListener> HOT_DEPLOY_SETTINGS_TOPIC = Topic.create("Hot deploy settings changed event", HotDeploySettingsListener.class);

    void onHotDeploySettingsChanged();

    /**
     * Connection lifetime follows the project; disposing the project removes this listener without
     * an explicit disconnect.
     */
    static void subscribe(Project project, HotDeploySettingsListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(HOT_DEPLOY_SETTINGS_TOPIC, listener);
    }
}
