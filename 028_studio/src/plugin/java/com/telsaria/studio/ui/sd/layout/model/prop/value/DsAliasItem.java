/*
 * Models one dsAlias element with datasource and alias as attribute keys; nested elements are not
 * read.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

public class DsAliasItem extends ValueModel {

    public static final String DATASOURCE = "datasource";
    public static final String ALIAS = "alias";

    public DsAliasItem() {
        this.xmlName = "dsAlias";
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // no children
    }


}
