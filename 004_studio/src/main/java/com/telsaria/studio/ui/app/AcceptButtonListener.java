/*
 * Click handler for the license window's accept button: it calls saveLicenseAgreementAccepted,
 * runs the onAccept callback when one is set, and then closes the window, in that order.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class AcceptButtonListener implements Button.ClickListener {
    final LicenseWindow window;

    AcceptButtonListener(LicenseWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.saveLicenseAgreementAccepted();
        if (window.onAccept != null) {
            window.onAccept.run();
        }
        window.close();
    }
}
