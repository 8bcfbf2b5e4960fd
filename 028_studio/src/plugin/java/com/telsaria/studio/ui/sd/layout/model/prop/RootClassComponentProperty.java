/*
 * Exposes the "class" attribute of RootWindow as a string property with accessor names getClazz
 * and setClazz, because Object.getClass is final and cannot serve as this property's getter.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class RootClassComponentProperty extends StringComponentProperty {
    public RootClassComponentProperty() {
        super("class", null, RootWindow.class);
    }

    @Override
    public String getSetterName() {
        return "setClazz";
    }

    @Override
    public String getGetterName() {
        return "getClazz";
    }
}
