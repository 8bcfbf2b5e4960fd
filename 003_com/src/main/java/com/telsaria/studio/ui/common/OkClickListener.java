/*
 * Reports a confirmed input to the owning InputBar's callback with submit true and the field's
 * current text, and does nothing while no callback is set.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

class OkClickListener implements Button.ClickListener {
    final TextField field;
    final InputBar layout;

    OkClickListener(InputBar layout, TextField field) {
        this.layout = layout;
        this.field = field;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (layout.listener != null) {
            layout.listener.onResult(true, field.getValue());
        }
    }
}
