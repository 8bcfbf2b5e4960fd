/*
 * Keeps the panel's beanName in step with each edit of the bean field, so the interface listener
 * can tell whether the bean package was set apart from the interface package.
 */
package com.telsaria.studio.ui.service.properties;

import com.telsaria.studio.common.QualifiedClassName;
import com.vaadin.event.FieldEvents.TextChangeEvent;
import com.vaadin.event.FieldEvents.TextChangeListener;

class BeanNameListener implements TextChangeListener {
    final ServicePropertiesPanel owner;

    BeanNameListener(ServicePropertiesPanel owner) {
        this.owner = owner;
    }

    @Override
    public void textChange(TextChangeEvent event) {
        String text = event.getText();
        owner.beanName = QualifiedClassName.parse(text);
    }
}
