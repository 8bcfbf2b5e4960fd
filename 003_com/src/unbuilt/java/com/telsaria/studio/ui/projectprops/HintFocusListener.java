/*
 * Focus handler that puts a fixed hint text into the form's help panel whenever the field or
 * button it is attached to gains focus.
 */
package com.telsaria.studio.ui.projectprops;

import com.telsaria.studio.ui.pm.NewProjectWindow;
import com.vaadin.event.FieldEvents;

class HintFocusListener implements FieldEvents.FocusListener {
    final NewProjectWindow form;

    private String hint;

    public HintFocusListener(NewProjectWindow form, String hint) {
        this.form = form;
        this.hint = hint;
    }

    @Override
    public void focus(FieldEvents.FocusEvent event) {
        form.helpPanel.setHelpText(hint);
    }
}
