/*
 * Binds the properties child element of key-value datasources to a DatasourceProperties value. The
 * property is edited through a dedicated editor from UiDesignerAdapter and marked with an info-bar
 * icon. Reading builds a fresh DatasourceProperties from the tag. Writing first removes properties
 * tags that lack an idProperty, then lets the value serialize itself into the tag.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ObjectPropertyHandler;
import com.telsaria.studio.ui.sd.layout.UiDesignerAdapter;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.KeyValueDatasource;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.util.CodeNavigator;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

public class DatasourceValuePropertiesComponentProperty extends InfoBarObjectComponentProperty {
    public static final String TAG = "properties";

    public DatasourceValuePropertiesComponentProperty() {
        // The tag name doubles as the property name; there is no default value.
        super(TAG, null, KeyValueDatasource.class);
    }

    @Override
    public ObjectPropertyHandler createHandler(Component component, Screen screen, CodeNavigator navigator) {
        return UiDesignerAdapter.getInstance(screen.getProject()).createDatasourceValuePropertiesEditor(screen.getProject());
    }

    @Override
    public DatasourceProperties getValue(Component component) {
        return ((KeyValueDatasource) component).getDatasourceProperties();
    }

    @Override
    public void setValue(Component component, Object value) {
        ((KeyValueDatasource) component).setDatasourceProperties((DatasourceProperties)value);
    }

    @Override
    public DatasourceProperties fromXml(XmlTag xmlTag) {
        // A null tag means no value.
        if (xmlTag == null) {
            return null;
        }
        // A new object is filled from the tag on each read, so no state is shared between reads.
        DatasourceProperties properties = new DatasourceProperties();
        properties.fromXml(xmlTag);
        return properties;
    }

    @Override
    protected void _toXml(XmlTag xmlTag, Object o) {
        // Only properties tags with a blank or absent idProperty are deleted. For example, a bare
        // properties tag is removed while one with idProperty="id" is kept for
        // DatasourceProperties.toXml to handle. The value passed in must be a non-null
        // DatasourceProperties, or the cast and call below fail.
        for (XmlTag propertiesTag : xmlTag.findSubTags(TAG)) {
            if (StringUtils.isBlank(propertiesTag.getAttributeValue("idProperty"))) {
                propertiesTag.delete();
            }
        }
        ((DatasourceProperties)o).toXml(xmlTag);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.singletonList(TAG);
    }

    @NotNull
    @Override
    public String getInfoBarIcon() {
        // Resource path of the icon shown in the canvas info bar.
        return "img/canvas/quick-action-p.svg";
    }
}
