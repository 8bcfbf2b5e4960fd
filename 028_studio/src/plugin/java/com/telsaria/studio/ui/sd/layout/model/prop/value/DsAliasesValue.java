/*
 * Collects the dsAlias sub-tags of the tag it is given as DsAliasItem children, in document order.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DsAliasesValue extends ValueModel {

    public DsAliasesValue() {
        // With a null xmlName, this model has no element name of its own.
        this.xmlName = null;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag element : xmlTag.findSubTags("dsAlias")) {
            DsAliasItem alias = new DsAliasItem();
            alias.fromXml(element);
            this.getChildren().add(alias);
        }
    }
}
