/*
 * Supplies attribute names for a property of a data-bound component. The data id is taken from the
 * component itself or, failing that, from its enclosing Form. That id picks a datasource in the
 * root window, the datasource is resolved to an entity, and the entity's suitable attributes are
 * intersected with the names that DataAwarePropertyUtils reports. The choices are rebuilt when the
 * "datasource" or "dataContainer" property of the same component changes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Entity;
import com.telsaria.studio.backend.model.EntityAttribute;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.ModelHelper;
import com.telsaria.studio.ui.sd.layout.gui.DataAware;
import com.telsaria.studio.ui.sd.layout.gui.impl.Form;
import com.telsaria.studio.ui.sd.layout.gui.impl.PickerField;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.intellij.openapi.project.Project;
import com.vaadin.ui.AbstractSelect;
import com.vaadin.ui.Component;
import com.vaadin.ui.Field;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

import one.util.streamex.StreamEx;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

public class DatasourcePropertyComponentProperty extends StringComponentProperty {

    public DatasourcePropertyComponentProperty(String property, Object defaultValue, Class<?> dataSourceCls) {
        super(property, defaultValue, dataSourceCls);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // Sorted map with a blank choice first; if any lookup step below fails, only that blank
        // choice is returned.
        Map<Object, String> res = new TreeMap<>();
        res.put("", "");

        String dataId = null;

        if (target instanceof DataAware) {
            dataId = ((DataAware)target).getDataId();
        }

        // The component's own data id wins; the enclosing Form's id is used only when the
        // component's id is blank or the component is not DataAware.
        if (StringUtils.isBlank(dataId)) {
            Form form = ModelHelper.findParentComponent(target, Form.class);
            if (form != null) {
                dataId = form.getDataId();
            }
        }

        if (StringUtils.isBlank(dataId)) {
            return res;
        }

        // Copied into a new local because dataId is reassigned above and the lambda needs an
        // effectively final variable.
        String finalDataId = dataId;
        // If several datasources share the id, the first one returned by getAllDataDatasources is
        // used.
        AbstractDataDatasource ds = StreamEx.of(ModelHelper.findRootWindowNN(target).getAllDataDatasources())
                .findFirst(abstractDs -> Objects.equals(abstractDs.getComponentId(), finalDataId))
                .orElse(null);

        if (ds == null) {
            return res;
        }
        // screen is dereferenced here, so this path needs a non-null Screen.
        Project project = screen.getProject();
        Entity dsEntity = getEntity(project, ds);
        if (dsEntity == null) {
            return res;
        }

        DataAwarePropertyUtils dataAwarePropertyUtils = new DataAwarePropertyUtils(target, project);
        List<String> dsProperties = new ArrayList<>();
        // The helper fills dsProperties; only names present both there and in the suitable
        // attributes survive the retainAll below.
        dataAwarePropertyUtils.fillPropertyOptions(dataId, true, dsProperties, 0);

        Map<Object, String> dsPropertyOptions = getSuitableAttributes(dsEntity, target);
        // retainAll on the key set removes entries from the map itself; for example, attributes
        // {name, owner, tags} and dsProperties {name, owner} leave name and owner.
        dsPropertyOptions.keySet().retainAll(dsProperties);
        res.putAll(dsPropertyOptions);
        return res;
    }

    /**
     * Protected so subclasses can narrow the attribute set differently. For targets other than
     * PickerField, every attribute from getAllAttributes is kept, and its name serves as both key
     * and label.
     */
    protected Map<Object, String> getSuitableAttributes(Entity dsEntity, Component target) {
        Map<Object, String> res = new TreeMap<>();
        for (EntityAttribute ea : dsEntity.getAllAttributes()) {
            // a picker field only accepts single-valued associations
            if (target instanceof PickerField
                    && (ea.getMappingType() != EntityAttribute.MappingType.ASSOCIATION
                    || ea.getCardinality() == null || ea.getCardinality().isMany())) {
                continue;
            }
            res.put(ea.getName(), ea.getName());
        }

        return res;
    }

    @Nullable
    private Entity getEntity(Project project, AbstractDataDatasource ds) {
        Entity mainDsEntity = ds.getEntityObj(project);

        if (mainDsEntity != null) {
            return mainDsEntity;
        }

        if (ds.getDatasourceParent() != null && ds.getProperty() != null) {
            Entity parentEntity = getEntity(project, ds.getDatasourceParent());
            if (parentEntity != null) {
                EntityAttribute attr = parentEntity.getAttribute(ds.getProperty());
                if (attr != null) {
                    return (Entity) attr.getType();
                }
            }
        }
        return null;
    }

    @Override
    protected String getStringValue(Component target) {
        // Null is shown as "" so it matches the blank choice.
        return Strings.nullToEmpty(super.getStringValue(target));
    }

    @Override
    public void otherPropertyChanged(ComponentProperty changedProperty, Object newVal, Field field, Component target, Screen screen) {
        // The choices depend on the data id, so they are rebuilt only when the datasource or data
        // container reference changes, and only if the editor field is an AbstractSelect that can
        // hold choices.
        if ((changedProperty instanceof DatasourceComponentProperty && "datasource".equals(changedProperty.getProperty()))
            || (changedProperty instanceof DataContainerProperty && "dataContainer".equals(changedProperty.getProperty()))) {
            if (field instanceof AbstractSelect) {
                refreshOptions((AbstractSelect) field, target, screen);
            }
        }
    }
}
