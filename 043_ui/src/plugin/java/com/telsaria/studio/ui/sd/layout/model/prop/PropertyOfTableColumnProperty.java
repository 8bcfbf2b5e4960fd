/*
 * A datasource-property field for table columns. Its getter and setter names come from
 * propertyName rather than from the XML property name, and it reports itself as an id with
 * position index 10.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.intellij.openapi.util.text.StringUtil;

public class PropertyOfTableColumnProperty extends DatasourcePropertyComponentProperty {
    private String propertyName;

    public PropertyOfTableColumnProperty(String property, String propertyName) {
        super(property, null, TableColumn.class);
        this.propertyName = propertyName;
    }

    @Override
    public String getGetterName() {
        // For example, propertyName "caption" gives getCaption. The setter below is built the same
        // way and would give setCaption.
        return "get" + StringUtil.capitalize(propertyName);
    }

    @Override
    public String getSetterName() {
        return "set" + StringUtil.capitalize(propertyName);
    }

    @Override
    public int getPositionIndex() {
        return 10;
    }

    @Override
    public boolean isId() {
        return true;
    }
}
