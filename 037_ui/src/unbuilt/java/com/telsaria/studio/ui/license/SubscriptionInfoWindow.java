/*
 * Shows an HTML message supplied by the caller about the subscription, with a link-styled button
 * to remove the subscription and an OK button that closes the window. Removing asks for
 * confirmation through OptionDialog, and only the first option, Yes, calls removeSubscription.
 * After that call the button is disabled and the removed flag is set, so the caller can check
 * isRemoved once the window closes.
 */
package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.common.MessageKeys;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;

/**
 * Subscription information window
 */
public class SubscriptionInfoWindow extends StudioWindow {
    private boolean removed;

    public SubscriptionInfoWindow(Messages messages, AppSubscriptionUtils licenseManager, App app, String msg) {
        setCaption(messages.getMessage("SI.caption"));
        setWidth("350px");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        // msg is rendered as HTML, so markup in it is interpreted rather than shown as plain text.
        Label label = new Label(msg);
        label.setContentMode(ContentMode.HTML);
        layout.addComponent(label);
        setContent(layout);

        StudioButton removeBtn = new StudioButton(messages.getMessage("SI.remSub"));
        removeBtn.setStyleName("link no-padding-left");
        removeBtn.addClickListener(event -> OptionDialog.show(app, messages.getMessage("SI.remSubCapt"), messages.getMessage("SI.remSubMsg"),
                new String[]{messages.getMessage(MessageKeys.YES), messages.getMessage(MessageKeys.NO)}, "300px", i -> {
                    // Index 0 matches the Yes label, the first entry in the option array. No, or
                    // any other index, does nothing.
                    if (i == 0) {
                        try {
                            // The button is disabled and removed is set only after
                            // removeSubscription returns. If it throws IOException, the button
                            // stays enabled and removed stays false.
                            licenseManager.removeSubscription();
                            removeBtn.setEnabled(false);
                            app.showNotification(messages.getMessage("SI.subRemd"));
                            removed = true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }));
        layout.addComponent(removeBtn);

        HorizontalLayout buttons = new HorizontalLayout();
        buttons.setWidth("100%");
        buttons.setSpacing(true);
        StudioButton closeBtn = new StudioButton(messages.getMessage(MessageKeys.OK));
        closeBtn.addClickListener((Button.ClickListener) event -> close());
        buttons.addComponent(closeBtn);
        buttons.setComponentAlignment(closeBtn, Alignment.MIDDLE_RIGHT);
        layout.addComponent(buttons);
    }

    public boolean isRemoved() {
        return removed;
    }
}
