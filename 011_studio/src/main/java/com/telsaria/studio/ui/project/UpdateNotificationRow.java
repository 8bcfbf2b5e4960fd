/*
 * Builds one full-width row that announces a module update: a caption label that takes all spare
 * width, then a details link and an ignore link. The row keeps the module's name, version, URL and
 * details text along with its owning navigator. It passes itself to each listener it creates, and
 * those listeners read the row's fields and the owner's messages and app when clicked.
 */
package com.telsaria.studio.ui.project;

import com.telsaria.studio.ui.pm.ProjectNavigatorContent;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.vaadin.server.Sizeable;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;

import javax.annotation.Nullable;

class UpdateNotificationRow extends HorizontalLayout {
    final String name;
    final String detailsText;
    String version;
    final String url;
    final ProjectNavigatorContent owner;

    /**
     * url may be null. captionKey is a message key, formatted below with the module name.
     */
    UpdateNotificationRow(
            ProjectNavigatorContent owner,
            String captionKey,
            String moduleName,
            String moduleVersion,
            String updateDetails,
            @Nullable String url) {
        this.owner = owner;
        this.name = moduleName;
        this.version = moduleVersion;
        this.url = url;
        this.detailsText = updateDetails;

        setWidth("100%");
        setSpacing(true);

        // The caption key is formatted with the module name as its only argument.
        Label label = new Label(owner.msg.format(
                captionKey,
                new Object[]{moduleName}));
        label.setWidth(100, Sizeable.Unit.PERCENTAGE);
        addComponent(label);
        // Only the label gets an expand ratio, so it takes all remaining width and the two links
        // after it keep their natural size at the end of the row.
        setExpandRatio(label, 1);

        Button updateDetailsButton = createUpdateDetailsButton();
        addComponent(updateDetailsButton);
        setComponentAlignment(updateDetailsButton, Alignment.BOTTOM_LEFT);

        Button ignoreButton = createIgnoreButton();
        addComponent(ignoreButton);
        setComponentAlignment(ignoreButton, Alignment.BOTTOM_LEFT);
    }

    private Button createUpdateDetailsButton() {
        Button updateDetailsButton = new StudioButton(
                owner.msg.getMessage("ProjectNavigatorContent.updateDetails"));

        updateDetailsButton.addStyleName("link");
        updateDetailsButton.addClickListener(new UpdateDetailsListener(this));
        return updateDetailsButton;
    }

    private Button createIgnoreButton() {
        Button ignoreButton = new StudioButton(
                owner.msg.getMessage("ProjectNavigatorContent.ignoreUpdate"));
        ignoreButton.addStyleName("link");
        // Ignoring an update is disabled while the application runs in read-only mode.
        ignoreButton.setEnabled(
                !owner.app.isReadOnlyMode()
        );
        // A click goes to ConfirmClickListener, which gets this row.
        ignoreButton.addClickListener(new ConfirmClickListener(this));

        return ignoreButton;
    }
}
