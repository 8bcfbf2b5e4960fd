/*
 * Runs a button's feature action only when the project is new enough. On each click it normalizes
 * the platform version of the project's base group and compares it with the minimum version given
 * at construction. If the project version is equal or newer, it calls the subclass's
 * onFeatureClick; otherwise it shows a localized notice naming the required version.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.backend.versions.ProjectGroupUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Button;

public abstract class FeatureClickListener implements Button.ClickListener {

    private final App app;
    private String platformVersion;

    public FeatureClickListener(App app, String version) {
        this.app = app;
        this.platformVersion = version;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        String version = app.getBean(Project.class).getBaseProjectsGroup().getPlatformVersion();
        // Only the project's version is normalized; the required version is compared exactly as it
        // was passed in.
        int result = ProjectGroupUtils.compareVersions(ProjectGroupUtils.normalizeVersion(version), platformVersion);
        if (result >= 0) {
            onFeatureClick(event);
        } else {
            Messages messages = app.getMessages();
            app.showNotification(messages.getMessage("PlatformVersionClickListener.featureUnavailable",
                    new Object[]{platformVersion}));
        }
    }

    public abstract void onFeatureClick(Button.ClickEvent event);
}
