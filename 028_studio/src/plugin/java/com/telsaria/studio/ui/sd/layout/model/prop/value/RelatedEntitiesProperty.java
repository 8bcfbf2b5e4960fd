/*
 * Models one property element whose attributes, such as name, screen, filterCaption and caption,
 * are read and written by the base class. It has no child models.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class RelatedEntitiesProperty  extends ValueModel {

    public static final String NAME = "name";
    public static final String SCREEN = "screen";
    public static final String FILTER_CAPTION = "filterCaption";
    public static final String CAPTION = "caption";

    public RelatedEntitiesProperty() {
       this.xmlName = "property";
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {

    }

}
