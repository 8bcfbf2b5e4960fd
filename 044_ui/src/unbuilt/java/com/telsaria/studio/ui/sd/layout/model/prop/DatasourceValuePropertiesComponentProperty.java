/*
 * Exposes the datasource properties of a HasDatasourceProperties component as an object property
 * edited through DatasourceValuePropertiesEditor. The value is a DatasourceProperties object held
 * on the component, and that class does its own XML parsing and writing from the datasource
 * element. usedXmlTags reports the "properties" tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ObjectComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.edit.DatasourceValuePropertiesEditor;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public class DatasourceValuePropertiesComponentProperty extends ObjectComponentProperty {

    public static final String TAG = "properties";

    public DatasourceValuePropertiesComponentProperty() {
        super("properties", null, HasDatasourceProperties.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component target, Screen screen, CodeNavigator codeNavigator) {
        // A new editor is created on each call, bound to the screen's project.
        return new DatasourceValuePropertiesEditor(screen.getProject());
    }

    @Override
    public DatasourceProperties getValue(Component target) {
        return ((HasDatasourceProperties)target).getDatasourceProperties();
    }

    @Override
    public void setValue(Component target, Object newVal) {
        ((HasDatasourceProperties)target).setDatasourceProperties((DatasourceProperties) newVal);
    }

    @Override
    public DatasourceProperties fromXml(XmlTag root) {
        // A null element gives null; otherwise a fresh DatasourceProperties is filled from the
        // whole datasource element.
        if (root == null) {
            return null;
        }
        DatasourceProperties value = new DatasourceProperties();
        value.fromXml(root);
        return value;
    }

    @Override
    protected void _toXml(XmlTag root, Object newVal) {
        // Before writing, "properties" tags with a blank idProperty attribute are deleted, while
        // tags that have one are left for DatasourceProperties.toXml to handle. newVal must be a
        // non-null DatasourceProperties for the final call to succeed.
        for (XmlTag propertiesTag : root.findSubTags(TAG)) {
            String idProperty = propertiesTag.getAttributeValue("idProperty");
            if (StringUtils.isBlank(idProperty)) {
                propertiesTag.delete();
            }
        }
        ((DatasourceProperties) newVal).toXml(root);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }
}
