/*
 * Models the properties element under a datasource. readChildren builds one DatasourceProperty per
 * property tag, and toXml writes the element back unless its inheritance state is PARENT.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.ui.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.Collections;

public class DatasourceProperties extends ValueModel {

    public static final String PROPERTIES = "properties";

    public DatasourceProperties() {
        this.xmlName = PROPERTIES;
    }

    @Override
    protected void readChildren(XmlTag xmlTag) {
        // The tag passed in is the parent, so the properties element is looked up inside it;
        // without one, no children are read.
        XmlTag propertiesTag = xmlTag.findFirstSubTag(PROPERTIES);

        if (propertiesTag == null) {
            return;
        }

        for (XmlTag propertyTag : propertiesTag.findSubTags(DatasourceProperty.PROPERTY)) {
            DatasourceProperty property = new DatasourceProperty();
            property.fromXml(propertyTag);
            getChildren().add(property);
        }
    }

    @Override
    public void toXml(XmlTag xmlTag) {
        if (InheritanceState.PARENT == inheritanceState) {
            return;
        }
        XmlTag subTag = xmlTag.findFirstSubTag(getQualifiedName());
        // An existing sub-tag is reused. Otherwise one is created, or, when xmlName is null, the
        // content goes into the given tag itself.
        if (subTag == null) {
            subTag = xmlName == null ? xmlTag :
                    CubaXmlUtil.addSubTag(xmlTag, namespaceUri, getQualifiedName());
        }
        // Index attr
        addIndexAttribute(subTag);
        // Simple properties
        if (xmlName != null) {
            writeProperties(subTag);
        }
        // Nested elements
        writeChildren(subTag);
    }

    @Override
    protected Collection<String> unusedProperties() {
        return Collections.singleton("id");
    }
}
