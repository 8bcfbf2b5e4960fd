package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * A pivot table property entry, no nested elements; NAME and LOCALIZED_NAME are its property keys.
 */
public class PivotTableProperty extends PivotTableValueModel {

    public static final String NAME = "name";
    public static final String LOCALIZED_NAME = "localizedName";

    public PivotTableProperty() {
        super("property");
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
