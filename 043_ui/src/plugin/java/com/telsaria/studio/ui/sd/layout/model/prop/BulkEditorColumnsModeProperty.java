/*
 * String property columnsMode for BulkEditor, limited by a strict option list to ONE_COLUMN or
 * TWO_COLUMNS and defaulting to TWO_COLUMNS.
 */
package com.telsaria.studio.ui.sd.layout.model.prop;

import com.telsaria.studio.backend.model.Screen;
import com.telsaria.studio.ui.sd.layout.gui.impl.BulkEditor;
import com.telsaria.studio.ui.sd.layout.model.baseprop.ComponentProperty.OptionsType;
import com.telsaria.studio.ui.sd.layout.model.baseprop.StringComponentProperty;
import com.vaadin.ui.Component;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class BulkEditorColumnsModeProperty extends StringComponentProperty {

    /**
     * Insertion order is kept, so the choices are offered as ONE_COLUMN then TWO_COLUMNS.
     */
    private final Set<String> options = new LinkedHashSet<>();

    public BulkEditorColumnsModeProperty() {
        super("columnsMode", "TWO_COLUMNS", BulkEditor.class);
        options.add("ONE_COLUMN");
        options.add("TWO_COLUMNS");
    }

    @Override
    public OptionsType getOptionsType() {
        return OptionsType.STRICT;
    }

    @Override
    public Collection<?> getOptions(Component component, Screen screen) {
        // The same set is returned for every component and screen, without a copy.
        return options;
    }
}
