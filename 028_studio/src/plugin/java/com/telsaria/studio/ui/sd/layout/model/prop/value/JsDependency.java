package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * A dependency tag of a JavaScript component: its path and its type (JAVASCRIPT or STYLESHEET),
 * both attributes.
 */
public class JsDependency extends ValueModel {
    public static final String DEPENDENCY = "dependency";

    public JsDependency() {
        this.xmlName = DEPENDENCY;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {

    }
}
