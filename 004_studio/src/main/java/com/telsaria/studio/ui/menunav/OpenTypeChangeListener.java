/*
 * Keeps the resizable field of a menu item form in step with the chosen open type: on every value
 * change it shows that field for DIALOG and hides it for any other type, including null.
 */
package com.telsaria.studio.ui.menunav;

import com.telsaria.studio.common.model.MenuScreenItem.OpenType;
import com.telsaria.studio.ui.md.MenuScreenItemPropertiesPanel;
import com.vaadin.data.Property;
import com.vaadin.ui.Field;

public class OpenTypeChangeListener implements Property.ValueChangeListener {

    final MenuScreenItemPropertiesPanel factory;

    public OpenTypeChangeListener(final MenuScreenItemPropertiesPanel outer) {
        this.factory = outer;
    }

    @Override
    public void valueChange(Property.ValueChangeEvent event) {
        OpenType fvalue = (OpenType) event.getProperty().getValue();
        Field field = factory.props.getField("resizable");
        // Forms without a resizable field are left untouched.
        if (null != field) {
            field.setVisible(OpenType.DIALOG == fvalue);
        }
    }
}
