/*
 * Reports a cancelled input to the owning InputBar's callback with submit false and the field's
 * current text, and does nothing while no callback is set.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button;
import com.vaadin.ui.TextField;

class CancelClickListener implements Button.ClickListener {
    final TextField field;
    final InputBar layout;

    CancelClickListener(InputBar layout, TextField field) {
        this.layout = layout;
        this.field = field;
    }

    @Override
    public void buttonClick(Button.ClickEvent event) {
        if (layout.listener != null) {
            layout.listener.onResult(false, field.getValue());
        }
    }
}
