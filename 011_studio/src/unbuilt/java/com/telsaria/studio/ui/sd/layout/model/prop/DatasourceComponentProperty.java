/*
 * Builds the datasource choices for a component's datasource property from every datasource on the
 * screen, filtered by component kind. Tree and TreeTable components see only hierarchical
 * datasources, GroupTable only group ones, and AbstractTable components skip plain and
 * runtime-properties datasources. A null stored value is shown as the empty string, so it matches
 * the blank first option.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.google.common.base.Strings;
import com.telsaria.studio.common.model.Datasource;
import com.telsaria.studio.common.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.AbstractTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.GroupTable;
import com.telsaria.studio.ui.sd.layout.gui.impl.Table;
import com.telsaria.studio.ui.sd.layout.gui.impl.Tree;
import com.telsaria.studio.ui.sd.layout.gui.impl.TreeTable;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

public class DatasourceComponentProperty extends StringComponentProperty {

    public DatasourceComponentProperty(String property, Object defaultValue, Class<?> componentClass) {
        super(property, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // A TreeMap sorts ids in natural order, and the blank entry, being the least possible
        // string, comes first.
        Map<Object, String> options = new TreeMap<>();
        options.put("", "");
        for (Datasource datasource : screen.getAllDatasources()) {
            String datasourceTag = datasource.getTagName();
            // Each filter is checked on its own, so a component that matches more than one rule
            // keeps only the datasources that pass all of them.
            if (needOnlyHierarchicalDs(component)
                    && !"hierarchicalDatasource".equals(datasourceTag)
                    && !"valueHierarchicalDatasource".equals(datasourceTag)) {
                continue;
            }
            if (needOnlyGroupDs(component)
                    && !"groupDatasource".equals(datasourceTag)
                    && !"valueGroupDatasource".equals(datasourceTag)) {
                continue;
            }
            if (isTabularComponent(component)
                    && ("datasource".equals(datasourceTag) || "runtimePropsDatasource".equals(datasourceTag))) {
                continue;
            }

            // The id serves as both key and label, so duplicate ids collapse into one entry.
            options.put(datasource.getId(), datasource.getId());
        }

        return options;
    }

    private boolean isTabularComponent(Component component) {
        return component instanceof AbstractTable;
    }

    private boolean needOnlyGroupDs(Component component) {
        return component instanceof GroupTable;
    }

    private boolean needOnlyHierarchicalDs(Component component) {
        return component instanceof Tree || component instanceof TreeTable;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    @Override
    public boolean isValid(Class componentClass) {
        // Table and Tree classes and their subclasses never get this property, even when the base
        // check accepts them.
        return super.isValid(componentClass)
                && !Table.class.isAssignableFrom(componentClass)
                && !Tree.class.isAssignableFrom(componentClass);
    }
}
