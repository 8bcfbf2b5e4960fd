/*
 * Builds the new-version banner shown on the welcome view from an UpdateInfo. Depending on the
 * platform, the offline flag and whether the release is a bugfix, it shows either a plain notice
 * that links to the downloads page or a notice with an Update button plus a downloads link. The
 * button calls WelcomeView.showUpdateDialog with the owner view's shared services, so the owner's
 * fields must be set before this layout is built.
 */
package com.telsaria.studio.ui.app;

import com.telsaria.studio.backend.update.UpdateInfo;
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

    class StudioUpdateLayout extends VerticalLayout {

        final WelcomeView owner;

        public StudioUpdateLayout(WelcomeView owner, UpdateInfo info, boolean isOffline) {
            super();
            this.owner = owner;
            setSizeUndefined();
            // MarginInfo takes top, right, bottom and left in that order, so only the bottom and
            // left margins are set.
            setMargin(new MarginInfo(false, false, true, true));

            // In-place update is offered only for bugfix versions, and not on macOS outside offline mode
            if ((SystemUtils.IS_OS_MAC && !isOffline) || !info.isBugfix()) {
                // In this branch, a release without a new version adds nothing, which leaves the
                // layout empty.
                if (info.isNewVersionAvailable()) {
                    Label version = new Label(owner.messages.formatMessage("WelcomeView.newVersion",
                            info.getVersion(), "https://studio.example/download"));
                    version.setSizeUndefined();
                    // HTML content mode lets markup in the formatted message render instead of
                    // appearing as literal text.
                    version.setContentMode(ContentMode.HTML);
                    addComponent(version);
                }
            } else {
                HorizontalLayout hbox = new HorizontalLayout();

                Label version = new Label(owner.messages.formatMessage("WelcomeView.newBugfixVersion",
                        info.getVersion()));
                version.setSizeUndefined();

                Button installButton = new StudioButton("Update");
                // The intersection cast makes the lambda Serializable, matching the serializable
                // Vaadin component that holds it.
                installButton.addClickListener((Button.ClickListener & Serializable) e ->
                        WelcomeView.showUpdateDialog(info.getVersion(), owner.updateService, owner.licenseProvider,
                                owner.app, owner.messages, owner.userSettings));
                installButton.setStyleName("link");

                hbox.addComponent(version);
                hbox.setComponentAlignment(version, Alignment.MIDDLE_LEFT);
                hbox.addComponent(installButton);

                Label downloadLink = new Label(owner.messages.formatMessage("WelcomeView.visitDownloadsPage",
                        "https://studio.example/download"));
                downloadLink.setSizeUndefined();
                // HTML mode is needed here too, so the downloads page address in the message can
                // render as markup.
                downloadLink.setContentMode(ContentMode.HTML);

                addComponent(hbox);
                setComponentAlignment(hbox, Alignment.MIDDLE_LEFT);

                addComponent(downloadLink);
                setComponentAlignment(downloadLink, Alignment.MIDDLE_LEFT);
            }
        }
    }
