/*
 * Exposes the "class" attribute of a DsContext as a string property. Because getClass is Object's
 * final method, the accessors are getClazz and setClazz.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.ds.DsContext;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;

public class DsContextClassComponentProperty extends StringComponentProperty {

    public DsContextClassComponentProperty() {
        super("class", null, DsContext.class);
    }

    @Override
    public String getGetterName() {
        return "getClazz";
    }

    @Override
    public String getSetterName() {
        return "setClazz";
    }
}
