package com.telsaria.studio.backend.config;

import com.intellij.openapi.project.Project;
import com.intellij.util.messages.Topic;

/**
 * Told when the hot deploy settings page has stored new directories in the project state, so that
 * the hot deployer reads its paths again.
 */
public interface HotDeploySettingsListener {
    Topic<HotDeploySettingsListener> HOT_DEPLOY_SETTINGS_TOPIC = Topic.create("Hot deploy settings listener", HotDeploySettingsListener.class);

    void onHotDeploySettingsChanged();

    /**
     * Bound to the project's lifetime; the listener stops receiving changes once the project is
     * disposed.
     */
    static void subscribe(Project project, HotDeploySettingsListener listener) {
        project.getMessageBus()
                .connect(project)
                .subscribe(HOT_DEPLOY_SETTINGS_TOPIC, listener);
    }
}
