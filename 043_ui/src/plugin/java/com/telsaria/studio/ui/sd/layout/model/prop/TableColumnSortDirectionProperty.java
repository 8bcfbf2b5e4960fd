/*
 * String "sort" property for TableColumn restricted to a fixed set of choices.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.TableColumn;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class TableColumnSortDirectionProperty extends StringComponentProperty {

    /**
     * The empty string is a choice alongside the two directions, and the same shared list is
     * returned to every caller of getOptions.
     */
    private static final List<String> OPTIONS = Arrays.asList("", "ASCENDING", "DESCENDING");

    public TableColumnSortDirectionProperty() {
        super("sort", null, TableColumn.class);
    }

    @Override
    public OptionsType getOptionsType() {
        // STRICT together with OPTIONS restricts the value to these three strings.
        return OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen metaClass) {
        return OPTIONS;
    }
}
