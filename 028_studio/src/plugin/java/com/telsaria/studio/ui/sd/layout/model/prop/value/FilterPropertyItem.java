package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * One "property" condition of a filter, with name, caption, paramWhere and paramView attributes
 * and no nested elements.
 */
public class FilterPropertyItem extends ValueModel {

    public static final String NAME = "name";
    public static final String CAPTION = "caption";
    public static final String PARAM_WHERE = "paramWhere";
    public static final String PARAM_VIEW = "paramView";

    public FilterPropertyItem() {
        this.xmlName = FilterPropertyCondition.PROPERTY;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
    }
}
