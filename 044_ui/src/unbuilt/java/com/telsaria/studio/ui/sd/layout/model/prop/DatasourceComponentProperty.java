/*
 * Builds the choices for a string property that names a data datasource, taking every data
 * datasource from the target's root window and keeping only those the target kind can bind to.
 * Choices are keyed and labelled by component id. A null stored value is read back as an empty
 * string, which matches the blank choice. isValid(Class) hides the property for some component
 * classes.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.RootWindow;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.TokenList;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.nogui.data.AbstractDataDatasource;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class DatasourceComponentProperty extends StringComponentProperty {

    public DatasourceComponentProperty(String property, Object defaultValue, Class<?> dataSourceCls) {
        super(property, defaultValue, dataSourceCls);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component target, Screen screen) {
        // A TreeMap keeps the ids sorted, and the empty key always sorts first, giving a blank
        // choice that clears the value.
        Map<Object, String> res = new TreeMap<>();
        res.put("", "");
        for (AbstractDataDatasource ds : RootWindow.getInstance(target).getAllDataDatasources()) {
            // Each condition is checked on its own, so a target that matches several must satisfy
            // all of them: Tree or TreeTable need a hierarchical datasource, GroupTable a group
            // one, any AbstractTable a collection one, and a RootWindow only gets datasources
            // whose getProperty is null.
            if ((needOnlyHierarchicalDs(target) && !ds.isHierarchical())
                || (needOnlyGroupDs(target) && !ds.isGroup())
                || (isTabularComponent(target) && !ds.isCollection())
                || (target instanceof RootWindow && ds.getProperty() != null)
                    ) {
                continue;
            }

            String componentId = ds.getComponentId();
            // Datasources with a blank id are left out, so the placeholder stays the only empty
            // key; duplicate ids collapse into one entry.
            if (StringUtils.isNotBlank(componentId)) {
                res.put(componentId, componentId);
            }
        }
        return res;
    }

    private boolean isTabularComponent(Component target) {
        return target instanceof AbstractTable;
    }

    private boolean needOnlyGroupDs(Component target) {
        return target instanceof GroupTable;
    }

    private boolean needOnlyHierarchicalDs(Component target) {
        return target instanceof Tree || target instanceof TreeTable;
    }

    @Override
    protected String getStringValue(Component target) {
        // Null becomes "" so an unset value lines up with the blank choice added in getOptions.
        return Strings.nullToEmpty(super.getStringValue(target));
    }

    @Override
    public boolean isValid(Component component) {
        return super.isValid(component);
    }

    @Override
    public boolean isValid(Class cls) {
        // Hidden for Table and Tree classes and their subclasses; TokenList classes lose it only
        // when this instance edits "optionsDatasource".
        return super.isValid(cls)
                && !Table.class.isAssignableFrom(cls)
                && !Tree.class.isAssignableFrom(cls)
                && !(TokenList.class.isAssignableFrom(cls) && "optionsDatasource".equals(getProperty()));
    }
}
