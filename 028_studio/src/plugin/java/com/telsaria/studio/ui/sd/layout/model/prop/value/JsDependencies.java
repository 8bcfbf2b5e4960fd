package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.intellij.psi.xml.XmlTag;

/**
 * The dependencies tag of a JavaScript component: the scripts and style sheets it loads, one
 * dependency tag each.
 */
public class JsDependencies extends ValueModel {
    public static final String DEPENDENCIES = "dependencies";

    public JsDependencies() {
        this.xmlName = DEPENDENCIES;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        for (XmlTag child : xmlTag.findSubTags(JsDependency.DEPENDENCY)) {
            JsDependency dependency = new JsDependency();
            dependency.fromXml(child);
            getChildren().add(dependency);
        }
    }
}
