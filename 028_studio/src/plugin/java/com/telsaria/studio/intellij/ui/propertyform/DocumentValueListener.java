/*
 * Copies an editor document's text into a value model each time the document changes, so the model
 * follows typing without any commit step.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.jgoodies.binding.value.ValueModel;

import org.jetbrains.annotations.NotNull;

final class DocumentValueListener implements DocumentListener {

    final ValueModel valueModel;

    DocumentValueListener(ValueModel valueModel) {
        this.valueModel = valueModel;
    }

    @Override
    public void documentChanged(@NotNull DocumentEvent event) {
        // The whole document text is written on every change, not just the changed range, so the
        // model always holds the full current string.
        valueModel.setValue(event.getDocument().getText());
    }
}
