/*
 * Defines the idProperty setting of a key-value datasource, stored under the properties sub-tag.
 * Its suggested values are the non-blank name entries of the datasource's DatasourceProperty
 * children. They are offered as non-strict options, so other text can still be entered.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class ValueDatasourceIdProperty extends StringComponentProperty {

    public static final String PROPERTY = "idProperty";

    public ValueDatasourceIdProperty() {
        super(PROPERTY, null, NoGuiComponent.KeyValueDatasource.class);
    }

    @Override
    public ComponentProperty.OptionsType getOptionsType() {
        // NON_STRICT lets the editor accept a value that getOptions did not list.
        return ComponentProperty.OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // LinkedHashSet drops duplicate names while keeping the order of the children.
        Set<Object> values = new LinkedHashSet<>();
        // Other components, and a datasource without properties, get an empty set rather than
        // null.
        if (!(component instanceof NoGuiComponent.KeyValueDatasource)) {
            return values;
        }
        DatasourceProperties datasourceProperties = ((NoGuiComponent.KeyValueDatasource) component).getDatasourceProperties();
        if (datasourceProperties == null) {
            return values;
        }
        for (ValueModel valueModel : datasourceProperties.getChildren()) {
            // Children of other ValueModel types contribute no option.
            if (!(valueModel instanceof DatasourceProperty)) {
                continue;
            }
            // The cast expects the name value to be a String; null or blank names are skipped.
            String name = (String) ((DatasourceProperty) valueModel).getPropertyValue("name");
            if (StringUtils.isNotBlank(name)) {
                values.add(name);
            }
        }
        return values;
    }

    @Override
    public String getSubTagName() {
        return "properties";
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        return super.fromXml(xmlTag);
    }

    @Override
    public void toXml(XmlTag xmlTag, PropertyValue value, ComponentModel model) {
        super.toXml(xmlTag, value, model);
    }

    @Override
    public List<String> usedXmlTags() {
        // No tag names are reported for this property.
        return Collections.emptyList();
    }
}
