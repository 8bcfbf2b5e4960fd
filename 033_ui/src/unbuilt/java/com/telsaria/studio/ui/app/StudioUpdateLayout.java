/*
 * Welcome-screen block describing an available studio update, built once in the constructor from a
 * NewVersionInfo. An installable bugfix release off macOS gets a label and an Update link that
 * opens WelcomeView's update dialog, followed by a downloads-page note. Any other new version gets
 * a single download label.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.um.StudioUpdates;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.shared.ui.MarginInfo;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.Serializable;

import org.apache.commons.lang.SystemUtils;

/**
 * Layout with studio release/update info
 */
class StudioUpdateLayout extends VerticalLayout {
    final WelcomeView welcomeView;

    public StudioUpdateLayout(WelcomeView welcomeView, StudioUpdates.NewVersionInfo studioUpdateInfo) {
        super();
        this.welcomeView = welcomeView;

        setSizeUndefined();
        // MarginInfo takes top, right, bottom and left in that order, so only the bottom and left
        // edges get a margin.
        setMargin(new MarginInfo(false, false, true, true));
        // Example: on macOS an installable bugfix release fails this test and falls through to the
        // plain download label in the else branch. A bugfix release that is not installable falls
        // through the same way.
        if (!SystemUtils.IS_OS_MAC && studioUpdateInfo.isBugfixVersion() && studioUpdateInfo.isInstallable()) {
            HorizontalLayout updateLayout = new HorizontalLayout();
            Label updateLbl = new Label(welcomeView.messages.formatMessage("WelcomeView.newBugfixVersion",
                    studioUpdateInfo.getVersion()));
            updateLbl.setSizeUndefined();
            Button update = new StudioButton("Update");
            // The cast to an intersection with Serializable lets the lambda be serialized with the
            // component. The lambda passes WelcomeView's package-visible services straight to the
            // static dialog method.
            update.addClickListener((Button.ClickListener &Serializable)
                    (e) -> WelcomeView.showUpdateDialog(studioUpdateInfo.getVersion(),
                            welcomeView.updateService, welcomeView.app, welcomeView.messages, welcomeView.settings));
            update.setStyleName("link");

            updateLayout.addComponent(updateLbl);
            updateLayout.setComponentAlignment(updateLbl, Alignment.MIDDLE_LEFT);
            updateLayout.addComponent(update);

            Label visitDownloads = new Label(welcomeView.messages.formatMessage("WelcomeView.visitDownloadsPage",
                    "https://www.product.example/download"));
            visitDownloads.setSizeUndefined();
            // HTML content mode renders the formatted message as markup instead of escaped text,
            // and the download label below uses the same mode.
            visitDownloads.setContentMode(ContentMode.HTML);

            addComponent(updateLayout);
            setComponentAlignment(updateLayout, Alignment.MIDDLE_LEFT);

            addComponent(visitDownloads);
            setComponentAlignment(visitDownloads, Alignment.MIDDLE_LEFT);

        } else if (studioUpdateInfo.isNewVersionAvailable()) {
            Label downloadLabel = new Label(
                    welcomeView.messages.formatMessage("WelcomeView.newVersion", studioUpdateInfo.getVersion(),
                            "https://www.product.example/download"));
            downloadLabel.setSizeUndefined();
            downloadLabel.setContentMode(ContentMode.HTML);
            addComponent(downloadLabel);
        }
    }
}
