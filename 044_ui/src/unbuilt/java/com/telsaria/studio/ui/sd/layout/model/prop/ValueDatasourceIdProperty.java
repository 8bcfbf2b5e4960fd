/*
 * Lets the user pick the idProperty of a component that carries datasource properties, offering
 * the names of its DatasourceProperty children as non-strict suggestions. When the datasource
 * value properties change, the option list of the editing select is refreshed. The value is
 * handled by the inherited string XML logic under the properties sub tag. usedXmlTags reports no
 * tags of its own.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.NoGuiComponent;
import com.telsaria.studio.ui.sd.layout.model.ComponentModel;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.PropertyValue;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperties;
import com.telsaria.studio.ui.sd.layout.model.prop.value.DatasourceProperty;
import com.telsaria.studio.ui.sd.layout.model.prop.value.ValueModel;
import com.intellij.psi.xml.XmlTag;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class ValueDatasourceIdProperty extends StringComponentProperty {

    public static final String PROPERTY = "idProperty";

    public ValueDatasourceIdProperty() {
        super(PROPERTY, null, NoGuiComponent.HasDatasourceProperties.class);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        Map<Object, String> options = new LinkedHashMap<Object, String>();
        // A component without datasource properties, or with none set, gets an empty map rather
        // than null.
        if (!(component instanceof NoGuiComponent.HasDatasourceProperties)) {
            return options;
        }

        DatasourceProperties datasourceProperties = ((NoGuiComponent.HasDatasourceProperties) component).getDatasourceProperties();
        if (datasourceProperties == null) {
            return options;
        }
        Collection<ValueModel> properties = datasourceProperties.getChildren();
        // Children that are not DatasourceProperty, or whose name is blank, are skipped. The
        // LinkedHashMap keeps the children's order, and a duplicate name leaves one entry in its
        // first position.
        for (ValueModel valueModel : properties) {
            if (valueModel instanceof DatasourceProperty) {
                String name = (String) ((DatasourceProperty) valueModel).getPropertyValue("name");
                if (StringUtils.isNotBlank(name)) {
                    options.put(name, name);
                }
            }
        }
        return options;
    }

    @Override
    public void otherPropertyChanged(ComponentProperty property, Object oldValue, Field component, Component preview, Screen screen) {
        // Only changes to DatasourceValuePropertiesComponentProperty trigger a refresh, and only
        // when the editor is an AbstractSelect, which the cast requires.
        if (property instanceof DatasourceValuePropertiesComponentProperty && component instanceof AbstractSelect) {
            refreshOptions((AbstractSelect) component, preview, screen);
        }
    }

    @Override
    public String getSubTagName() {
        // Supplies properties as the sub tag name for the inherited XML handling.
        return "properties";
    }

    @Override
    public String fromXml(XmlTag rootElement) {
        return super.fromXml(rootElement);
    }

    @Override
    public void toXml(XmlTag rootElement, PropertyValue value, ComponentModel model) {
        super.toXml(rootElement, value, model);
    }

    @Override
    public List<String> usedXmlTags() {
        // Reports no tags, even though the value sits under the properties sub tag.
        return Collections.emptyList();
    }
}
