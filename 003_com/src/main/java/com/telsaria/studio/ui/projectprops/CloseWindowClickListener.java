/*
 * Button listener that closes the owning folder browser window on click; the window uses it for
 * OK.
 */
package com.telsaria.studio.ui.projectprops;

import com.vaadin.ui.Button;

class CloseWindowClickListener implements Button.ClickListener {
    final FolderBrowseWindow owner;

    CloseWindowClickListener(FolderBrowseWindow owner) {
        this.owner = owner;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        owner.close();
    }
}
