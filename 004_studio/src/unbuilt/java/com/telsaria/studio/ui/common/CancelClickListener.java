/*
 * Button handler that reports a cancellation: it hands the text field's current value to the
 * presenter's result listener with confirmed set to false, and does nothing when no listener is
 * set.
 */
package com.telsaria.studio.ui.common;

import com.vaadin.ui.Button.ClickEvent;
import com.vaadin.ui.Button.ClickListener;
import com.vaadin.ui.TextField;

class CancelClickListener implements ClickListener {
    final TextField textField;
    final DialogPresenter dialogPresenter;

    CancelClickListener(DialogPresenter dialogPresenter, TextField textField) {
        this.dialogPresenter = dialogPresenter;
        this.textField = textField;
    }

    @Override
    public void buttonClick(ClickEvent event) {
        if (dialogPresenter.resultListener != null) {
            dialogPresenter.resultListener.acceptInput(false, textField.getValue());
        }
    }
}
