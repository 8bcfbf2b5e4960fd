package com.telsaria.studio.ui.sd.layout.model.prop.value;

import net.sf.practicalxml.DomUtil;

import org.w3c.dom.Element;

public class DsAliasesValue extends ValueModel {

    public DsAliasesValue() {
        // No element of its own; dsAlias elements are read straight from the given element.
        this.xmlName = null;
    }

    @Override
    protected void readChildren(Element element) {
        for (Element aliasEl : DomUtil.getChildren(element, "dsAlias")) {
            DsAliasItem alias = new DsAliasItem();
            alias.fromXml(aliasEl);
            getChildren().add(alias);
        }
    }
}
