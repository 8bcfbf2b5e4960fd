/*
 * Shows subscription details that the caller passes in ready-formatted as HTML, with a link-styled
 * button to remove the subscription. Removal first asks for confirmation in an OptionDialog
 * offering Yes and No. On Yes it calls AppSubscriptionUtils.removeSubscription, disables the
 * button, shows a confirmation and records the removal for isRemoved(). OK only closes the window.
 */
package com.telsaria.studio.ui.license;

import com.telsaria.studio.backend.licenseutils.AppSubscriptionUtils;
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
import java.io.Serializable;

public class SubscriptionInfoWindow extends StudioWindow {
    /**
     * Set only when removeSubscription returns without throwing, so callers can tell after closing
     * whether the subscription is gone.
     */
    private boolean removed;

    public SubscriptionInfoWindow(Messages messages, AppSubscriptionUtils licenseService,
                                  App app, String res) {
        setCaption(messages.getMessage("SI.caption"));
        setWidth("350px");
        VerticalLayout content = new VerticalLayout();
        content.setSpacing(true);
        content.setMargin(true);

        // The res text is rendered as HTML, so it may carry markup.
        Label lbLicense = new Label(res);
        lbLicense.setContentMode(ContentMode.HTML);
        content.addComponent(lbLicense);

        setContent(content);

        StudioButton btnRemoveSubscription = new StudioButton(messages.getMessage("SI.remSub"));
        btnRemoveSubscription.setStyleName("link no-padding-left");
        btnRemoveSubscription.addClickListener((Button.ClickListener & Serializable) event -> {
            OptionDialog.show(app, messages.getMessage("SI.remSubCapt"), messages.getMessage("SI.remSubMsg"),
                    new String[]{messages.getMessage(Messages.Common.YES), messages.getMessage(Messages.Common.NO)}, "300px",
                    res1 -> {
                        // The answer is the index into the option array: 0 is Yes, and No or any
                        // other answer leaves everything unchanged.
                        if (res1 == 0) {
                            // If removeSubscription throws IOException, the stack trace is printed
                            // and the button, message and flag stay as they were.
                            try {
                                licenseService.removeSubscription();
                                btnRemoveSubscription.setEnabled(false);
                                app.showMessage(messages.getMessage("SI.subRemd"));
                                this.removed = true;
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    });
        });
        content.addComponent(btnRemoveSubscription);

        // The row spans the full width so that MIDDLE_RIGHT places OK at the window's right edge.
        HorizontalLayout rootLayout3 = new HorizontalLayout();
        rootLayout3.setWidth("100%");
        rootLayout3.setSpacing(true);
        Button btnOk = new StudioButton(messages.getMessage(Messages.Common.OK));
        btnOk.addClickListener((Button.ClickListener & Serializable) event -> close());
        rootLayout3.addComponent(btnOk);
        rootLayout3.setComponentAlignment(btnOk, Alignment.MIDDLE_RIGHT);
        content.addComponent(rootLayout3);
    }

    public boolean isRemoved() {
        return removed;
    }
}
