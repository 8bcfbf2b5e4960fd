/*
 * Keeps a table cell label in step with an attribute's type. On each change of the watched
 * property, the label is reset to the generator's current type text for the stored item id.
 */
package com.telsaria.studio.ui.discriminator;

import com.telsaria.studio.ui.ed.prop.TypeColumnGenerator;
import com.vaadin.data.Property;
import com.vaadin.ui.Label;

class TypeLabelListener implements Property.ValueChangeListener {
    final Label label;
    final Object itemId;
    final TypeColumnGenerator generator;

    TypeLabelListener(TypeColumnGenerator generator, Label label, Object itemId) {
        this.generator = generator;
        this.label = label;
        this.itemId = itemId;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        label.setValue(generator.getTypeValue(itemId));
    }

}
