/*
 * Click handler that closes the new-project form it was given, without creating any project.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button;

class CancelClickListener implements Button.ClickListener {

    final NewProjectWindow form;

    CancelClickListener(NewProjectWindow form) {
        this.form = form;
    }

    public void buttonClick(Button.ClickEvent event) {
        form.close();
    }

}
