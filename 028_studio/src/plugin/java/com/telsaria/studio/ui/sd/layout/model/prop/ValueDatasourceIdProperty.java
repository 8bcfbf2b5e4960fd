/*
 * Supplies the choices for the idProperty attribute of components that carry datasource
 * properties. getOptions walks the component's DatasourceProperties children and collects the name
 * of each DatasourceProperty into an ordered set. The value itself is read and written through the
 * inherited string handling, under the sub-tag name returned by getSubTagName, and the property
 * reports no XML tags as used.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent.HasDatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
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

import org.apache.commons.lang.StringUtils;

public class ValueDatasourceIdProperty extends StringComponentProperty {

    public static final String PROPERTY = "idProperty";

    public ValueDatasourceIdProperty() {
        // There is no default value, and the property targets components implementing
        // HasDatasourceProperties.
        super(PROPERTY, null, HasDatasourceProperties.class);
    }

    @Override
    public OptionsType getOptionsType() {
        // Options are reported as NON_STRICT.
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // LinkedHashSet keeps names in declaration order and drops repeats, so children named id,
        // a blank name, name and id give the options id and name.
        Set<Object> options = new LinkedHashSet<>();

        // Any other component, or one whose datasource properties are null, gets an empty set
        // rather than null.
        if (!(component instanceof HasDatasourceProperties)) {
            return options;
        }

        HasDatasourceProperties dsComponent = (HasDatasourceProperties) component;
        DatasourceProperties dsProperties = dsComponent.getDatasourceProperties();

        if (dsProperties == null) {
            return options;
        }

        for (ValueModel property : dsProperties.getChildren()) {
            // Children that are not DatasourceProperty entries are skipped, and blank names are
            // skipped below.
            if (!(property instanceof DatasourceProperty)) {
                continue;
            }

            String propertyName = (String) ((DatasourceProperty) property).getPropertyValue(DatasourceProperty.NAME);
            if (StringUtils.isNotBlank(propertyName)) {
                options.add(propertyName);
            }
        }

        return options;
    }

    @Override
    public String getSubTagName() {
        return DatasourceProperties.PROPERTIES;
    }

    @Override
    public String fromXml(XmlTag xmlTag) {
        return super.fromXml(xmlTag);
    }

    @Override
    public void toXml(XmlTag xmlTag, PropertyValue propertyValue, ComponentModel componentModel) {
        super.toXml(xmlTag, propertyValue, componentModel);
    }

    @Override
    public List<String> usedXmlTags() {
        return Collections.emptyList();
    }
}
