/*
 * Holds a component's datasource id as a string property and offers the screen's datasource ids as
 * choices, narrowed by component kind. getOptions walks every datasource of the screen and skips
 * those whose tag does not suit the component. getStringValue maps null to "" so an unset value
 * matches the blank choice. isValid keeps the property off Table and Tree classes even when the
 * base check accepts them.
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
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Map;
import java.util.TreeMap;

public class DatasourceComponentProperty extends StringComponentProperty {

    public DatasourceComponentProperty(String xmlName, Object defaultValue, Class<?> componentClass) {
        super(xmlName, defaultValue, componentClass);
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.NON_STRICT;
    }

    @Override
    public Map<Object, String> getOptions(Component component, Screen screen) {
        // TreeMap sorts the options by id, so the blank entry "" comes ahead of every non-empty
        // id.
        Map<Object, String> options = new TreeMap<>();

        options.put("", "");
        for (Datasource ds : screen.getAllDatasources()) {
            String tagName = ds.getTagName();
            // Because && binds tighter than ||, a datasource is skipped when any of three tests
            // holds. First, the component is a Tree or TreeTable and the tag is neither
            // hierarchical kind. Second, it is a GroupTable and the tag is neither group kind.
            // Third, it is an AbstractTable and the tag is plain "datasource" or
            // "runtimePropsDatasource". For example, a Tree skips a "groupDatasource".
            if (needOnlyHierarchicalDs(component) && !"hierarchicalDatasource".equals(tagName)
                    && !"valueHierarchicalDatasource".equals(tagName)
                    || needOnlyGroupDs(component) && !"groupDatasource".equals(tagName)
                    && !"valueGroupDatasource".equals(tagName)
                    || isTabularComponent(component)
                    && ("datasource".equals(tagName)
                    || "runtimePropsDatasource".equals(tagName))
                    ) {
                continue;
            }
            // The id serves as both the key and the label.
            options.put(ds.getId(), ds.getId());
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
        return component instanceof Tree
                || component instanceof TreeTable;
    }

    @Override
    protected String getStringValue(Component component) {
        return Strings.nullToEmpty(super.getStringValue(component));
    }

    @Override
    public boolean isValid(Class clazz) {
        // The base validity check runs first; subclasses of Table or Tree are then excluded.
        return super.isValid(clazz)
                && !Table.class.isAssignableFrom(clazz)
                && !Tree.class.isAssignableFrom(clazz);
    }
}
