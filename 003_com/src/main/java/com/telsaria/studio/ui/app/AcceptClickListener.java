/*
 * Handles the Accept button of a license window: it records acceptance through the window, runs
 * the window's optional onAccept callback if set, then closes the window.
 */
package com.telsaria.studio.ui.app;

import com.vaadin.ui.Button;

class AcceptClickListener implements Button.ClickListener {

    final LicenseWindow licenseWindow;

    AcceptClickListener(LicenseWindow window) {
        this.licenseWindow = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        licenseWindow.saveLicenseAgreementAccepted();
        if(licenseWindow.onAccept != null) {
            licenseWindow.onAccept.run();
        }
        licenseWindow.close();
    }
}
