/*
 * Builds the input component for one property; returning null means that property gets no field.
 */
package com.telsaria.studio.intellij.ui.propertyform;

import javax.annotation.Nullable;
import javax.swing.JComponent;

public interface FormFieldFactory<T> {
    @Nullable
    JComponent createComponent(FormPresentationModel<T> presentationModel, String property);
}
