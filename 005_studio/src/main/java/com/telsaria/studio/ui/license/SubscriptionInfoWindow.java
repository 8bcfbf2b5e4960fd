/*
 * Shows subscription details passed in as an HTML string, with a link-styled button to remove the
 * subscription and an OK button that closes the window. Removal asks for confirmation in a Yes/No
 * dialog. Only the Yes answer calls removeSubscription, disables the button, shows a notice, and
 * sets a flag that callers read through isSubscriptionRemoved.
 */
package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
import com.telsaria.studio.common.Messages;
import com.telsaria.studio.ui.app.App;
import com.telsaria.studio.ui.app.OptionsDialog;
import com.telsaria.studio.ui.common.vaadin.StudioButton;
import com.telsaria.studio.ui.common.vaadin.StudioWindow;
import com.vaadin.shared.ui.label.ContentMode;
import com.vaadin.ui.Alignment;
import com.vaadin.ui.Button;
import com.vaadin.ui.HorizontalLayout;
import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.io.IOException;
import java.io.Serializable;

public class SubscriptionInfoWindow extends StudioWindow {

    /**
     * True only after a confirmed removal that did not throw; nothing in the window resets it.
     */
    private boolean subscriptionRemoved;

    public SubscriptionInfoWindow(final Messages msg,
                                  final AppSubscriptionUtils appSubscriptionUtils,
                                  final App app, final String subscriptionInfoString) {
        setCaption(msg.get("SI.caption"));
        setWidth("350px");

        VerticalLayout layout = new VerticalLayout();
        layout.setSpacing(true);
        layout.setMargin(true);
        // The info string is rendered as HTML, so any markup in it is interpreted.
        Label label = new Label(subscriptionInfoString);
        label.setContentMode(ContentMode.HTML);
        layout.addComponent(label);

        setContent(layout);
        StudioButton removeSubscriptionBtn = new StudioButton(msg.get("SI.remSub"));
        removeSubscriptionBtn.setStyleName("link no-padding-left");
        removeSubscriptionBtn.addClickListener((Button.ClickListener & Serializable) event -> {
            OptionsDialog.show(app, msg.get("SI.remSubCapt"),
                    msg.get("SI.remSubMsg"),
                    new String[]{msg.get(Messages.Common.YES), msg.get(Messages.Common.NO)},
                    "300px", result -> {
                        // 0 is the index of YES in the options array; NO or any other result does
                        // nothing.
                        if (result == 0) {
                            try {
                                // If this throws IOException, the following steps are skipped, so
                                // the button stays enabled and the flag stays false, allowing
                                // another try.
                                appSubscriptionUtils.removeSubscription();
                                removeSubscriptionBtn.setEnabled(false);
                                app.showWrapNotification(msg.get("SI.subRemd"));
                                subscriptionRemoved = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
            );
        });
        layout.addComponent(removeSubscriptionBtn);

        HorizontalLayout buttonsPanel = new HorizontalLayout();
        // Full width lets MIDDLE_RIGHT push the OK button to the right edge.
        buttonsPanel.setWidth("100%");
        buttonsPanel.setSpacing(true);
        StudioButton okBtn = new StudioButton(msg.get(Messages.Common.OK));
        okBtn.addClickListener((Button.ClickListener & Serializable) event -> close());
        buttonsPanel.addComponent(okBtn);
        buttonsPanel.setComponentAlignment(okBtn, Alignment.MIDDLE_RIGHT);
        layout.addComponent(buttonsPanel);
    }

    public boolean isSubscriptionRemoved() {
        return subscriptionRemoved;
    }
}
