/*
 * A horizontal row in the navigator that announces an available update. A label built from the
 * message key and the name fills the width, followed by two link-styled buttons. The details
 * button opens a dialog showing the latest version. The ignore button records the release as
 * ignored and hides the row, asking first when an ignore message key is set.
 */
package com.telsaria.studio.ui.projectprops;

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
    final String id;
    String latestVersion;
    /**
     * When this is null, the ignore button dismisses the row without a confirmation dialog.
     */
    final String ignoreMessageKey;
    final ProjectNavigatorContent owner;

    UpdateNotificationRow(ProjectNavigatorContent navigator, String messageKey, String name, String latestVersion, String id, @Nullable String ignoreMessageKey) {
        this.owner = navigator;
        this.name = name;
        this.latestVersion = latestVersion;
        this.ignoreMessageKey = ignoreMessageKey;
        this.id = id;
        this.setWidth("100%");
        this.setSpacing(true);
        Label label = new Label(navigator.messages.format(messageKey, new Object[]{name}));
        label.setWidth(100.0F, Sizeable.Unit.PERCENTAGE);
        this.addComponent(label);
        // The label takes all spare width, which pushes both buttons to the right end of the row.
        this.setExpandRatio(label, 1.0F);
        Button updateButton = this.createUpdateButton();
        this.addComponent(updateButton);
        this.setComponentAlignment(updateButton, Alignment.BOTTOM_LEFT);
        Button ignoreButton = this.createIgnoreButton();
        this.addComponent(ignoreButton);
        this.setComponentAlignment(ignoreButton, Alignment.BOTTOM_LEFT);
    }

    private Button createUpdateButton() {
        Button button = new StudioButton(this.owner.messages.getMessage("ProjectNavigatorContent.updateDetails"));
        button.addStyleName("link");
        button.addClickListener(new UpdateDetailsListener(this));
        return button;
    }

    private Button createIgnoreButton() {
        Button button = new StudioButton(this.owner.messages.getMessage("ProjectNavigatorContent.ignoreUpdate"));
        button.addStyleName("link");
        // In read-only mode the ignore button is disabled, so the release cannot be marked as
        // ignored from this row.
        button.setEnabled(!this.owner.app.isReadOnlyMode());
        button.addClickListener(new IgnoreUpdateListener(this));
        return button;
    }
}
