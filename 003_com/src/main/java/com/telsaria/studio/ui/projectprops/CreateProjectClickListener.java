/*
 * Click handler that hands the click to the form's createProject, so validation and creation stay
 * inside the form itself.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.ui.Button;

class CreateProjectClickListener implements Button.ClickListener {
    final NewProjectWindow form;

    CreateProjectClickListener(NewProjectWindow form) {
        this.form = form;
    }

    public void buttonClick(Button.ClickEvent event) {
        form.createProject();
    }

}
