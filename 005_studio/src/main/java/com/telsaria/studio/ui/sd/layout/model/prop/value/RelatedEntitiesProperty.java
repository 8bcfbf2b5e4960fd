/*
 * Models one "property" element in a related-entities list, with NAME, SCREEN, FILTER_CAPTION and
 * CAPTION as key constants. It reads no nested elements.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import org.w3c.dom.Element;

public class RelatedEntitiesProperty extends ValueModel {

    public static final String NAME = "name";
    public static final String SCREEN = "screen";
    public static final String FILTER_CAPTION = "filterCaption";
    public static final String CAPTION = "caption";

    public RelatedEntitiesProperty() {
        this.xmlName = "property";
    }

    @Override
    protected void readChildren(Element element) {
        // Do nothing
    }
}
