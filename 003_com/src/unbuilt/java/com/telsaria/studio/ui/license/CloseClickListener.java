/*
 * Button listener that closes the LicenseErrorWindow passed to it; that window's OK button uses
 * it.
 */
package com.telsaria.studio.ui.license;

import com.vaadin.ui.Button;

class CloseClickListener implements Button.ClickListener {

    final LicenseErrorWindow window;

    CloseClickListener(LicenseErrorWindow window) {
        this.window = window;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        window.close();
    }
}
