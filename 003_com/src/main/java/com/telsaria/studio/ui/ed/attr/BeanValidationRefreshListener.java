package com.telsaria.studio.ui.ed.attr;

import com.telsaria.studio.ui.common.PropertyChangeHandler;
import com.vaadin.data.Property;

class BeanValidationRefreshListener implements PropertyChangeHandler {

    final AttributePropertiesPanel editor;

    BeanValidationRefreshListener(AttributePropertiesPanel editor) {
        this.editor = editor;
    }

    @Override
    public void onValueChange(Property property) {
        // Does nothing while the editor is still initializing or when it has no bean validation layout.
        if (editor.initCompleted && editor.beanValidationLayout != null) {
            editor.beanValidationLayout.refresh();
        }
    }
}
