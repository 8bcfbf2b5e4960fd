/*
 * Models a datasource's properties element, reading each property sub-tag inside a properties
 * child as a DatasourceProperty. When writing, it reuses or creates the matching sub-tag, puts its
 * own attributes there and then writes the children into it.
 */
package com.telsaria.studio.ui.sd.layout.model.prop.value;

import com.telsaria.studio.backend.model.InheritanceState;
import com.telsaria.studio.backend.util.CubaXmlUtil;
import com.intellij.psi.xml.XmlTag;

import java.util.Collection;
import java.util.Collections;

public class DatasourceProperties extends ValueModel {

    public static final String PROPERTIES = "properties";

    public DatasourceProperties() {
        xmlName = PROPERTIES;
    }

    @Override
    protected void readChildren(XmlTag tag) {
        // The properties are looked for in a properties sub-tag of the given tag, not in the tag's
        // own children.
        XmlTag propertiesTag = tag.findFirstSubTag(PROPERTIES);
        if (propertiesTag != null) {
            for (XmlTag subPropertyTag : propertiesTag.findSubTags("property")) {
                DatasourceProperty property = new DatasourceProperty();
                property.fromXml(subPropertyTag);
                getChildren().add(property);
            }
        }
    }

    @Override
    public void toXml(XmlTag tag) {
        // Values whose inheritance state is PARENT are not written at all.
        if (InheritanceState.PARENT == inheritanceState) {
            return;
        }

        // An existing sub-tag with the qualified name is reused, so writing again does not add a
        // second properties element.
        XmlTag subTag = tag.findFirstSubTag(getQualifiedName());

        if (subTag == null) {
            // With no xmlName, the output goes straight into the given tag and writeProperties
            // below is skipped.
            subTag = xmlName == null ? tag : CubaXmlUtil.addSubTag(tag, namespaceUri, getQualifiedName());
        }

        addIndexAttribute(subTag);
        if (xmlName != null) {
            writeProperties(subTag);
        }
        writeChildren(subTag);
    }

    @Override
    protected Collection<String> unusedProperties() {
        // Reports id to the base class as the only unused property.
        return Collections.singleton("id");
    }
}
