/*
 * Suggests attribute names for a component's data property, based on the data container the
 * component is bound to. getOptions resolves the container id through getDsId and looks that
 * container up by id among the root window's data datasources. It then asks
 * ComponentPropertyHelper for its properties, passing this object as the
 * SuitableAttributesProvider. That lets getSuitableAttributes filter attributes by the kind of
 * component being edited. The blank choice is always offered, even when no container is found.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.EntityAttribute.Cardinality;
import com.telsaria.studio.backend.model.EntityAttribute.MappingType;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.vaadin.ui.Component;
import com.vaadin.ui.HasComponents;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import one.util.streamex.StreamEx;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.Nullable;

public class DatasourcePropertyComponentProperty extends StringComponentProperty implements SuitableAttributesProvider {

    public DatasourcePropertyComponentProperty(String property, Object defaultValue, Class<?> aClass) {
        super(property, defaultValue, aClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Collection<Object> getOptions(Component component, Screen screen) {
        // A TreeSet sorts the names and puts "" first. This keeps an empty choice at the top in
        // every return path.
        Set<Object> options = new TreeSet<>();
        options.add("");
        String dsId = getDsId(component);
        if (StringUtils.isBlank(dsId)) {
            return options;
        }
        // Takes the first data datasource whose component id equals dsId, or null when none
        // matches.
        AbstractDataDatasource ds = StreamEx.of(ModelHelper.findRootWindowNN(component).getAllDataDatasources())
                .findFirst(foundDs -> Objects.equals(foundDs.getComponentId(), dsId)).orElse(null);
        if (ds == null) {
            return options;
        }
        options.addAll(ComponentPropertyHelper.getDataProperties(screen.getProject(), ds, component, this));
        return options;
    }

    @Nullable
    private String getDsId(Component component) {
        String dataId = null;
        if (component instanceof DataAware) {
            dataId = ((DataAware) component).getDataId();
        }
        if (StringUtil.isNotEmpty(dataId))
            return dataId;
        HasComponents parent = ModelHelper.getParent(component);
        if (parent instanceof Form) {
            return ((Form) parent).getDataId();
        } else {
            if (component instanceof TableColumn) {
                AbstractTable table = ModelHelper.findParentComponent(component, AbstractTable.class);
                if (table != null) {
                    return table.getDataId();
                }
            }
        }
        return null;
    }

    @Override
    public Set<String> getSuitableAttributes(Entity entity, Component component, Project project) {
        // Sorted, duplicate-free attribute names.
        Set<String> suitableAttributes = new TreeSet<>();
        for (EntityAttribute attribute : entity.getAllAttributes()) {
            Cardinality cardinality = attribute.getCardinality();
            // Inside a Form, attributes with a many-cardinality are skipped. For a PickerField,
            // only association attributes with a non-null, single cardinality are kept. For
            // example, on a PickerField an association whose cardinality is not many is offered,
            // while a plain attribute of another mapping type is not. Every other component type
            // gets all attributes.
            if (((component instanceof Form)
                    && (cardinality != null) && (cardinality.isMany()))
                    || ((component instanceof PickerField)
                    && ((attribute.getMappingType() != MappingType.ASSOCIATION)
                    || (cardinality == null)
                    || (cardinality.isMany())))) {
                continue;
            }
            suitableAttributes.add(attribute.getName());
        }
        return suitableAttributes;
    }

    @Override
    protected String getStringValue(Component component) {
        String value = super.getStringValue(component);
        // Null becomes "", so the editor never shows null.
        return Strings.nullToEmpty(value);
    }
}
