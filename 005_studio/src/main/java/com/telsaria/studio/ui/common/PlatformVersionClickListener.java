/*
 * Gates a button action on the current project's platform version. On each click it reads the
 * Project bean and normalizes the platform version with unlessRCVersion. It then compares that
 * version with the minimum given to the constructor. If the minimum is met, the subclass's
 * afterCheckButtonClick runs; otherwise a notification naming the required version is shown.
 */
package com.telsaria.studio.ui.common;

import com.telsaria.studio.backend.pm.BaseProjectVersions;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.common.model.Project;
import com.telsaria.studio.ui.app.App;
import com.vaadin.ui.Button;

public abstract class PlatformVersionClickListener implements Button.ClickListener {

    private final App app;
    private String minimalPlatformVersion;


    public PlatformVersionClickListener(App app, String minimalPlatformVersion) {
        this.app = app;
        this.minimalPlatformVersion = minimalPlatformVersion;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        Project project = app.getBean(Project.class);

        String platformVersion = BaseProjectVersions.unlessRCVersion(project.getBaseProjectsGroup().getPlatformVersion());
        // A result of zero or more passes, so a version equal to the minimum is accepted.
        if (BaseProjectVersions.compare(platformVersion,minimalPlatformVersion) >= 0) {
            afterCheckButtonClick(event);
        } else {
            Messages messages = app.getMessages();
            app.showWrapNotification(messages.format("PlatformVersionClickListener.featureUnavailable", minimalPlatformVersion));
        }
    }

    public abstract void afterCheckButtonClick(Button.ClickEvent event);
}
